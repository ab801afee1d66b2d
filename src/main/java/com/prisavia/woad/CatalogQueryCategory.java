/*
 * Holds a named category with a display order and a timestamp, and builds a bold, enlarged heading
 * from its name. Equality and hashing use only the name. It is passed between components as a
 * Parcelable: writeToParcel writes a leading int, then the name, order and timestamp, and the
 * Parcel constructor reads them back in that same order.
 */
package com.prisavia.woad;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class CatalogQueryCategory implements Parcelable {

    public String name;
    public int order;
    public long timestamp;

    public CatalogQueryCategory() {
        this.name = "";
        this.order = 0;
        this.timestamp = 0;
    }

    /**
     * Generate a title for the headings in the view
     * @return bold, enlarged category name
     */
    public SpannableStringBuilder buildTitle() {
        SpannableStringBuilder description = new SpannableStringBuilder();
        SpannableString title = new SpannableString(name);
        // Both spans cover the whole name, from 0 to its length; the size span scales the text to
        // 1.25 times its surrounding size.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        title.setSpan(new RelativeSizeSpan(1.25f), 0, title.length(), 0);
        description.append(title);
        return description;
    }

    /**
     * Categories are equal when their names are equal
     * @param object The object to be compared.
     * @return true if the names match
     */
    @Override
    public boolean equals(Object object) {
        // Order and timestamp are ignored, so two categories named "A" with orders 1 and 2 are
        // equal; hashCode follows the same rule.
        return ((object instanceof CatalogQueryCategory) && (name.equals(((CatalogQueryCategory) object).name)));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    //region Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads this leading 0 as a version and discards it. Any change to
        // the writes must be matched there.
        out.writeInt(0);
        out.writeString(name);
        out.writeInt(order);
        out.writeLong(timestamp);
    }

    public static final Parcelable.Creator<CatalogQueryCategory> CREATOR = new Parcelable.Creator<CatalogQueryCategory>()
    {
        public CatalogQueryCategory createFromParcel(Parcel in)
        {
            return new CatalogQueryCategory(in);
        }

        public CatalogQueryCategory[] newArray(int size)
        {
            return new CatalogQueryCategory[size];
        }
    };

    public CatalogQueryCategory(Parcel in)
    {
        // Skip the version
        in.readInt();
        name = in.readString();
        order = in.readInt();
        timestamp = in.readLong();
    }
    //endregion
}
