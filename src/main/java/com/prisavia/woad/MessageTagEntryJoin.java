package com.prisavia.woad;

/**
 * A row of message_tagentry_join: the tag tagEntryRowId is set on the message messageRowId.
 */
public class MessageTagEntryJoin {
    public long messageRowId;
    public long tagEntryRowId;
}
