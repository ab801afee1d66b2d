package com.prisavia.woad;

import V.j_2;
import V.r_2;
import V.u_2;
import V.z_2;

import Z.k_2;

import android.database.Cursor;

import androidx.lifecycle.t_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CatalogQueryDaoImpl implements CatalogQueryDao {
  private final r_2 database;

  private final j_2<CatalogInquiryRecord> inquiryInsertAdapter;

  private final j_2<CatalogCategory> categoryInsertAdapter;

  private final z_2 deleteInquiriesStatement;

  private final z_2 deleteCategoriesStatement;

  private final z_2 updateInquirySelectedStatement;

  private final z_2 updateCategoryExpandedStatement;

  private final z_2 clearSelectedStatement;

  public CatalogQueryDaoImpl(final r_2 database) {
    this.database = database;
    this.inquiryInsertAdapter = new j_2<CatalogInquiryRecord>(database) {
      @Override
      protected String e() {
        // A conflicting row is replaced rather than rejected. REPLACE deletes the old row, so its
        // Selected value is not carried over; the same holds for Expanded in the category insert.
        return "INSERT OR REPLACE INTO `catalog_query_inquiry` (`Identifier`,`Description`,`Category`,`Size`,`Updated`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void i(k_2 statement, CatalogInquiryRecord entity) {
        // Null strings are bound as SQL NULL. Parameter indices 1 to 5 follow the column list
        // order.
        if (entity.inquiryId == null) {
          statement.o(1);
        } else {
          statement.h(1, entity.inquiryId);
        }
        if (entity.subject == null) {
          statement.o(2);
        } else {
          statement.h(2, entity.subject);
        }
        if (entity.category == null) {
          statement.o(3);
        } else {
          statement.h(3, entity.category);
        }
        // Numeric fields are always bound, with no null case.
        statement.x(4, entity.sizeEstimate);
        statement.x(5, entity.cachedAt);
      }
    };
    this.categoryInsertAdapter = new j_2<CatalogCategory>(database) {
      @Override
      protected String e() {
        return "INSERT OR REPLACE INTO `catalog_query_category` (`Title`,`Updated`) VALUES (?,?)";
      }

      @Override
      protected void i(k_2 statement, CatalogCategory entity) {
        if (entity.title == null) {
          statement.o(1);
        } else {
          statement.h(1, entity.title);
        }
        statement.x(2, entity.updated);
      }
    };
    this.deleteInquiriesStatement = new z_2(database) {
      @Override
      public String e() {
        // Deletes every row whose stamp differs from the given one, including newer stamps, not
        // just older ones. Inserting with a common stamp and then calling this leaves only the
        // rows just written.
        final String _query = "DELETE FROM catalog_query_inquiry WHERE Updated != ?";
        return _query;
      }
    };
    this.deleteCategoriesStatement = new z_2(database) {
      @Override
      public String e() {
        final String _query = "DELETE FROM catalog_query_category WHERE Updated != ?";
        return _query;
      }
    };
    this.updateInquirySelectedStatement = new z_2(database) {
      @Override
      public String e() {
        final String _query = "UPDATE catalog_query_inquiry SET Selected=? WHERE Identifier = ?";
        return _query;
      }
    };
    this.updateCategoryExpandedStatement = new z_2(database) {
      @Override
      public String e() {
        final String _query = "UPDATE catalog_query_category SET Expanded=? WHERE Title = ?";
        return _query;
      }
    };
    this.clearSelectedStatement = new z_2(database) {
      @Override
      public String e() {
        // No WHERE clause, so every inquiry row is cleared.
        final String _query = "UPDATE catalog_query_inquiry SET Selected = 0";
        return _query;
      }
    };
  }

  @Override
  public void insertInquiries(final List<CatalogInquiryRecord> inquiries) {
    // In each write below, the inner finally always runs, even when the statement throws.
    this.database.d();
    this.database.e();
    try {
      inquiryInsertAdapter.j(inquiries);
      this.database.C();
    } finally {
      this.database.i();
    }
  }

  @Override
  public void insertCategories(final List<CatalogCategory> categories) {
    this.database.d();
    this.database.e();
    try {
      categoryInsertAdapter.j(categories);
      this.database.C();
    } finally {
      this.database.i();
    }
  }

  @Override
  public void deleteInquiriesNotUpdatedSince(final long updated) {
    this.database.d();
    // The statement is bound before the transaction starts. The outer finally hands it back even
    // if the write fails.
    final k_2 statement = deleteInquiriesStatement.b();
    int _argIndex = 1;
    statement.x(_argIndex, updated);
    try {
      this.database.e();
      try {
        statement.j();
        this.database.C();
      } finally {
        this.database.i();
      }
    } finally {
      deleteInquiriesStatement.h(statement);
    }
  }

  @Override
  public void deleteCategoriesNotUpdatedSince(final long updated) {
    this.database.d();
    final k_2 statement = deleteCategoriesStatement.b();
    int _argIndex = 1;
    statement.x(_argIndex, updated);
    try {
      this.database.e();
      try {
        statement.j();
        this.database.C();
      } finally {
        this.database.i();
      }
    } finally {
      deleteCategoriesStatement.h(statement);
    }
  }

  @Override
  public void setInquirySelected(final String id, final int selected) {
    this.database.d();
    final k_2 statement = updateInquirySelectedStatement.b();
    int _argIndex = 1;
    statement.x(_argIndex, selected);
    _argIndex = 2;
    // A null id binds NULL, and "Identifier = NULL" matches no row in SQL, so nothing is updated.
    if (id == null) {
      statement.o(_argIndex);
    } else {
      statement.h(_argIndex, id);
    }
    try {
      this.database.e();
      try {
        statement.j();
        this.database.C();
      } finally {
        this.database.i();
      }
    } finally {
      updateInquirySelectedStatement.h(statement);
    }
  }

  public static List<Class<?>> getConverterClasses() {
      // This DAO uses no type converters.
      return Collections.emptyList();
    }

  @Override
  public t_2<List<CatalogQueryInquiry>> getSelectedInquiries() {
    // Any nonzero Selected counts as selected. Rows are ordered by category only, so order within
    // a category is not defined.
    final String _sql = "SELECT * FROM catalog_query_inquiry WHERE Selected != 0 ORDER BY catalog_query_inquiry.Category";
    final u_2 _statement = u_2.e(_sql, 0);
    return this.database.l().e(new String[] {"catalog_query_inquiry"}, false, new Callable<List<CatalogQueryInquiry>>() {
      @Override
      public List<CatalogQueryInquiry> call() throws Exception {
        final Cursor _cursor = X.b_2.b(database, _statement, false, null);
        try {
          final int _cursorIndexOfIdentifier = X.a_2.e(_cursor, "Identifier");
          final int _cursorIndexOfDescription = X.a_2.e(_cursor, "Description");
          final int _cursorIndexOfCategory = X.a_2.e(_cursor, "Category");
          final int _cursorIndexOfSize = X.a_2.e(_cursor, "Size");
          final int _cursorIndexOfSelected = X.a_2.e(_cursor, "Selected");
          final int _cursorIndexOfUpdated = X.a_2.e(_cursor, "Updated");
          final List<CatalogQueryInquiry> _result = new ArrayList<CatalogQueryInquiry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CatalogQueryInquiry _item;
            _item = new CatalogQueryInquiry();
            if (_cursor.isNull(_cursorIndexOfIdentifier)) {
              _item.identifier = null;
            } else {
              _item.identifier = _cursor.getString(_cursorIndexOfIdentifier);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.description = null;
            } else {
              _item.description = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.category = null;
            } else {
              _item.category = _cursor.getString(_cursorIndexOfCategory);
            }
            // Numeric columns have no null check, and a NULL reads as 0.
            _item.size = _cursor.getInt(_cursorIndexOfSize);
            _item.selected = _cursor.getInt(_cursorIndexOfSelected);
            _item.updated = _cursor.getLong(_cursorIndexOfUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.n();
      }
    });
  }

  @Override
  public void setCategoryExpanded(final String category, final int expanded) {
    this.database.d();
    final k_2 statement = updateCategoryExpandedStatement.b();
    int _argIndex = 1;
    statement.x(_argIndex, expanded);
    _argIndex = 2;
    if (category == null) {
      statement.o(_argIndex);
    } else {
      statement.h(_argIndex, category);
    }
    try {
      this.database.e();
      try {
        statement.j();
        this.database.C();
      } finally {
        this.database.i();
      }
    } finally {
      updateCategoryExpandedStatement.h(statement);
    }
  }

  @Override
  public t_2<Map<CatalogQueryCategory, List<CatalogQueryInquiry>>> getCategoriesWithInquiries() {
    // An inner join, so categories with no matching inquiry never appear. The LinkedHashMap keeps
    // the Title order.
    final String _sql = "SELECT * FROM catalog_query_category JOIN catalog_query_inquiry ON catalog_query_category.Title = catalog_query_inquiry.Category ORDER BY catalog_query_category.Title";
    final u_2 _statement = u_2.e(_sql, 0);
    return this.database.l().e(new String[] {"catalog_query_category","catalog_query_inquiry"}, false, new Callable<Map<CatalogQueryCategory, List<CatalogQueryInquiry>>>() {
      @Override
      public Map<CatalogQueryCategory, List<CatalogQueryInquiry>> call() throws Exception {
        final Cursor _cursor = X.b_2.b(database, _statement, false, null);
        try {
          // Both tables have an Updated column. The first group maps the category columns and the
          // second the inquiry columns, so each Updated is read from its own table.
          final String[][] _columnNames = {{"Title", "Expanded", "Updated"},{"Updated", "Identifier", "Description", "Category", "Size", "Selected"}};
          final int[][] _columnIndices = V.a_2.d(_cursor.getColumnNames(), _columnNames);
          final Map<CatalogQueryCategory, List<CatalogQueryInquiry>> _result = new LinkedHashMap<CatalogQueryCategory, List<CatalogQueryInquiry>>();
          while (_cursor.moveToNext()) {
            final CatalogQueryCategory _key;
            _key = new CatalogQueryCategory();
            if (_cursor.isNull(_columnIndices[0][0])) {
              _key.title = null;
            } else {
              _key.title = _cursor.getString(_columnIndices[0][0]);
            }
            _key.expanded = _cursor.getInt(_columnIndices[0][1]);
            _key.updated = _cursor.getLong(_columnIndices[0][2]);
            // Rows are merged under one key only if CatalogQueryCategory equality treats the keys
            // as equal. Otherwise each row gets its own entry.
            List<CatalogQueryInquiry> _tmpRelation = _result.get(_key);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<CatalogQueryInquiry>();
              _result.put(_key, _tmpRelation);
            }
            // The inquiry is dropped only when all six of its columns are NULL. The category key
            // has already been added, so it can end up with an empty list.
            final boolean _skipRelation = _cursor.isNull(_columnIndices[1][0]) && _cursor.isNull(_columnIndices[1][1]) && _cursor.isNull(_columnIndices[1][2]) && _cursor.isNull(_columnIndices[1][3]) && _cursor.isNull(_columnIndices[1][4]) && _cursor.isNull(_columnIndices[1][5]);
            if (!_skipRelation) {
              final CatalogQueryInquiry _item;
              _item = new CatalogQueryInquiry();
              _item.updated = _cursor.getLong(_columnIndices[1][0]);
              if (_cursor.isNull(_columnIndices[1][1])) {
                _item.identifier = null;
              } else {
                _item.identifier = _cursor.getString(_columnIndices[1][1]);
              }
              if (_cursor.isNull(_columnIndices[1][2])) {
                _item.description = null;
              } else {
                _item.description = _cursor.getString(_columnIndices[1][2]);
              }
              if (_cursor.isNull(_columnIndices[1][3])) {
                _item.category = null;
              } else {
                _item.category = _cursor.getString(_columnIndices[1][3]);
              }
              _item.size = _cursor.getInt(_columnIndices[1][4]);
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
        _statement.n();
      }
    });
  }

  @Override
  public void clearSelections() {
    this.database.d();
    final k_2 statement = clearSelectedStatement.b();
    try {
      this.database.e();
      try {
        statement.j();
        this.database.C();
      } finally {
        this.database.i();
      }
    } finally {
      clearSelectedStatement.h(statement);
    }
  }
}
