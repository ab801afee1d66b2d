package com.prisavia.woad;

// Message-to-attachment links (message_attachmententry_join); a LongRange holds the message row
// id as start and the attachment row id as end. onRangeEnd stores a link, onRangeStart removes it.
public interface MessageAttachmentJoinDao {
    void onRangeStart(LongRange range);
    void onRangeEnd(LongRange range);
}
