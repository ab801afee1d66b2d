/*
 * Builds one inquiry record either from a JSON object or from a fixed-column text line cut at
 * given character offsets. Both constructors fall back to the same defaults: an empty inquiryId,
 * null subject and category, zero size and zero cachedAt. A failed or skipped parse is therefore
 * recognisable by its empty inquiryId and zero cachedAt.
 */
package com.prisavia.woad;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogInquiryRecord {
    public String inquiryId;
    public String subject;
    public String category;
    public int sizeEstimate;
    public long cachedAt;

    public CatalogInquiryRecord(JSONObject result, long cachedAt) {
        try {
            this.inquiryId = result.getString("InquiryId");
            this.subject = result.getString("Subject");
            this.category = result.getString("Category");
            this.sizeEstimate = result.getInt("SizeEstimate");
            this.cachedAt = cachedAt;
        }
        catch (JSONException exc) {
            this.inquiryId = "";
            this.subject = null;
            this.category = null;
            this.sizeEstimate = 0;
            this.cachedAt = 0;
        }
    }

    public CatalogInquiryRecord(String source, List<Integer> spotList, long cachedAt) {
        inquiryId = "";
        subject = null;
        category = null;
        sizeEstimate = 0;
        this.cachedAt = 0;

        // The line must be longer than the last offset, or nothing is parsed and the defaults
        // stay, including a cachedAt of zero. The last element is read here, so spotList must not
        // be empty.
        if (source.length() > spotList.get(spotList.size() - 1)) {
            for (int i = 0;i < spotList.size();++i)
            {
                String segment;
                // Each segment runs from its own offset to the next one, and the last runs to the
                // end of the line. For example, offsets [0,4,10,30] on a 40-character line give
                // category 0–4, id 4–10, subject 10–30 and size 30–40.
                if (i < spotList.size() - 1)
                    segment = source.substring(spotList.get(i), spotList.get(i+1)).trim();
                else
                    segment = source.substring(spotList.get(i)).trim();
                switch (i) {
                    case 0:
                        category = segment;
                        break;
                    case 1:
                        inquiryId = segment;
                        break;
                    case 2:
                        subject = CatalogQueryInquiry.QUOTE_PATTERN.matcher(segment).replaceAll("");
                        break;
                    case 3:
                        // A non-numeric size leaves sizeEstimate at zero, but the record is still
                        // kept with its cachedAt.
                        try {
                            sizeEstimate = Integer.parseInt(segment);
                        }
                        catch (NumberFormatException exc) {
                            // Ignore
                        }
                        break;
                }
            }
            this.cachedAt = cachedAt;
        }
    }
}
