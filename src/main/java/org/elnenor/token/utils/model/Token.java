/*
 * Mutable Parcelable holder. The constructors and setters fill value, count and the serial list.
 * writeToParcel writes them in the same order the Parcel constructor reads them back.
 */
package org.elnenor.token.utils.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of tokens of one denomination: the value of one token, how many there are, and their
 * serial numbers when known. value is also read as denomination or amount, and count as
 * quantity.
 */
public class Token implements Parcelable {

    private double value;
    private int count;
    private List<String> serialNumbers;

    public Token(double value, int count) {
        // Starts with an empty list rather than null, so getSerialNumbers is non-null for tokens
        // made this way.
        this(value, count, new ArrayList<>());
    }

    public Token(double value, int count, List<String> serialNumbers) {
        this.value = value;
        this.count = count;
        // The given list is stored as is, not copied, so later changes by the caller show through.
        this.serialNumbers = serialNumbers;
    }

    protected Token(Parcel in) {
        value = in.readDouble();
        count = in.readInt();
        // The read order must match writeToParcel: double, then int, then string list.
        serialNumbers = in.createStringArrayList();
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    public double getValue() {
        return value;
    }

    /**
     * Returns the same field as getValue and getAmount; all three change together through
     * setValue.
     */
    public double getDenomination() {
        return value;
    }

    public double getAmount() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getCount() {
        return count;
    }

    public int getQuantity() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getSerialNumbers() {
        return serialNumbers;
    }

    public void setSerialNumbers(List<String> serialNumbers) {
        this.serialNumbers = serialNumbers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(value);
        dest.writeInt(count);
        dest.writeStringList(serialNumbers);
    }
}
