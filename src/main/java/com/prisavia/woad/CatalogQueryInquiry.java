/*
 * Holds one catalog inquiry: its code, title, category, count, update time and selected flag. It
 * builds styled labels for list rows and can be parceled. Both label builders share appendSpans,
 * and the Parcel constructor reads fields back in the order writeToParcel writes them.
 */
package com.prisavia.woad;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.util.regex.Pattern;

public class CatalogQueryInquiry implements Parcelable {
    /**
     * Matches a double quote at the very start or the very end of a string. Replacing matches with
     * "" turns "\"abc\"" into abc.
     */
    static final Pattern QUOTE_PATTERN = Pattern.compile("^\"|\"$");

    public String code;
    public String title;
    public String categoryName;
    public int count;
    public long updated;
    /**
     * 0 means not selected; the fragment toggles this between 0 and 1.
     */
    public int selected;

    /**
     * Strings start empty rather than null, so the label builders can always build their spans.
     */
    public CatalogQueryInquiry() {
        this.code = "";
        this.title = "";
        this.categoryName = "";
        this.count = 0;
        this.updated = 0L;
        this.selected = 0;
    }

    /**
     * Example: title "Weather", code "WX1" and count 12 give "Weather [WX1] [12]". The title is
     * bold, "[WX1]" is at 80% size and 12 is bold italic. Each span covers its whole piece.
     */
    private void appendSpans(SpannableStringBuilder sb) {
        // Format a span with title, small code and count
        SpannableString titleText = new SpannableString(this.title);
        SpannableString codeText = new SpannableString("[" + this.code + "]");
        SpannableString countText = new SpannableString(String.valueOf(this.count));
        titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, titleText.length(), 0);
        sb.append(titleText);
        sb.append(" ");
        codeText.setSpan(new RelativeSizeSpan(0.8f), 0, codeText.length(), 0);
        sb.append(codeText);
        sb.append(" [");
        countText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, countText.length(), 0);
        sb.append(countText);
        sb.append("]");
    }

    public SpannableStringBuilder buildLabel() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        this.appendSpans(sb);
        return sb;
    }

    public SpannableStringBuilder buildCategoryLabel() {
        // Prefix the label with the category name
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The category prefix is plain, unstyled text.
        sb.append(new SpannableString(this.categoryName + " - "));
        this.appendSpans(sb);
        return sb;
    }

    public static final Creator<CatalogQueryInquiry> CREATOR = new Creator<CatalogQueryInquiry>() {
        @Override
        public CatalogQueryInquiry createFromParcel(Parcel in) {
            return new CatalogQueryInquiry(in);
        }

        @Override
        public CatalogQueryInquiry[] newArray(int size) {
            return new CatalogQueryInquiry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Placeholder int. The Parcel constructor reads and discards it, so the two must stay
        // paired or every later field shifts.
        parcel.writeInt(0);
        parcel.writeString(this.code);
        parcel.writeString(this.title);
        parcel.writeString(this.categoryName);
        parcel.writeInt(this.count);
        // selected is written before updated; the constructor must read them in this same order.
        parcel.writeInt(this.selected);
        parcel.writeLong(this.updated);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public CatalogQueryInquiry(Parcel in) {
        // The leading int is written as 0 and not used
        in.readInt();
        this.code = in.readString();
        this.title = in.readString();
        this.categoryName = in.readString();
        this.count = in.readInt();
        this.selected = in.readInt();
        this.updated = in.readLong();
    }
}
