/*
 * Builds an MD5 request signature. It reverses the merchant token, the three arguments and the
 * merchant secret key, concatenates them in that order and uppercases the result. It then hashes
 * this into 32 lowercase hex characters. If any argument is null or empty, it returns null without
 * hashing.
 */
package com.torrovo.util;

import android.text.TextUtils;

import com.payment.sdk.config.PlatonMerchant;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RequestSigner {

    /**
     * Hashes the bytes of the string in the platform default charset. BigInteger with signum 1
     * reads the digest as a positive number, but toString(16) drops leading zeros. A digest
     * starting with byte 0x0a gives 31 hex digits, and padding with "%32s" plus replacing spaces
     * restores the leading "0". Returns an empty string if MD5 is unavailable.
     */
    private static String md5Hex(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] digest = md5.digest();
            BigInteger number = new BigInteger(1, digest);
            String hashText = number.toString(16);

            return String.format("%32s", hashText).replace(' ', '0');

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String sign(String merchantKey, String randomStr, String jsonProducts) {

        if (TextUtils.isEmpty(merchantKey) || TextUtils.isEmpty(randomStr) || TextUtils.isEmpty(jsonProducts)) {
            return null;
        }

        // get and reverse token
        String token = new StringBuilder(PlatonMerchant.getToken()).reverse().toString();

        // reverse all arguments
        merchantKey = new StringBuilder(merchantKey).reverse().toString();
        randomStr = new StringBuilder(randomStr).reverse().toString();
        jsonProducts = new StringBuilder(jsonProducts).reverse().toString();

        // get and reverse secret key
        String key = new StringBuilder(PlatonMerchant.getSecretKey()).reverse().toString();

        // The concatenation order is token, merchant key, random string, products and secret key.
        // Changing the order or skipping any reversal produces a different hash.
        String signData = token
                .concat(merchantKey)
                .concat(randomStr)
                .concat(jsonProducts)
                .concat(key);

        // Uppercasing happens after reversal and affects only the input. For example, "ab" becomes
        // "ba" and then "BA". The hex digest itself stays lowercase.
        signData = signData.toUpperCase();

        String signedData = md5Hex(signData);

        return signedData;
    }
}
