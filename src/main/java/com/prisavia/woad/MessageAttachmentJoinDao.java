package com.prisavia.woad;

// Message-to-attachment links (message_attachmententry_join); a MessageAttachmentJoin holds the
// message row id as start and the attachment row id as end. insert stores a link, delete removes it.
public interface MessageAttachmentJoinDao {
    void delete(MessageAttachmentJoin join);
    void insert(MessageAttachmentJoin join);
}
