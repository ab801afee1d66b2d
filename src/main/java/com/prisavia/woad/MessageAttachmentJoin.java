package com.prisavia.woad;

// one message-attachment link: the message row id as "start", the attachment row id as "end"
public class MessageAttachmentJoin {
    public final long start;
    public final long end;

    public MessageAttachmentJoin(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
