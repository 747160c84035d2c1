// Stand-in for the payment gateway client (com.torrovo.payments.client.TorrovoClient), which no
// registry serves. Payments.createPayment sends the payment request to the gateway host as a
// form POST to GATEWAY_URL + "payment/auth": the products encoded by the app's
// TorrovoJsonEncoder ("data"), the merchant's client key ("key"), a random string ("rand"), the
// order id ("order"), the success URL ("url"), the signature made by the app's
// RequestSigner from key, rand and data ("sign"), and the payer's phone and the customer's type,
// id and country when given. The callback gets the gateway's answer, a page to show (the request
// URL it ends at, after redirects, is that page's). Nothing here pays or marks anything paid.
package com.torrovo.payments.client;

import com.payment.sdk.config.PlatonMerchant;
import com.torrovo.model.payer.TorrovoPayerWebSale;
import com.torrovo.model.product.TorrovoProductSale;
import com.torrovo.payments.callback.PaymentCallback;
import com.torrovo.payments.model.request.customer.info.TorrovoCustomer;
import com.torrovo.util.RequestSigner;
import com.torrovo.util.TorrovoJsonEncoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public final class TorrovoClient {

    /** The payment gateway's host. */
    public static final String GATEWAY_URL = "http://payment-gateway.example/";

    interface GatewayService {
        @FormUrlEncoded
        @POST("payment/auth")
        Call<String> createPayment(@FieldMap Map<String, String> fields);
    }

    private TorrovoClient() {
    }

    public static class Payments {

        private static Payments instance;

        private final GatewayService service;

        private Payments() {
            service = new Retrofit.Builder()
                    .baseUrl(GATEWAY_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                    .build()
                    .create(GatewayService.class);
        }

        public static synchronized Payments getInstance() {
            if (instance == null) {
                instance = new Payments();
            }
            return instance;
        }

        /** Sends the payment request; the answer or failure goes to the callback. */
        public Call<String> createPayment(List<TorrovoProductSale> products, String successUrl, String orderId,
                                          TorrovoPayerWebSale payer, TorrovoCustomer customer,
                                          PaymentCallback callback) {
            String data = TorrovoJsonEncoder.encodeProducts(products);
            String key = PlatonMerchant.getClientKey();
            String rand = UUID.randomUUID().toString().replace("-", "");
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("key", key);
            fields.put("rand", rand);
            fields.put("order", orderId);
            fields.put("data", data);
            fields.put("url", successUrl);
            fields.put("sign", RequestSigner.sign(key, rand, data));
            if (payer != null && payer.getPhone() != null) {
                fields.put("phone", payer.getPhone());
            }
            if (customer != null) {
                putIfSet(fields, "customer_type", customer.getType());
                putIfSet(fields, "customer_id", customer.getId());
                putIfSet(fields, "customer_country", customer.getCountry());
            }
            Call<String> call = service.createPayment(fields);
            call.enqueue(callback);
            return call;
        }

        private static void putIfSet(Map<String, String> fields, String name, String value) {
            if (value != null) {
                fields.put(name, value);
            }
        }
    }
}
