/*
 * Wraps the attachment DAO and the message-attachment link DAO, both taken from the shared
 * AppDatabase instance. Reads are returned as LiveData straight from the DAO. Writes run on a new
 * single-thread executor for each call. Saving first resolves the attachment to an id, then
 * inserts a join row that pairs that id with the message's sequence number.
 */
package com.prisavia.woad;

import android.app.Application;
import android.database.sqlite.SQLiteConstraintException;

import androidx.lifecycle.LiveData;

import com.prisavia.common.SeverityLevel;

import java.util.concurrent.Executors;

public class AttachmentRepository {
    private final AttachmentDao attachmentDao;
    private final MessageAttachmentJoinDao messageAttachmentDao;

    public AttachmentRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);

        attachmentDao = db.attachmentDao();
        messageAttachmentDao = db.messageAttachmentDao();
    }

    /**
     * The join insert depends on attachId, so it is attempted only after idOf returns; if idOf
     * hits a constraint error, no link row is written.
     */
    private void insertAttachment(AttachmentEntry attachment,
                                  Message message
    ) {
        long attachId;
        try {
            // store the attachment and get its id
            attachId = attachmentDao.idOf(attachment);
            // link the attachment to the message
            messageAttachmentDao.insert(
                    new MessageAttachmentJoin(message.sequenceNumber,
                            attachId)
            );
        } catch (SQLiteConstraintException err) {
            // A constraint failure is not rethrown; it becomes a warning naming the attachment's
            // file name, posted to the main handler because this runs on an executor thread.
            MainActivity.getInstance().getMainHandler().post(() -> {
                MainActivity.showMessage(
                        SeverityLevel.SEVERITY_LEVEL_WARNING,
                        MainActivity.getInstance().getString(R.string.message_failed_save_attachment, attachment.fileName),
                        true,
                        true
                );
            });
        }
    }

    // attachment related methods
    public void clearAll() {
        Executors.newSingleThreadExecutor().execute(
                attachmentDao::reload
        );
    }

    LiveData observeById(long id) {
        return attachmentDao.itemById(id);
    }

    public LiveData observeAll() {
        return attachmentDao.liveItems();
    }

    public void saveAttachment(Message attachmentSender, AttachmentEntry attachmentData) {
        // Returns before the attachment is stored, and each call gets its own executor, so two
        // saves made back to back are not guaranteed to finish in order.
        Executors.newSingleThreadExecutor().execute(
                () -> insertAttachment(attachmentData, attachmentSender)
        );
    }

}
