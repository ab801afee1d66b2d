package com.prisavia.woad;

// Message-to-attachment links (message_attachmententry_join); a LongRange holds the message row
// id as start and the attachment row id as end. insert stores a link, delete removes it.
public interface MessageAttachmentJoinDao {
    void delete(LongRange range);
    void insert(LongRange range);
}
