/*
 * Defines the protobuf sign-in services, builds their requests, and reads the device's hardware
 * address in several ways. Each service getter creates its service from the client
 * AppUtils.getApiClient returns at that moment, so a service follows the server URL current when
 * it was made. The request builders wrap the values they get in protobuf messages and leave null
 * identifiers unset. The MAC readers return null instead of throwing.
 */
package com.ua.obvalin.rnet;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ua.obvalin.tv_client.proto.Auth;
import com.ua.obvalin.tv_client.proto.CodeAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Device sign-in: by MAC and device id, or through a code transaction (start, update, phone, code).
 */
public class AuthRequests {

    public interface AuthService {
        @POST("AuthServerService/Authenticate")
        Call<Auth.AuthResponse> authenticate(@Body Auth.AuthRequest request);
    }

    /**
     * The update, phone and code requests below all carry a transaction id. Each step has its own
     * interface, so one service can be created without the others.
     */
    public interface CodeAuthStartService {
        @POST("CodeAuthServerService/StartTransaction")
        Call<CodeAuth.CodeAuthTransactionStartResponse> startTransaction(@Body CodeAuth.CodeAuthTransactionStartRequest request);
    }

    public interface CodeAuthUpdateService {
        @POST("CodeAuthServerService/UpdateTransaction")
        Call<CodeAuth.CodeAuthTransactionUpdateResponse> updateTransaction(@Body CodeAuth.CodeAuthTransactionUpdateRequest request);
    }

    public interface CodeAuthSetPhoneService {
        @POST("CodeAuthServerService/SetPhone")
        Call<CodeAuth.CodeAuthTransactionSetPhoneResponse> setPhone(@Body CodeAuth.CodeAuthTransactionSetPhoneRequest request);
    }

    public interface CodeAuthSetCodeService {
        @POST("CodeAuthServerService/SetCode")
        Call<CodeAuth.CodeAuthTransactionSetCodeResponse> setCode(@Body CodeAuth.CodeAuthTransactionSetCodeRequest request);
    }

    /**
     * Creates a new service proxy on each call. A proxy that is held on to keeps the client, and
     * so the base URL, of the moment it was made.
     */
    public static AuthService getAuthService() {
        return AppUtils.getApiClient().create(AuthService.class);
    }

    public static CodeAuthStartService getCodeAuthStartService() {
        return AppUtils.getApiClient().create(CodeAuthStartService.class);
    }

    public static CodeAuthUpdateService getCodeAuthUpdateService() {
        return AppUtils.getApiClient().create(CodeAuthUpdateService.class);
    }

    public static CodeAuthSetPhoneService getCodeAuthSetPhoneService() {
        return AppUtils.getApiClient().create(CodeAuthSetPhoneService.class);
    }

    public static CodeAuthSetCodeService getCodeAuthSetCodeService() {
        return AppUtils.getApiClient().create(CodeAuthSetCodeService.class);
    }

    public static Auth.AuthRequest buildAuthRequest(Context context, String mac, String androidId) {
        Auth.AuthRequest.Builder builder = Auth.AuthRequest.newBuilder();
        // Protobuf string setters reject null, so a missing MAC or id is left unset instead.
        if (mac != null) {
            builder.setMac(mac);
        }
        if (androidId != null) {
            builder.setDeviceId(androidId);
        }
        return builder.build();
    }

    /**
     * Same rule as buildAuthRequest: only the identifiers that are present are set.
     */
    public static CodeAuth.CodeAuthTransactionStartRequest buildStartRequest(Context context, String mac, String androidId) {
        CodeAuth.CodeAuthTransactionStartRequest.Builder builder = CodeAuth.CodeAuthTransactionStartRequest.newBuilder();
        if (mac != null) {
            builder.setMac(mac);
        }
        if (androidId != null) {
            builder.setDeviceId(androidId);
        }
        return builder.build();
    }

    public static CodeAuth.CodeAuthTransactionUpdateRequest buildUpdateRequest(int transactionId) {
        return CodeAuth.CodeAuthTransactionUpdateRequest.newBuilder()
                .setTransactionId(transactionId)
                .build();
    }

    public static CodeAuth.CodeAuthTransactionSetPhoneRequest buildSetPhoneRequest(int transactionId, String phone) {
        return CodeAuth.CodeAuthTransactionSetPhoneRequest.newBuilder()
                .setTransactionId(transactionId)
                .setPhone(phone)
                .build();
    }

    /**
     * The code goes out as an int, not as the text that was typed.
     */
    public static CodeAuth.CodeAuthTransactionSetCodeRequest buildSetCodeRequest(int transactionId, int code) {
        return CodeAuth.CodeAuthTransactionSetCodeRequest.newBuilder()
                .setTransactionId(transactionId)
                .setCode(code)
                .build();
    }

    /**
     * The Wi-Fi MAC as WifiManager reports it (real only up to Android 5.1).
     */
    public static String getWifiManagerMac(Context context) {
        try {
            // The Wi-Fi service is asked for through the application context. A missing service,
            // missing connection info or any exception gives null.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getWlanMac() {
        // Null when the interface does not exist or has no hardware address.
        return interfaceMac("wlan0");
    }

    public static String getEthernetMac() {
        return interfaceMac("eth0");
    }

    /**
     * The Ethernet (else Wi-Fi) address as the kernel lists it under /sys/class/net.
     */
    public static String getSysfsMac() {
        // eth0 is tried before wlan0, so a device with both reports its Ethernet address. An
        // unreadable or blank file moves on to the next interface.
        for (String name : new String[]{"eth0", "wlan0"}) {
            File file = new File("/sys/class/net/" + name + "/address");
            if (file.canRead()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line = reader.readLine();
                    if (line != null && !line.trim().isEmpty()) {
                        // Trimmed and upper-cased, the same form interfaceMac produces.
                        return line.trim().toUpperCase();
                    }
                } catch (Exception e) {
                    // try the next interface
                }
            }
        }
        return null;
    }

    private static String interfaceMac(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            // An interface without a hardware address gives null.
            if (address == null || address.length == 0) {
                return null;
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                // %02X formats a byte as two upper-case hex digits and treats negative bytes as
                // unsigned, so the bytes 0x0A and 0xFF give '0A:FF'.
                mac.append(String.format("%02X", b));
            }
            return mac.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
