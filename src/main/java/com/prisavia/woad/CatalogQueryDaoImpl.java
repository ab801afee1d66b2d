/*
 * Room data-access code for two tables, catalog_query_inquiry and catalog_query_category. The
 * constructor builds two insert adapters and five reusable statements against one RoomDatabase.
 * Each write method asserts it is not inside a suspending transaction and runs in a transaction of
 * its own; the statement-based ones give their statement back afterwards. The reads return
 * LiveData whose query runs again whenever the named tables change: getSelectedInquiries returns a
 * flat list of selected inquiries, and getCategoriesWithInquiries groups joined rows per category.
 * The inserts leave the Selected and Expanded columns out of their column lists, so only the
 * update statements write those columns.
 */
package com.prisavia.woad;



import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.AmbiguousColumnResolver;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CatalogQueryDaoImpl implements CatalogQueryDao {
  // Shared by every adapter and statement below, and the source of the invalidation tracker that
  // drives the LiveData queries.
  private final RoomDatabase database;

  // Writes a whole list of inquiries by binding and running one compiled insert for each element.
  private final EntityInsertionAdapter<CatalogInquiryRecord> inquiryInsertAdapter;

  private final EntityInsertionAdapter<CatalogCategory> categoryInsertAdapter;

  private final SharedSQLiteStatement deleteInquiriesStatement;

  private final SharedSQLiteStatement deleteCategoriesStatement;

  private final SharedSQLiteStatement updateInquirySelectedStatement;

  private final SharedSQLiteStatement updateCategoryExpandedStatement;

  private final SharedSQLiteStatement clearSelectedStatement;

  public CatalogQueryDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.inquiryInsertAdapter = new EntityInsertionAdapter<CatalogInquiryRecord>(database) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes a row that clashes with a unique key overwrite the old row instead of
        // failing. SQLite does this by deleting the old row and inserting a new one, so the
        // omitted Selected column takes the table default rather than keeping its earlier value.
        return "INSERT OR REPLACE INTO `catalog_query_inquiry` (`Identifier`,`Description`,`Category`,`Size`,`Updated`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, CatalogInquiryRecord entity) {
        // Placeholders 1 to 5 follow the column list above. A null string field is bound as SQL
        // NULL rather than passed to bindString.
        if (entity.inquiryId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.inquiryId);
        }
        if (entity.subject == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.subject);
        }
        if (entity.category == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.category);
        }
        // Size comes from sizeEstimate and Updated from cachedAt, both bound without a null
        // branch.
        statement.bindLong(4, entity.sizeEstimate);
        statement.bindLong(5, entity.cachedAt);
      }
    };
    this.categoryInsertAdapter = new EntityInsertionAdapter<CatalogCategory>(database) {
      @Override
      protected String createQuery() {
        // Only Title and Updated are written, so a replaced category row loses its previous
        // Expanded value to the table default.
        return "INSERT OR REPLACE INTO `catalog_query_category` (`Title`,`Updated`) VALUES (?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, CatalogCategory entity) {
        if (entity.title == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.title);
        }
        statement.bindLong(2, entity.updated);
      }
    };
    this.deleteInquiriesStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Removes every row whose Updated value differs from the argument, whether newer or older.
        // Example: after inserting a batch stamped 500, passing 500 keeps that batch and drops
        // rows stamped 400 or 600.
        final String _query = "DELETE FROM catalog_query_inquiry WHERE Updated != ?";
        return _query;
      }
    };
    this.deleteCategoriesStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM catalog_query_category WHERE Updated != ?";
        return _query;
      }
    };
    this.updateInquirySelectedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new Selected value and placeholder 2 the Identifier, and
        // setInquirySelected binds them in that order.
        final String _query = "UPDATE catalog_query_inquiry SET Selected=? WHERE Identifier = ?";
        return _query;
      }
    };
    this.updateCategoryExpandedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE catalog_query_category SET Expanded=? WHERE Title = ?";
        return _query;
      }
    };
    this.clearSelectedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Takes no arguments, so clearSelections binds nothing before running it.
        final String _query = "UPDATE catalog_query_inquiry SET Selected = 0";
        return _query;
      }
    };
  }

  @Override
  public void insertInquiries(final List<CatalogInquiryRecord> inquiries) {
    // Room rejects this blocking call when it is made from inside a suspending transaction.
    this.database.assertNotSuspendingTransaction();
    // The whole list goes in under one transaction. setTransactionSuccessful marks it for commit,
    // and endTransaction in the finally block rolls everything back if any insert threw, so a
    // failing element leaves none of the list stored.
    this.database.beginTransaction();
    try {
      inquiryInsertAdapter.insert(inquiries);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void insertCategories(final List<CatalogCategory> categories) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      categoryInsertAdapter.insert(categories);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteInquiriesNotUpdatedSince(final long updated) {
    this.database.assertNotSuspendingTransaction();
    // acquire hands back the cached compiled statement when it is free. The outer finally returns
    // it even when the delete throws, so later calls can reuse it.
    final SupportSQLiteStatement statement = deleteInquiriesStatement.acquire();
    int _argIndex = 1;
    statement.bindLong(_argIndex, updated);
    try {
      this.database.beginTransaction();
      try {
        statement.executeUpdateDelete();
        this.database.setTransactionSuccessful();
      } finally {
        this.database.endTransaction();
      }
    } finally {
      deleteInquiriesStatement.release(statement);
    }
  }

  @Override
  public void deleteCategoriesNotUpdatedSince(final long updated) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement statement = deleteCategoriesStatement.acquire();
    int _argIndex = 1;
    statement.bindLong(_argIndex, updated);
    try {
      this.database.beginTransaction();
      try {
        statement.executeUpdateDelete();
        this.database.setTransactionSuccessful();
      } finally {
        this.database.endTransaction();
      }
    } finally {
      deleteCategoriesStatement.release(statement);
    }
  }

  @Override
  public void setInquirySelected(final String id, final int selected) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement statement = updateInquirySelectedStatement.acquire();
    int _argIndex = 1;
    statement.bindLong(_argIndex, selected);
    _argIndex = 2;
    // A null id is bound as NULL, and because Identifier = NULL is never true in SQL, the update
    // then changes no row.
    if (id == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, id);
    }
    try {
      this.database.beginTransaction();
      try {
        statement.executeUpdateDelete();
        this.database.setTransactionSuccessful();
      } finally {
        this.database.endTransaction();
      }
    } finally {
      updateInquirySelectedStatement.release(statement);
    }
  }

  public static List<Class<?>> emptyList() {
      return Collections.emptyList();
    }

  @Override
  public LiveData<List<CatalogQueryInquiry>> getSelectedInquiries() {
    // Any nonzero Selected value counts as selected, and the rows come back sorted by their
    // Category text.
    final String _sql = "SELECT * FROM catalog_query_inquiry WHERE Selected != 0 ORDER BY catalog_query_inquiry.Category";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker reruns the callable whenever catalog_query_inquiry is written, so
    // clearSelections or setInquirySelected pushes a fresh list to observers. The false argument
    // means the query is not wrapped in a transaction.
    return this.database.getInvalidationTracker().createLiveData(new String[] {"catalog_query_inquiry"}, false, new Callable<List<CatalogQueryInquiry>>() {
      @Override
      public List<CatalogQueryInquiry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "Identifier");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "Category");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
          final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "Selected");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "Updated");
          // Sizing the list from the cursor count avoids growth while copying. An empty result
          // yields an empty list, not null.
          final List<CatalogQueryInquiry> _result = new ArrayList<CatalogQueryInquiry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CatalogQueryInquiry _item;
            _item = new CatalogQueryInquiry();
            if (_cursor.isNull(_cursorIndexOfIdentifier)) {
              _item.code = null;
            } else {
              _item.code = _cursor.getString(_cursorIndexOfIdentifier);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.title = null;
            } else {
              _item.title = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.categoryName = null;
            } else {
              _item.categoryName = _cursor.getString(_cursorIndexOfCategory);
            }
            // Size, Selected and Updated are read without any null check.
            _item.count = _cursor.getInt(_cursorIndexOfSize);
            _item.selected = _cursor.getInt(_cursorIndexOfSelected);
            _item.updated = _cursor.getLong(_cursorIndexOfUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The compiled query is reused on every rerun and is handed back only when the garbage
      // collector finalizes this callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void setCategoryExpanded(final String category, final int expanded) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement statement = updateCategoryExpandedStatement.acquire();
    int _argIndex = 1;
    statement.bindLong(_argIndex, expanded);
    _argIndex = 2;
    if (category == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, category);
    }
    try {
      this.database.beginTransaction();
      try {
        statement.executeUpdateDelete();
        this.database.setTransactionSuccessful();
      } finally {
        this.database.endTransaction();
      }
    } finally {
      updateCategoryExpandedStatement.release(statement);
    }
  }

  @Override
  public LiveData<Map<CatalogQueryCategory, List<CatalogQueryInquiry>>> getCategoriesWithInquiries() {
    // This is an inner join, so a category with no matching inquiry, and an inquiry with no
    // matching category, are left out. Ordering by Title keeps each category's rows next to each
    // other.
    final String _sql = "SELECT * FROM catalog_query_category JOIN catalog_query_inquiry ON catalog_query_category.Title = catalog_query_inquiry.Category ORDER BY catalog_query_category.Title";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return this.database.getInvalidationTracker().createLiveData(new String[] {"catalog_query_category","catalog_query_inquiry"}, false, new Callable<Map<CatalogQueryCategory, List<CatalogQueryInquiry>>>() {
      @Override
      public Map<CatalogQueryCategory, List<CatalogQueryInquiry>> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Both tables have an Updated column, so column names alone cannot pick the right index.
          // The first array lists the category columns and the second the inquiry columns, in the
          // order the indices are used below.
          final String[][] _columnNames = {{"Title", "Expanded", "Updated"},{"Updated", "Identifier", "Description", "Category", "Size", "Selected"}};
          // Each name list is matched to cursor positions, so _columnIndices[0][2] is the category
          // Updated and _columnIndices[1][0] is the inquiry Updated.
          final int[][] _columnIndices = AmbiguousColumnResolver.resolve(_cursor.getColumnNames(), _columnNames);
          // Insertion order follows the query's Title ordering, so iterating the map yields the
          // categories in that order.
          final Map<CatalogQueryCategory, List<CatalogQueryInquiry>> _result = new LinkedHashMap<CatalogQueryCategory, List<CatalogQueryInquiry>>();
          while (_cursor.moveToNext()) {
            final CatalogQueryCategory _key;
            _key = new CatalogQueryCategory();
            if (_cursor.isNull(_columnIndices[0][0])) {
              _key.name = null;
            } else {
              _key.name = _cursor.getString(_columnIndices[0][0]);
            }
            // The Expanded column is stored in the key's order field.
            _key.order = _cursor.getInt(_columnIndices[0][1]);
            _key.timestamp = _cursor.getLong(_columnIndices[0][2]);
            // A new key object is built for every row. Rows land in one list only when
            // CatalogQueryCategory equality treats keys with the same values as equal; otherwise
            // each row would get its own one-element entry.
            List<CatalogQueryInquiry> _tmpRelation = _result.get(_key);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<CatalogQueryInquiry>();
              _result.put(_key, _tmpRelation);
            }
            // When all six inquiry columns of a row are NULL, the category is still added, but
            // with an empty list instead of a blank inquiry.
            final boolean _skipRelation = _cursor.isNull(_columnIndices[1][0]) && _cursor.isNull(_columnIndices[1][1]) && _cursor.isNull(_columnIndices[1][2]) && _cursor.isNull(_columnIndices[1][3]) && _cursor.isNull(_columnIndices[1][4]) && _cursor.isNull(_columnIndices[1][5]);
            if (!_skipRelation) {
              final CatalogQueryInquiry _item;
              _item = new CatalogQueryInquiry();
              _item.updated = _cursor.getLong(_columnIndices[1][0]);
              if (_cursor.isNull(_columnIndices[1][1])) {
                _item.code = null;
              } else {
                _item.code = _cursor.getString(_columnIndices[1][1]);
              }
              if (_cursor.isNull(_columnIndices[1][2])) {
                _item.title = null;
              } else {
                _item.title = _cursor.getString(_columnIndices[1][2]);
              }
              if (_cursor.isNull(_columnIndices[1][3])) {
                _item.categoryName = null;
              } else {
                _item.categoryName = _cursor.getString(_columnIndices[1][3]);
              }
              _item.count = _cursor.getInt(_columnIndices[1][4]);
              _item.selected = _cursor.getInt(_columnIndices[1][5]);
              _tmpRelation.add(_item);
            }
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void clearSelections() {
    // Sets Selected to 0 on every inquiry row in one statement, which also empties the
    // selected-inquiries LiveData.
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement statement = clearSelectedStatement.acquire();
    try {
      this.database.beginTransaction();
      try {
        statement.executeUpdateDelete();
        this.database.setTransactionSuccessful();
      } finally {
        this.database.endTransaction();
      }
    } finally {
      clearSelectedStatement.release(statement);
    }
  }
}
