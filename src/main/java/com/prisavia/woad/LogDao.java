/*
 * Declares the log table operations that LogDaoImpl implements: a severity-filtered live query,
 * insert, and two kinds of deletion.
 */
package com.prisavia.woad;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface LogDao {
    LiveData<List<LogMessage>> query(Short[] severity);

    void insert(LogMessage message);

    void deleteById(Long date);

    void clear();
}
