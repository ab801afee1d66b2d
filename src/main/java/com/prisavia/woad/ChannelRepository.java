package com.prisavia.woad;

import androidx.lifecycle.LiveData;

import java.util.List;

/// <summary>
/// Access to the stored channel entries; queries that can be observed
///  return LiveData.
/// </summary>
public interface ChannelRepository {
    /**
     * Returns a plain List rather than LiveData, so the result is not updated when stored entries
     * change.
     */
    List getSnapshot();

    void saveEntries(List entries);

    void deleteById(long id);

    LiveData observeEntries(List<Integer> types);

    LiveData getAll();

    LiveData queryPage(List<Integer> types, int start, int limit);

    LiveData queryFiltered(int type, String text, long timestamp);
}
