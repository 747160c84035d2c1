/*
 * Holds a payer's contact and address details as ten plain strings and moves them across Android
 * parcels. The Parcel constructor reads the strings in exactly the order writeToParcel writes
 * them, so the two lists must change together. CREATOR is the hook the platform uses to rebuild
 * instances from a parcel. Nine fields have a getter and setter. ipAddress has none and is only
 * read from a parcel, written to one, or printed.
 */
package com.torrovo.model.payer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class is package-private, so code outside this package reaches payers through the public
 * subclass TorrovoPayerWebSale.
 */
class TorrovoPayer implements Parcelable {

    /**
     * Fields are package-private so that the subclass's toString can read them directly rather
     * than through getters.
     */
    String firstName;
    String lastName;
    String address;
    String countryCode;
    String state;
    String city;
    String zip;
    String email;
    String phone;
    String ipAddress;

    /**
     * Leaves every field null. The subclass constructor relies on this implicit no-argument call
     * before it copies in the builder's values.
     */
    TorrovoPayer() {
    }

    /**
     * The order of reads must match writeToParcel field for field. Swapping two lines would
     * silently put, for example, the city into state.
     */
    TorrovoPayer(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        address = in.readString();
        countryCode = in.readString();
        state = in.readString();
        city = in.readString();
        zip = in.readString();
        email = in.readString();
        phone = in.readString();
        ipAddress = in.readString();
    }

    /**
     * Parcelable unmarshalling looks up this public static field to create instances and arrays.
     */
    public static final Creator<TorrovoPayer> CREATOR = new Creator<TorrovoPayer>() {
        @Override
        public TorrovoPayer createFromParcel(Parcel in) {
            return new TorrovoPayer(in);
        }

        @Override
        public TorrovoPayer[] newArray(int size) {
            return new TorrovoPayer[size];
        }
    };

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Zero means the parcel carries no file descriptors, which holds because only strings are
     * written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Prints all ten fields, including ipAddress, under m-prefixed labels.
     */
    @Override
    public String toString() {
        return "TorrovoPayer{" +
                "mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mAddress='" + address + '\'' +
                ", mCountryCode='" + countryCode + '\'' +
                ", mState='" + state + '\'' +
                ", mCity='" + city + '\'' +
                ", mZip='" + zip + '\'' +
                ", mEmail='" + email + '\'' +
                ", mPhone='" + phone + '\'' +
                ", mIpAddress='" + ipAddress + '\'' +
                '}';
    }

    /**
     * Writes in the same order the Parcel constructor reads. Parcel.writeString accepts null, so
     * unset fields round-trip as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(address);
        dest.writeString(countryCode);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(zip);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(ipAddress);
    }
}
