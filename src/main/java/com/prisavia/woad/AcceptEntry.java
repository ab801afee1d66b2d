/*
 * Holds one accept-list entry, an address plus an allow flag, and moves it between JSON, copies
 * and Android parcels. A new entry has an empty address and is allowed. The parcel constructor
 * must read the fields in the same order writeToParcel writes them: the address string first, then
 * the flag as an int.
 */
package com.prisavia.woad;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptEntry implements Parcelable {

    public static final Parcelable.Creator<AcceptEntry> CREATOR = new Parcelable.Creator<AcceptEntry>() {

        @Override
        public AcceptEntry createFromParcel(Parcel parcel) {
            return new AcceptEntry(parcel);
        }

        @Override
        public AcceptEntry[] newArray(int size) {
            return new AcceptEntry[size];
        }
    };

    private String address;
    private boolean allowed;

    public AcceptEntry() {
        address = "";
        allowed = true;
    }

    /**
     * Returns null instead of an entry when the object lacks either "Address" or "Allow", or when
     * one of them can't be read as the needed type, so callers must check the result.
     */
    public static AcceptEntry fromJson(JSONObject jsonObject) {
        if (jsonObject.has("Address") && jsonObject.has("Allow")) {
            AcceptEntry item = new AcceptEntry();
            try {
                item.address = jsonObject.getString("Address");
                item.allowed = jsonObject.getBoolean("Allow");
            } catch (JSONException jex) {
                return null;
            }
            return item;
        }
        return null;
    }

    public String getAddress() {
        return address;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(address);
        // The flag goes out as 1 or 0, and the parcel constructor reads any nonzero int back as
        // true.
        dest.writeInt(allowed ? 1 : 0);
    }

    public AcceptEntry(@NonNull AcceptEntry source) {
        address = source.address;
        allowed = source.allowed;
    }

    public AcceptEntry(Parcel in) {
        address = in.readString();
        allowed = (in.readInt() != 0);
    }
}
