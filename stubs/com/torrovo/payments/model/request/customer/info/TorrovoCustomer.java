// Stand-in for the payment gateway client's TorrovoCustomer
// (com.torrovo.payments.model.request.customer.info), which no registry serves: who pays (kind of
// customer, id, country), built with its Builder.
package com.torrovo.payments.model.request.customer.info;

/**
 * An immutable customer whose fields are copied from its Builder at build(). A field that is never
 * set stays null, and TorrovoClient then sends no form field for it.
 */
public final class TorrovoCustomer {

    private final String type;
    private final String id;
    private final String country;

    private TorrovoCustomer(Builder builder) {
        type = builder.type;
        id = builder.id;
        country = builder.country;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public static final class Builder {

        private String type;
        private String id;
        private String country;

        public Builder() {
        }

        public Builder type(String val) {
            type = val;
            return this;
        }

        public Builder id(String val) {
            id = val;
            return this;
        }

        public Builder country(String val) {
            country = val;
            return this;
        }

        public TorrovoCustomer build() {
            return new TorrovoCustomer(this);
        }
    }
}
