/*
 * Declares the attachment data operations: a live list, id lookup, reload and a single-item query.
 */
package com.prisavia.woad;

import androidx.lifecycle.LiveData;

public interface AttachmentDao {
    LiveData liveItems();

    Long idOf(AttachmentEntry item);

    void reload();

    LiveData itemById(long itemId);
}
