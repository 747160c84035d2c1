/*
 * Builds a payer for web sales from a fluent Builder. The Builder gathers nine fields and hands
 * itself to a private constructor, which copies each value through the inherited setters.
 * ipAddress is never assigned on this path, so it stays null and is left out of toString.
 * Parceling and accessors come unchanged from TorrovoPayer.
 */
package com.torrovo.model.payer;

public class TorrovoPayerWebSale extends TorrovoPayer {

    /**
     * Private, so Builder.build is the only way to create one. The base no-argument constructor
     * runs first, and then each setter fills one field.
     */
    private TorrovoPayerWebSale(Builder builder) {
        setFirstName(builder.firstName);
        setLastName(builder.lastName);
        setAddress(builder.address);
        setCountryCode(builder.countryCode);
        setState(builder.state);
        setCity(builder.city);
        setZip(builder.zip);
        setEmail(builder.email);
        setPhone(builder.phone);
    }

    /**
     * Lists the nine builder-supplied fields and omits ipAddress, which this class never sets.
     */
    @Override
    public String toString() {
        return "TorrovoPayerWebSale{" +
                "mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mAddress='" + address + '\'' +
                ", mCountryCode='" + countryCode + '\'' +
                ", mState='" + state + '\'' +
                ", mCity='" + city + '\'' +
                ", mZip='" + zip + '\'' +
                ", mEmail='" + email + '\'' +
                ", mPhone='" + phone + '\'' +
                '}';
    }

    /**
     * Each method stores its value and returns the same builder for chaining. Fields that are
     * never set stay null, and calling a method twice keeps the last value.
     */
    public static final class Builder {
        private String firstName;
        private String lastName;
        private String address;
        private String countryCode;
        private String state;
        private String city;
        private String zip;
        private String email;
        private String phone;

        public Builder() {
        }

        public Builder firstName(String val) {
            firstName = val;
            return this;
        }

        public Builder lastName(String val) {
            lastName = val;
            return this;
        }

        public Builder address(String val) {
            address = val;
            return this;
        }

        public Builder countryCode(String val) {
            countryCode = val;
            return this;
        }

        public Builder state(String val) {
            state = val;
            return this;
        }

        public Builder city(String val) {
            city = val;
            return this;
        }

        public Builder zip(String val) {
            zip = val;
            return this;
        }

        public Builder email(String val) {
            email = val;
            return this;
        }

        public Builder phone(String val) {
            phone = val;
            return this;
        }

        /**
         * Can be called repeatedly. Each call creates a new payer from the builder's current
         * values, and later builder changes do not affect payers already built.
         */
        public TorrovoPayerWebSale build() {
            return new TorrovoPayerWebSale(this);
        }
    }
}
