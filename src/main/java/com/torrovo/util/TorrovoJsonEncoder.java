/*
 * Turns a list of sale products into a Base64 string of JSON for a request. A single product
 * becomes one flat object. Two or more become an object keyed p1, p2 and so on, each holding one
 * product object. Amounts go through AmountFormatter, so they appear as strings such as "10.00".
 * An empty list returns null, and the list itself must not be null.
 */
package com.torrovo.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.torrovo.model.product.TorrovoProductSale;

import java.util.List;
import java.util.Locale;

public class TorrovoJsonEncoder {

    /**
     * Always adds amount and description. Currency is added only when it is non-empty, and each
     * flag appears only when true, with its own name as the value. For a selected 10f "Book"
     * product the output is {"amount":"10.00","description":"Book","selected":"selected"}.
     */
    private static JsonObject productToJson(TorrovoProductSale product) {
        JsonObject jsonProduct = new JsonObject();
        jsonProduct.addProperty("amount", AmountFormatter.format(product.getAmount()));
        jsonProduct.addProperty("description", product.getDescription());

        if (!TextUtils.isEmpty(product.getCurrencyCode()))
            jsonProduct.addProperty("currency", product.getCurrencyCode());

        if (product.isSelected()) {
            jsonProduct.addProperty("selected", "selected");
        }
        if (product.isRecurring()) {
            jsonProduct.addProperty("recurring", "recurring");
        }
        return jsonProduct;
    }

    /**
     * Encodes the UTF-8 bytes with NO_WRAP, so the output has no line breaks. If getBytes threw,
     * the empty starting array would encode to an empty string.
     */
    private static String encodeBase64(String jsonProduct) {
        byte[] jsonBytes = new byte[0];
        try {
            jsonBytes = jsonProduct.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(jsonBytes, Base64.NO_WRAP);
    }

    @SuppressLint("LongLogTag")
    public static String encodeProducts(List<TorrovoProductSale> products) {

        if (products.isEmpty()) {
            return null;
        }

        String jsonProduct = null;
        // One product is sent as a bare object with no p1 wrapper, so the JSON shape depends on
        // the list size.
        if (products.size() == 1) {
            TorrovoProductSale product = products.get(0);
            jsonProduct = productToJson(product).toString();
        } else {

            JsonObject jsonMultipleProducts = new JsonObject();
            for (int idx = 0; idx < products.size(); ++idx) {
                TorrovoProductSale product = products.get(idx);
                // Keys are one-based, so three products give p1, p2 and p3. Locale.US keeps the
                // digits ASCII whatever the default locale is.
                String key = String.format(Locale.US, "p%d", idx + 1);
                jsonMultipleProducts.add(key, productToJson(product));
            }
            jsonProduct = jsonMultipleProducts.toString();
        }
        return encodeBase64(jsonProduct);
    }
}
