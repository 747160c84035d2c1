// Stand-in for the payment gateway client's PaymentCallback (com.torrovo.payments.callback), which
// no registry serves: told of the gateway's answer to a payment request, or of its failure.
package com.torrovo.payments.callback;

import retrofit2.Callback;

public interface PaymentCallback extends Callback<String> {
}
