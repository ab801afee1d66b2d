package com.prisavia.woad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DAO queries that carry rules, on the app's own AppDatabase and its accessors.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {
    private AppDatabase db;
    private SupportSQLiteDatabase sql;

    @Before
    public void open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().setQueryExecutor(Runnable::run).build();
        sql = db.getOpenHelper().getWritableDatabase();
    }

    @After
    public void close() {
        db.close();
    }

    /** Waits (bounded) for the first value of a Room LiveData, which is computed off the main thread. */
    static <T> T firstValue(LiveData<T> live) throws InterruptedException {
        final List<T> values = new ArrayList<>();
        Observer<T> observer = values::add;
        live.observeForever(observer);
        for (int i = 0; i < 500 && values.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        live.removeObserver(observer);
        assertTrue("no value within 5 s", !values.isEmpty());
        return values.get(0);
    }

    private static CatalogInquiryRecord inquiry(String id, String category, long stamp) throws Exception {
        return new CatalogInquiryRecord(new JSONObject().put("InquiryId", id).put("Subject", "s " + id)
                .put("Category", category).put("SizeEstimate", 7), stamp);
    }

    private long count(String table) {
        return sql.compileStatement("SELECT COUNT(*) FROM " + table).simpleQueryForLong();
    }

    @Test
    public void catalogRefreshKeepsTheLatestStampAndSelectionsFollowTheFlag() throws Exception {
        CatalogQueryDao dao = db.catalogQueryDao();
        dao.insertCategories(Arrays.asList(new CatalogCategory("WX", 1), new CatalogCategory("NAV", 1)));
        dao.insertInquiries(Arrays.asList(inquiry("WX1", "WX", 1), inquiry("NAV1", "NAV", 1)));
        // the next refresh only lists WX with a new inquiry
        dao.insertCategories(Arrays.asList(new CatalogCategory("WX", 2)));
        dao.insertInquiries(Arrays.asList(inquiry("WX2", "WX", 2)));
        dao.deleteInquiriesNotUpdatedSince(2);
        dao.deleteCategoriesNotUpdatedSince(2);

        Map<CatalogQueryCategory, List<CatalogQueryInquiry>> tree = firstValue(dao.getCategoriesWithInquiries());
        assertEquals(1, tree.size());
        CatalogQueryCategory wx = tree.keySet().iterator().next();
        assertEquals("WX", wx.name);
        List<CatalogQueryInquiry> inquiries = tree.get(wx);
        assertEquals(1, inquiries.size());
        assertEquals("WX2", inquiries.get(0).code);
        assertEquals("s WX2", inquiries.get(0).title);
        assertEquals(7, inquiries.get(0).count);
        assertEquals(2, inquiries.get(0).updated);

        dao.setInquirySelected("WX2", 1);
        List<CatalogQueryInquiry> selected = firstValue(dao.getSelectedInquiries());
        assertEquals(1, selected.size());
        assertEquals("WX", selected.get(0).categoryName);
        dao.clearSelections();
        assertTrue(firstValue(dao.getSelectedInquiries()).isEmpty());
    }

    @Test
    public void tacticalListHoldsOnlyEnabledAddressesInOrder() {
        TacticalAddressDao dao = db.tacticalAddressDao();
        String[] addresses = {"ZULU", "ALPHA", "MIKE"};
        for (String address : addresses) {
            ItemEntity item = new ItemEntity();
            item.address = address;
            item.password = "pw";
            item.enabled = !address.equals("MIKE");
            dao.insert(item);
        }
        List<ItemEntity> listed = dao.listAll();
        assertEquals(2, listed.size());
        assertEquals("ALPHA", listed.get(0).address);
        assertEquals("ZULU", listed.get(1).address);

        ItemEntity zulu = new ItemEntity(listed.get(1));
        zulu.enabled = false;
        dao.update(zulu);
        dao.delete(listed.get(0));
        assertTrue(dao.listAll().isEmpty());
        assertEquals(2, count("tactical"));
    }

    @Test
    public void attachmentLinkIsStoredOnceAndRemoved() {
        sql.execSQL("INSERT INTO message (messageRowId, SeqNum, Size, Flags, Latitude, Longitude) VALUES (5, 0, 0, 0, 0, 0)");
        sql.execSQL("INSERT INTO attachment (attachmentRowId, Name, Size) VALUES (9, 'a.txt', 3)");
        MessageAttachmentJoinDao dao = db.messageAttachmentDao();
        dao.insert(new MessageAttachmentJoin(5, 9));
        dao.insert(new MessageAttachmentJoin(5, 9));
        assertEquals(1, count("message_attachmententry_join"));
        dao.delete(new MessageAttachmentJoin(5, 9));
        assertEquals(0, count("message_attachmententry_join"));
    }

    @Test
    public void terminalLogIsReadPerTerminalInTimeOrderAndDeletedPerTerminal() {
        sql.execSQL("INSERT INTO session (rowid, Name, Editable, AutoConnectPeriod, AutoConnect, AutoStart, NextRun, `Default`, ProgressMessage, ProgressTotal, ProgressIsSending, Terminal) VALUES (1, 'a', 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)");
        sql.execSQL("INSERT INTO session (rowid, Name, Editable, AutoConnectPeriod, AutoConnect, AutoStart, NextRun, `Default`, ProgressMessage, ProgressTotal, ProgressIsSending, Terminal) VALUES (2, 'b', 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)");
        TerminalLogDao dao = db.terminalLogDao();
        long[][] rows = {{1, 30}, {1, 10}, {2, 20}, {1, 20}};
        long lastId = 0;
        for (long[] row : rows) {
            TerminalLogEntry entry = new TerminalLogEntry();
            entry.sessionId = row[0];
            entry.timestamp = row[1];
            entry.text = "t" + row[1];
            long id = dao.insert(entry);
            assertTrue(id > lastId);
            lastId = id;
        }
        List<TerminalLogEntry> log = dao.getByTerminalId(1);
        assertEquals(3, log.size());
        assertEquals(10, log.get(0).timestamp);
        assertEquals(20, log.get(1).timestamp);
        assertEquals("t30", log.get(2).text);

        dao.deleteByTerminalId(1);
        assertTrue(dao.getByTerminalId(1).isEmpty());
        assertEquals(1, dao.getByTerminalId(2).size());
    }
}
