/*
 * Inserts message-attachment join rows off the caller's thread. Each insertAsync call makes its
 * own one-thread executor, queues a single DAO insert, and shuts the executor down, which lets
 * that insert finish before the thread ends.
 */
package com.prisavia.woad;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordInserter {
    private final MessageAttachmentJoinDao dao;

    RecordInserter(final Application application) {
        this.dao = AppDatabase.getInstance(application).messageAttachmentDao();
    }

    private void insert(final MessageAttachmentJoin entry) {
        dao.insert(entry);
    }

    public void insertAsync(final MessageAttachmentJoin entry) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> insert(entry));
        executor.shutdown();
    }
}
