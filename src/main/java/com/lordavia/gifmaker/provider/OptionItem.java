/*
 * Carries one option value and its optional key between the option dialog and its caller through a
 * Parcel. CREATOR rebuilds an item with the Parcel constructor, which must read the fields in the
 * order writeToParcel wrote them; the key stays null unless setKey was called, and writeString and
 * readString carry a null across.
 */
package com.lordavia.gifmaker.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of the option dialog: the value shown and handed back, and an optional key that
 * tells the caller which entry it stands for. Travels in a ParcelableArrayList.
 */
public class OptionItem implements Parcelable {

    /**
     * Parcelable requires this field for unparcelling; newArray serves typed array reads.
     */
    public static final Creator<OptionItem> CREATOR = new Creator<OptionItem>() {
        @Override
        public OptionItem createFromParcel(Parcel source) {
            return new OptionItem(source);
        }

        @Override
        public OptionItem[] newArray(int size) {
            return new OptionItem[size];
        }
    };

    private String value;
    private String key;

    public OptionItem(String value) {
        this.value = value;
    }

    /**
     * The read order must mirror writeToParcel: value, key.
     */
    protected OptionItem(Parcel in) {
        value = in.readString();
        key = in.readString();
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(key);
    }
}
