package com.prisavia.woad;

import android.text.style.ClickableSpan;

/** Base class for a clickable span that shows an attachment. The
 * client code decides what to do when it is tapped.
 */
abstract class AttachmentSpan extends ClickableSpan {
    private final String name;
    private final String fileName;
    private final long attachmentId;

    /**
     * @param entry the attachment to show
     */
    AttachmentSpan(AttachmentEntry entry) {
        // The values are read once here, so later changes to the entry's fields are not seen by
        // the span.
        this.name = entry.fileName;
        this.fileName = entry.fileName;
        this.attachmentId = entry.rowId;
    }

    /**
     * @return ID of the attachment
     */
    public long getAttachmentId() { return attachmentId; }

    /**
     * @return name of the attachment
     */
    public String getName() { return name; }

    /**
     * @return name of the file
     */
    public String getFileName() { return fileName; }
}
