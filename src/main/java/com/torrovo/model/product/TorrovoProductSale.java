/*
 * Adds a settable currency code and two boolean flags to the product. It parcels the flags after
 * the parent's data.
 */
package com.torrovo.model.product;

import android.os.Parcel;

/**
 * Product with selected and recurring flags, which TorrovoJsonEncoder turns into optional JSON
 * properties.
 */
public class TorrovoProductSale extends TorrovoProduct {

    /**
     * Both flags default to false, so TorrovoJsonEncoder leaves out the selected and recurring
     * properties unless a setter turned them on.
     */
    private boolean selected;
    private boolean recurring;


    public TorrovoProductSale(float amount, String description) {
        super(amount, description);
    }

    /**
     * Writes the inherited currencyCode field directly, and getCurrencyCode reads the same field
     * back.
     */
    @Override
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    @Override
    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isRecurring() {
        return recurring;
    }

    @Override
    public String toString() {
        return "TorrovoProductSale{" +
                "mIsSelected=" + selected +
                ", mIsRecurring=" + recurring +
                ", mAmount=" + amount +
                ", mCurrencyCode='" + currencyCode + '\'' +
                ", mDescription='" + description + '\'' +
                '}';
    }

    /**
     * Appends each flag as one byte, 1 for true and 0 for false, after everything the parent
     * writes. Any reader has to consume the parent's data first and then these two bytes in this
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (recurring ? 1 : 0));
    }
}
