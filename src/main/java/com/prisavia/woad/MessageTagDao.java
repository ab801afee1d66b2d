/*
 * Declares access to stored entries keyed by long ids: lookups and counts return LiveData to
 * observe, while insert, update, delete and remove return nothing. QueryParams groups a text
 * filter, a timestamp and a limit.
 */
package com.prisavia.woad;

import androidx.lifecycle.LiveData;

import java.util.List;

/// <summary>
/// Access to the stored entries; queries that can be observed return LiveData.
/// </summary>
public interface MessageTagDao  {
    LiveData findAllByIds(List<Long> queryData);

    LiveData findById(long id);

    LiveData countEntries(long queryId);

    LiveData findByKey(long id, String origin);

    void insertEntries(long id, List<Long> entries);

    void updateEntries(long id, List<Long> entries);

    void deleteEntries(List<Long> entries);

    void removeEntries(List<Long> entries);

    class QueryParams {
        public String text;
        public long timestamp;
        public int limit;

        /**
         * Starts with null text and a zero timestamp and limit.
         */
        QueryParams() {
            text = null; timestamp = 0; limit = 0;
        }
    }
}
