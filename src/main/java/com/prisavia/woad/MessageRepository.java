/*
 * Gives message screens one entry point to the message, attachment, attachment-link and tag DAOs
 * taken from AppDatabase. Reads return LiveData or entities directly. Many writes run on a new
 * single-thread executor per call, some inside database transactions, and callers that must wait
 * pass a Semaphore that the worker releases after its write. getFilterForMenuId maps a drawer menu
 * id to a mask and value pair for flag queries, or to null, which selects a tag query by session
 * id. loadFilteredLiveData and searchLiveData store the chosen LiveData in currentLiveData, which
 * setSelected and getCurrentLiveData then read.
 */
package com.prisavia.woad;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.prisavia.common.BaseAction;
import com.prisavia.common.CoordinateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class MessageRepository {

    private final MessageDao messageDao;
    private final AttachmentDao attachmentDao;
    private final MessageAttachmentJoinDao attachmentLinkDao;
    private final MessageTagDao messageTagDao;
    private final AppDatabase database;

    // This LiveData is swapped out each time a folder filter or search is loaded.
    private LiveData currentLiveData = null;

    public MessageRepository(Application application) {
        database = AppDatabase.getInstance(application);
        messageDao = database.messageDao();
        attachmentDao = database.attachmentDao();
        messageTagDao = database.messageTagDao();
        attachmentLinkDao = database.messageAttachmentDao();
    }

    LiveData getMessagesLiveData() {
        return messageDao.observeRequestCount();
    }

    public boolean messageExists(String messageId) { return messageDao.existsUnreadByMessageId(messageId); }

    /**
     * The message is inserted only when no message with the same messageId is found and the id is
     * non-null. The row id returned by insert becomes sequenceNumber before the entries are handed
     * to sendEntriesTo, and false is returned for a duplicate or a null id.
     */
    public boolean saveIfNotDuplicate(MessageWithAttachments messageWithAttachments) {
        MessageWithAttachments msg = findMessage(messageWithAttachments.message.messageId);
        if (msg == null) {
            if (messageWithAttachments.message.messageId != null) {
                messageWithAttachments.message.sequenceNumber = messageDao.insert(messageWithAttachments.message);
                messageWithAttachments.sendEntriesTo(this, messageWithAttachments.message.sequenceNumber);
                return true;
            }
        }
        return false;    }

    void saveAttachmentInBackground(MessageWithAttachments message, AttachmentEntry attachment) {
        // A fresh single-thread executor is created for each call, so the method returns at once
        // and the save runs in a transaction on that thread.
        Executors.newSingleThreadExecutor().execute(()-> saveAttachmentAsync(message, attachment));
    }

    private void saveAttachmentAsync(MessageWithAttachments message, AttachmentEntry entry) {
        database.runInTransaction(()-> saveAttachment(message, entry));
    }

    /**
     * A link row is written only if a message with that sequenceNumber exists. An attachment whose
     * rowId is 0 has its id looked up through idOf first; otherwise its rowId is used as it is.
     */
    private void saveAttachment(MessageWithAttachments message, AttachmentEntry attachment) {
        // We need to check if the message exists before we can save links to the database.
        if (messageDao.existsById(message.message.sequenceNumber)) {
            long id = attachment.rowId;
            if ((attachmentDao != null) && (id == 0)) {
                id = attachmentDao.idOf(attachment);
            }
            attachmentLinkDao.insert(new MessageAttachmentJoin(message.message.sequenceNumber, id));
        }
    }

    void removeAttachmentAsync(long messageId, long attachmentId) {
        Executors.newSingleThreadExecutor().execute(() -> attachmentLinkDao.delete(new MessageAttachmentJoin(messageId, attachmentId)));
    }

    /**
     * The transaction runs on the caller's thread. The id test uses the rowId read here, while the
     * link uses attachment.rowId as updated inside.
     */
    void saveAttachmentRecordAsync(long messageId, AttachmentEntry attachment) {
        // The id is read before the transaction starts, while attachment.rowId may be replaced inside
        // it.
        long id = attachment.rowId;
        database.runInTransaction(()-> saveAttachmentRecord(id, attachment, messageId));
    }

    private Object saveAttachmentRecord(long id, AttachmentEntry attachment, long messageId) {
        if ((attachmentDao != null) && (id == 0)) {
            // rowId is written back into the entry, so the caller's AttachmentEntry and the new
            // link row carry the same id.
            attachment.rowId = attachmentDao.idOf(attachment);
        }
        attachmentLinkDao.insert(new MessageAttachmentJoin(messageId, attachment.rowId));
        return null;
    }

    public void insertMessageAsync(MessageWithAttachments message, Semaphore lock, BaseAction action) {
        Executors.newSingleThreadExecutor().execute(()-> insertMessage(message, lock, action));
    }
    /**
     * The steps run in order: give the message a unique id, insert it, save its entries under the
     * new row id, record that id, and only then release the lock and post the action. A thread
     * waiting on the lock therefore sees the stored row, and the action runs on the main thread.
     */
    private void insertMessage(MessageWithAttachments message, Semaphore lock, BaseAction action) {
        assignMessageId(message.message);
        long sequenceNumber = messageDao.insert(message.message);
        message.sendEntriesTo(this, sequenceNumber);
        message.message.sequenceNumber = (int)sequenceNumber;
        if (lock != null) {
            lock.release();
        }
        if (action != null) {
            new Handler(Looper.getMainLooper()).post(() -> action.run());
        }
    }

    /**
     * Runs on the caller's thread. An existing message with the same messageId is updated in place
     * under its old sequenceNumber; otherwise a new id is assigned and the message is inserted. In
     * both cases the entries are then saved under the resulting sequenceNumber.
     */
    public void saveMessage(MessageWithAttachments message) {
        MessageWithAttachments oldMessageWithAttachments = findMessage(message.message.messageId);
        if (oldMessageWithAttachments != null) {
            message.message.sequenceNumber = oldMessageWithAttachments.message.sequenceNumber;
            messageDao.update(message.message);
        } else {
            assignMessageId (message.message);
            message.message.sequenceNumber = messageDao.insert(message.message);
        }
        message.sendEntriesTo(this, message.message.sequenceNumber);
    }

    /**
     * A null selection starts no work; otherwise clearFlags runs for currentFolder and the list on
     * a background thread.
     */
    void updateFolderAsync(long currentFolder, List selectedItems) {
        if (selectedItems != null) {
            Executors.newSingleThreadExecutor().execute(()-> applyMessageUpdate(currentFolder, selectedItems));
        }
    }
    private void applyMessageUpdate(long currentFolder, List l) {
        messageDao.clearFlags(currentFolder, l);
    }

    /**
     * When leaveCopy is true the constant flag is set on the listed messages; when it is false the
     * same flag is cleared. Each case runs on its own background thread, and a null list does
     * nothing.
     */
    void moveFolderAsync(boolean leaveCopy, List l) {
        if (l != null) {
            if (leaveCopy) {
                Executors.newSingleThreadExecutor().execute(() ->insertIntoFolder(l));
            } else {
                Executors.newSingleThreadExecutor().execute(()-> appendToFolder(l));
            }
        }
    }
    private void insertIntoFolder(List l) {
        messageDao.setFlags(1048576L, l);
    }
    private void appendToFolder(List l) {
        messageDao.clearFlags(1048576L, l);
    }

    /**
     * The five mailbox entries share one mask and differ only in value, while trash and bulletins
     * each use their own pair. Any other menu id returns null, which callers treat as a request
     * for tag-based data.
     */
    private static BitFilter getFilterForMenuId(int menuId) {
        if (menuId == R.id.drawer_inbox) {
            return new BitFilter(524559L, 3L);
        } else if (menuId == R.id.drawer_outbox) {
            return new BitFilter(524559L, 1L);
        } else if (menuId == R.id.drawer_errors) {
            return new BitFilter(524559L, 4L);
        } else if (menuId == R.id.drawer_sent) {
            return new BitFilter(524559L, 0L);
        } else if (menuId == R.id.drawer_drafts) {
            return new BitFilter(524559L, 2L);
        } else if (menuId == R.id.drawer_trash) {
            return new BitFilter(256L, 256L);
        } else if (menuId == R.id.drawer_bulletins) {
            return new BitFilter(524544L, 524288L);
        }
        return null;
    }

    /**
     * An immutable mask and value pair, read through static accessors, that callers pass unchanged
     * to the DAO's flag queries.
     */
    private static class BitFilter {
        private final long mask;
        private final long value;

        BitFilter(long mask, long value) {
            this.mask = mask;
            this.value = value;
        }

        static long getValue(BitFilter f) {
            return f.value;
        }

        static long getMask(BitFilter f) {
            return f.mask;
        }
    }

    /**
     * Replaces currentLiveData with a new object, so observers attached to the previous object
     * keep watching the old query until they fetch getCurrentLiveData again.
     */
    void loadFilteredLiveData(int menuId, long sessionId) {
        BitFilter filter = getFilterForMenuId(menuId);
        if (filter != null) {
            currentLiveData = messageDao.observeByFlags(BitFilter.getMask(filter), BitFilter.getValue(filter));
        } else {
            currentLiveData = messageTagDao.countEntries (sessionId);
        }
    }

    void insertAllAsync(long folderId, List l) {
        if (l != null) {
            Executors.newSingleThreadExecutor().execute(()-> replaceAllAsync(folderId, l));
        }
    }
    private void replaceAllAsync(long folderId, List l) {
        messageDao.setFlags(folderId, l);
    }

    /**
     * On a background thread this updates the stored message row and then releases the lock, so a
     * caller blocked on the semaphore resumes only after the update.
     */
    void deleteAttachmentsAsync(MessageWithAttachments message, Semaphore lock) {
        Executors.newSingleThreadExecutor().execute(() -> deleteAttachmentsAndRelease(message, lock));
    }

    private void deleteAttachmentsAndRelease(MessageWithAttachments message, Semaphore lock) {
        messageDao.update(message.message);
        if (lock != null) {
            lock.release();
        }
    }

    private void deleteMessage(MessageWithAttachments message) {
        messageDao.delete(message.message);
    }
    void deleteMessagesAsync(List l) {
        if (l != null) {
            Executors.newSingleThreadExecutor().execute(() -> deleteMessages(l));
        }
    }

    private void deleteMessages(List l) {
        messageDao.deleteByIds(l);
    }

    public void setLastAccess(String key, long time) {
        messageDao.updateFlags(key, time);
    }

    public MessageWithAttachments findMessage(String key) {
        return messageDao.findMessageWithAttachments(key);
    }

    void deleteWithAttachmentsAsync(MessageWithAttachments message) {
        Executors.newSingleThreadExecutor().execute(() -> deleteMessageAsync(message));
    }

    private void deleteMessageAsync (MessageWithAttachments message) {
        database.runInTransaction(()-> deleteMessage(message));
    }
    /**
     * Deletes the message row inside a transaction on the caller's thread, unlike
     * deleteWithAttachmentsAsync, which does the same on a new background thread.
     */
    public void deleteAttachmentsNow(MessageWithAttachments message) {
        database.runInTransaction(()->deleteMessageNow(message));
    }

    private void deleteMessageNow(MessageWithAttachments message) {
        messageDao.delete(message.message);
    }

    public void deleteMessageRecord(MessageWithAttachments message) {
        messageDao.update(message.message);
    }

    /**
     * Uses the same menu mapping as loadFilteredLiveData but returns a new LiveData without
     * storing it, and the tag fallback uses findById instead of countEntries.
     */
    LiveData getFilteredLiveData(int menuId, long sessionId) {
        BitFilter filter = getFilterForMenuId(menuId);
        if (filter != null) {
            return messageDao.observeByFlags(BitFilter.getMask(filter), BitFilter.getValue(filter));
        } else {
            return messageTagDao.findById (sessionId);
        }
    }
    LiveData getAllLiveData() { return messageDao.observeOutboxCount(); }
    LiveData getLiveDataByName(String name) { return messageDao.observeMessageById(name); }
    public LiveData getCurrentLiveData() { return currentLiveData; }

    /**
     * Ticks or clears, in the list shown, the messages whose row ids are given.
     */
    void setSelected(boolean selected, List ids) {
        // Nothing happens until a list has been loaded into currentLiveData. Matching items are
        // changed in place, and no new value is posted to observers.
        List list = (currentLiveData != null) ? (List) currentLiveData.getValue() : null;
        if (list != null && ids != null) {
            for (Object item : list) {
                Message message = ((MessageWithAttachments) item).message;
                if (ids.contains(message.sequenceNumber))
                    message.setSelected(selected);
            }
        }
    }

    void searchLiveData(int menuId, long sessionId, String search) {
        // A null, empty or whitespace-only search falls back to the plain folder or tag view for
        // the same menu id.
        if ((search == null) || search.trim().isEmpty()) {
            loadFilteredLiveData(menuId, sessionId);
        } else {
            BitFilter filter = getFilterForMenuId(menuId);
            if (filter != null) {
                currentLiveData = messageDao.searchMessages(search, BitFilter.getMask(filter), BitFilter.getValue(filter));
            } else {
                currentLiveData = messageTagDao.findByKey(sessionId, search);
            }
        }
    }

    /**
     * Uses the same mask and value pair as the outbox drawer entry, but returns a list directly
     * instead of LiveData.
     */
    public List getOutboxMessages() { return messageDao.findByFlags(524559L, 1L); }

    /**
     * An existing messageId is kept. A null one is replaced by random alphanumeric ids, drawn
     * again until no stored message uses the id.
     */
    private void assignMessageId(Message message) {
        if (message.messageId == null) {
            message.messageId = CoordinateUtils.randomAlphanumeric();
            while (messageDao.existsByMessageId(message.messageId)) {
                message.messageId = CoordinateUtils.randomAlphanumeric();
            }
        }
    }

    /**
     * The message's own lock is acquired here and released by the background worker after its
     * write. A sequenceNumber of 0 means the row was never inserted; any other value updates the
     * stored row. If the acquire is interrupted, nothing is written.
     */
    void sendMessage(MessageWithAttachments messageWithAttachments) {
        try {
            messageWithAttachments.message.lock.acquire();
            if (messageWithAttachments.message.sequenceNumber == 0) {
                // this is a new message so we haven't yet saved it to the database
                insertMessageAsync(messageWithAttachments, messageWithAttachments.message.lock, null);
            } else {
                // this is an existing message so we need to update the database record
                deleteAttachmentsAsync(messageWithAttachments, messageWithAttachments.message.lock);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Builds the report query from preferences. The time window comes from three options: from
     * plus interval gives from to from + interval (1000 and 500 give 1000..1500); to plus interval
     * gives to - interval to to; interval alone gives now - interval with no upper limit. With no
     * option set the range is 0 to Long.MAX_VALUE, and when all three are set the interval
     * overrides the stored end.
     */
    List buildIcs309Query(SharedPreferences prefs) {
        List<Long> folders = new ArrayList<>(8);
        List<Long> rawTags = new ArrayList<>(8);

        // An unset ics_309_folders is read as the preference's default, as its screen shows it.
        Set<String> sources = prefs.getStringSet("ics_309_folders", new HashSet<>(Arrays.asList(
                MainActivity.getInstance().getResources().getStringArray(R.array.ics_309_folders_default))));
        boolean hasFlaggedFolder = false;
        boolean hasBulletinFolder = false;
        boolean useFrom = prefs.getBoolean ("ics_309_restrict_time_from_check", false);
        boolean useFor = prefs.getBoolean ("ics_309_restrict_time_for_check", false);
        boolean useTo = prefs.getBoolean ("ics_309_restrict_time_to_check", false);
        long timeFrom = 0;
        if (useFrom) {
            // Date and time of day are stored as separate long values and added to form one
            // instant.
            timeFrom = prefs.getLong ("ics_309_time_range_date_start", 0) +
                    prefs.getLong ("ics_309_time_range_time_start", 0);
        }
        long timeTo = Long.MAX_VALUE;
        if (useTo) {
            timeTo = prefs.getLong ("ics_309_time_range_date_end", 0) +
                    prefs.getLong ("ics_309_time_range_time_end", 0);
        }
        long timeFor = 0;
        if (useFor) {
            timeFor = prefs.getLong ("ics_309_time_range_interval", 0);
        }

        if (useFrom && useFor) {
            timeTo = timeFrom + timeFor;
        } else if (useTo && useFor) {
            timeFrom = timeTo - timeFor;
        } else if (useFor) {
            // We are looking back from now, so basically the last n milliseconds
            timeFrom = Calendar.getInstance().getTimeInMillis() - timeFor;
        }

        // Numeric entries equal to the bulletin or trash filter value only set the matching
        // boolean, and other numbers become folder ids. A "TAG_" prefix followed by a number
        // yields a tag id, so "TAG_12" gives 12, while entries such as "TAG_x" or other
        // non-numeric strings are skipped.
        for (String source : sources) {
            // Entries that are not numbers may be tags
            try {
                long tmpSource = Long.parseLong(source);
                if (tmpSource == 524288L) hasBulletinFolder = true;
                else if (tmpSource == 256L) hasFlaggedFolder = true;
                else folders.add(tmpSource);
            } catch (NumberFormatException e) {
                if (source.startsWith ("TAG_")) {
                    try {
                        rawTags.add (Long.parseLong(source.substring(4)));
                    } catch (NumberFormatException e2) {
                    }
                }
            }
        }
        return messageDao.queryMessages(timeFrom, timeTo, folders, rawTags, hasBulletinFolder, hasFlaggedFolder);
    }

}
