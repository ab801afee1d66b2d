package com.prisavia.woad;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Data access for the message table; the observe and search methods return LiveData that updates
 * as the data changes, the others return results directly.
 */
public interface MessageDao {

    MessageWithAttachments findMessageWithAttachments(String messageId);

    void clearFlags(long flags, List messageRowId);

    void delete(Message message);

    Boolean existsUnreadByMessageId(String messageId);

    void setFlags(long flags, List messageRowId);

    void updateFlags(String messageId, long flags);

    LiveData observeRequestCount();

    LiveData searchMessages(String criteria, long mask, long value);

    Boolean existsByMessageId(String messageId);

    LiveData observeByFlags(long mask, long value);

    void update(Message message);

    void deleteByIds(List ids);

    List findByFlags(long mask, long value);

    Long insert(Message message);

    Boolean existsById(long rowId);

    List queryMessages(long startDateLong, long endDateLong, List flags, List tags, Boolean includeToday, Boolean includeInbox);

    LiveData observeCountByFlags(long flags, long flagsValue);

    LiveData observeMessageById(String messageId);

    LiveData observeOutboxCount();
}
