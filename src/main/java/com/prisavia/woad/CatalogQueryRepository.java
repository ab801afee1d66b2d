/*
 * Loads catalog inquiries from either a JSON object or a column-aligned text table and writes
 * them, with their distinct categories, through the catalog DAO taken from the shared app
 * database. Each public refresh or update entry point hands its work to a new single-thread
 * executor, so parsing and database writes run off the calling thread. Both parsers stamp every
 * record with one timestamp taken at the start of the parse. storeInquiries then deletes inquiries
 * and categories not updated since that timestamp, so entries missing from the new list are
 * dropped. The remaining methods forward selection and expansion changes, or LiveData queries,
 * straight to the DAO.
 */
package com.prisavia.woad;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class CatalogQueryRepository {

  /**
   * Splits the uppercased header line on runs of whitespace so its token count can be compared
   * with headerColumns.
   */
  private static final Pattern whitespacePattern = Pattern.compile("\\s+");
  private final CatalogQueryDao dao;
  /**
   * Expected header tokens in order; parseText needs exactly this many tokens, each found at or
   * after the previous one's start.
   */
  private static final String[] headerColumns = { "CATEGORY", "INQUIRY_ID", "SUBJECT",
    "SIZE", "ORIGINATED", "G/L" };

  // Constructor
  public CatalogQueryRepository(Application application) {
    AppDatabase db = AppDatabase.getInstance(application);
    this.dao = db.catalogQueryDao();
  }

  /**
   * Reads the "Inquiries" array and keeps entries whose "Enabled" is true and whose parsed
   * inquiryId is nonempty. Any JSONException, such as a missing "Enabled" key in one entry,
   * abandons the whole parse before storeInquiries, so the database is left unchanged.
   */
  private void parseJson(JSONObject inquiryJsonData, SharedPreferences sharedPref,
    Context context) {
    try {
      ArrayList<CatalogInquiryRecord> recordList = new ArrayList<>(2);
      JSONArray inquiryJsonArray = inquiryJsonData.getJSONArray("Inquiries");
      int count = inquiryJsonArray.length();
      long now = (new Date()).getTime();   // will be stored in all entries
      for (int i = 0; i < count; i++) {
        JSONObject inquiryJson = inquiryJsonArray.getJSONObject(i);
        boolean enabled = inquiryJson.getBoolean("Enabled");
        if (enabled) {
          CatalogInquiryRecord record = new CatalogInquiryRecord(inquiryJson, now);
          if (!record.inquiryId.isEmpty()) {
            recordList.add(record);
          }
        }
      }
      // Runs even when recordList is empty; nothing is inserted, but the stale-entry deletes still
      // run.
      storeInquiries(recordList, sharedPref, context, now);
    } catch (JSONException e) {
      // nothing useful to be done
    }
  }

  /**
   * A two-state scan: lines are skipped until one whose tokens match headerColumns in count and
   * order. Each later line is trimmed and cut into a record at the header's column offsets.
   */
  private void parseText(String inquiryTextData, SharedPreferences sharedPref,
    Context context) {
    final int headerRow = 0;
    final int headerParsed = 1;
    int state = headerRow;
    ArrayList<CatalogInquiryRecord> recordList = new ArrayList<>(2);
    ArrayList<Integer> offsets = new ArrayList<>(headerColumns.length);

    // Splits on carriage returns only; a leading newline left over from CRLF endings is removed by
    // the trims below.
    String[] lines = inquiryTextData.split("\r");
    long now = (new Date()).getTime();   // will be stored in all entries
    for (String line : lines) {
      if (state == headerRow) {
        String uline = line.toUpperCase().trim();
        String[] parts = whitespacePattern.split(uline);
        if (parts.length == headerColumns.length) {
          int count = parts.length;
          int offset = 0;
          boolean allFound = true;
          // Drops offsets left by an earlier line that had six tokens but failed the column
          // search.
          offsets.clear();
          for (int i = 0; i < count; i++) {
            // Each search starts at the previous match, so columns must appear in headerColumns
            // order. Offsets are character positions in the trimmed, uppercased line; for example
            // "CATEGORY INQUIRY_ID ..." gives 0 and then 9.
            offset = uline.indexOf(headerColumns[i], offset);
            offsets.add(offset);
            if (offset == -1) {
              allFound = false;
              break;
            }
          }
          // Only a header with every column present starts the data rows
          if (allFound) {
            state = headerParsed;
          }
        }
      } else {
        String dataLine = line.trim();
        // Records whose inquiryId comes out empty are dropped.
        CatalogInquiryRecord record = new CatalogInquiryRecord(dataLine, offsets, now);
        if (!record.inquiryId.isEmpty()) {
          recordList.add(record);
        }
      }
    }
    // Runs only when a header was found.
    if (state == headerParsed) {
      storeInquiries(recordList, sharedPref, context, now);
    }
  }

  /**
   * Builds one CatalogCategory per distinct category name, all stamped with now. It inserts the
   * categories and then the inquiries, and only after that deletes rows older than now. Rows just
   * written carry now, so they survive the deletes.
   */
  void storeInquiries(ArrayList<CatalogInquiryRecord> recordList,
    SharedPreferences sharedPref, Context context, long now) {

    SharedPreferences.Editor editor = sharedPref.edit();
    HashMap<String, CatalogCategory> categoryMap = new HashMap<>(2);

    // Put the new list into the catalog categories list
    for (CatalogInquiryRecord catalogInquiryRecord : recordList) {
      if (!categoryMap.containsKey(catalogInquiryRecord.category)) {
        CatalogCategory catalogCategory = new CatalogCategory(
          catalogInquiryRecord.category, now);
        categoryMap.put(catalogInquiryRecord.category, catalogCategory);
      }
    }

    // Store the categories and inquiries, and remove the catalog inquiries/categories that
    // are older than the new list
    dao.insertCategories(new ArrayList<>(categoryMap.values()));
    dao.insertInquiries(recordList);
    dao.deleteInquiriesNotUpdatedSince(now);
    dao.deleteCategoriesNotUpdatedSince(now);

    // Record when the catalog was last updated
    if (editor != null) {
      // Stores a fresh clock reading taken after the database work, which can be later than the
      // now stamped on the rows.
      editor.putLong("catalog_query_last_updated", (new Date()).getTime())
        .apply();
    }
  }

  void refreshFromJson(final JSONObject inquiryJsonData, final SharedPreferences sharedPref,
    final Context context) {
    // Each call gets its own new executor, so the method returns before parsing starts or
    // finishes.
    Executors.newSingleThreadExecutor().execute(() -> parseJson(inquiryJsonData, sharedPref,
      context));
  }

  void refreshFromText(final String inquiryTextData, final SharedPreferences sharedPref,
    final Context context) {
    Executors.newSingleThreadExecutor().execute(() -> parseText(inquiryTextData, sharedPref,
      context));
  }

  void refresh() {
    // Only clears the selections through the DAO; no catalog data is reloaded.
    Executors.newSingleThreadExecutor().execute(dao::clearSelections);
  }

  private void updateCategory(CatalogQueryCategory catalogQueryCategory) {
    // Passes the category's order field as the DAO's second argument, on the calling thread;
    // updateCategoryAsync wraps it for background use.
    dao.setCategoryExpanded(catalogQueryCategory.name, catalogQueryCategory.order);
  }

  @SuppressWarnings("unused")
  void updateCategoryAsync(final CatalogQueryCategory catalogQueryCategory) {
    Executors.newSingleThreadExecutor().execute(() -> updateCategory(catalogQueryCategory));
  }

  private void updateInquiry(CatalogQueryInquiry catalogQueryInquiry) {
    // Runs on the calling thread; updateInquiryAsync is the background wrapper.
    dao.setInquirySelected(catalogQueryInquiry.code, catalogQueryInquiry.selected);
  }

  void updateInquiryAsync(final CatalogQueryInquiry catalogQueryInquiry) {
    Executors.newSingleThreadExecutor().execute(() -> updateInquiry(catalogQueryInquiry));
  }

  /**
   * Returns the DAO's LiveData as is, with no caching in this class.
   */
  public LiveData getInquiries() {
    return dao.getSelectedInquiries();
  }

  public LiveData getCategories() {
    return dao.getCategoriesWithInquiries();
  }

}
