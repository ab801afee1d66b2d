package com.prisavia.woad;

import static com.prisavia.woad.DaoRulesTest.firstValue;
import static com.prisavia.woad.ScreenDriver.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The repositories as MainActivity creates them, on the real SQLite: what is stored is read back.
 * (Kept out of src/test/java until the data layer and MainActivity's data block are in the
 * build; it compiles and passes against them.)
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void closeDatabase() {
        AppDatabase.instance.close();
        AppDatabase.instance = null;
    }

    private static MessageWithAttachments outgoing(String subject, String body) {
        MessageWithAttachments m = new MessageWithAttachments();
        m.message = new Message();
        m.message.to = "N0CALL";
        m.message.from = "W1AW";
        m.message.subject = subject;
        m.message.body = body;
        m.message.date = new Date();
        m.message.setStatus(1L);
        return m;
    }

    @Test
    public void messageWithAttachmentIsStoredAndReadBack() {
        MessageRepository repository = activity.getMessageRepository();
        MessageWithAttachments message = outgoing("Net report", "All stations checked in");
        AttachmentEntry attachment = AttachmentEntry.create("report.txt", "folder-1");
        attachment.fileSize = 12;
        message.setAttachments(new ArrayList<>(Arrays.asList(attachment)));
        repository.saveMessage(message);

        MessageWithAttachments back = repository.findMessage(message.message.messageId);
        assertNotNull(back);
        assertEquals("Net report", back.message.subject);
        assertEquals("All stations checked in", back.message.body);
        assertEquals("N0CALL", back.message.to);
        assertEquals(1, back.getAttachments().size());
        assertEquals("report.txt", back.getAttachments().get(0).fileName);
        assertEquals("folder-1", back.getAttachments().get(0).uuid);
        assertEquals(12, back.getAttachments().get(0).fileSize);
    }

    @Test
    public void trashedMessageLeavesTheOutboxAndSearchFindsByPrefix() throws Exception {
        MessageRepository repository = activity.getMessageRepository();
        MessageWithAttachments message = outgoing("Weather outlook", "Gale warning for the coast");
        repository.saveMessage(message);
        long rowId = message.message.sequenceNumber;
        assertEquals(1, repository.getOutboxMessages().size());

        AppDatabase database = activity.getDatabase();
        database.messageDao().setFlags(256L, Arrays.asList(rowId));
        assertTrue(repository.getOutboxMessages().isEmpty());
        database.messageDao().clearFlags(256L, Arrays.asList(rowId));
        assertEquals(1, repository.getOutboxMessages().size());

        repository.searchLiveData(R.id.drawer_outbox, 0, "gal");
        List found = (List) firstValue(repository.getCurrentLiveData());
        assertEquals(1, found.size());
        repository.searchLiveData(R.id.drawer_inbox, 0, "gal");
        assertTrue(((List) firstValue(repository.getCurrentLiveData())).isEmpty());
    }

    @Test
    public void tagStatesFollowTheTaggedMessages() throws Exception {
        MessageRepository messages = activity.getMessageRepository();
        MessageWithAttachments first = outgoing("one", "a");
        MessageWithAttachments second = outgoing("two", "b");
        messages.saveMessage(first);
        messages.saveMessage(second);
        ChannelRepository2 tags = activity.getCatalogRepository();
        LabeledValue urgent = LabeledValue.ofLabel("urgent");
        LabeledValue later = LabeledValue.ofLabel("later");
        tags.resolveEntry(urgent);
        tags.resolveEntry(later);
        assertEquals(urgent.value, tags.findByName("urgent").value);

        List<Long> both = Arrays.asList(first.message.sequenceNumber, second.message.sequenceNumber);
        EntryDao tagLinks = activity.getDatabase().settingsDao();
        tagLinks.insertEntries(urgent.value, Arrays.asList(first.message.sequenceNumber));
        List<EntryDao.QueryParams> states = (List<EntryDao.QueryParams>) firstValue(activity.getBeaconRepository().getByIds(both));
        assertEquals(2, states.size());
        for (EntryDao.QueryParams state : states) {
            // urgent is on one of the two messages, later on none
            assertEquals(state.text.equals("urgent") ? -1 : 0, state.limit);
        }
        tagLinks.insertEntries(urgent.value, both);
        states = (List<EntryDao.QueryParams>) firstValue(activity.getBeaconRepository().getByIds(both));
        for (EntryDao.QueryParams state : states) {
            assertEquals(state.text.equals("urgent") ? 1 : 0, state.limit);
        }
    }

    @Test
    public void sessionContactAndTacticalAreStoredAndReadBack() throws Exception {
        ChannelStore sessions = activity.getLogRepository();
        SessionConfig session = new SessionConfig();
        session.name = "Telnet CMS";
        session.protocol = "TELNET_WINLINK";
        session.autoConnectPeriod = 30;
        sessions.addSession(session);
        SessionConfig storedSession = eventually(() -> {
            for (Object row : activity.getDatabase().sessionDao().getAll()) {
                if ("Telnet CMS".equals(((SessionConfig) row).name)) {
                    return (SessionConfig) row;
                }
            }
            return null;
        });
        SessionConfig back = sessions.getSession(storedSession.rowId);
        assertEquals("Telnet CMS", back.name);
        assertEquals("TELNET_WINLINK", back.protocol);
        assertEquals(30, back.autoConnectPeriod);

        ContactRecord contact = new ContactRecord();
        contact.name = "EOC";
        contact.callsigns = "K1EOC";
        contact.addresses = "eoc@example.org";
        activity.getDatabase().catalogCategoryDao().insert(contact);
        List<ContactRecord> contacts = (List<ContactRecord>) firstValue(activity.getDatabase().catalogCategoryDao().getByName("K1EOC"));
        assertEquals(1, contacts.size());
        assertEquals("eoc@example.org", contacts.get(0).addresses);

        ItemRepository tacticals = activity.getWinlinkRepository();
        ItemEntity tactical = new ItemEntity();
        tactical.address = "SHELTER-1";
        tactical.password = "secret";
        tacticals.insertAsync(tactical);
        List<ItemEntity> stored = eventually(() -> {
            List<ItemEntity> list = tacticals.getItemsSync();
            return list.isEmpty() ? null : list;
        });
        assertEquals("SHELTER-1", stored.get(0).address);
        tacticals.deleteAsync(stored.get(0));
        eventually(() -> tacticals.getItemsSync().isEmpty());
    }

    @Test
    public void messageSurvivesParcelAndIsImportedOnceFromXml() throws Exception {
        MessageWithAttachments message = outgoing("Shelter status", "Beds: 40");
        message.message.messageId = "XML00001";
        message.setAttachments(new ArrayList<>(Arrays.asList(AttachmentEntry.create("list.csv", "folder-2"))));
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MessageWithAttachments copy = MessageWithAttachments.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Shelter status", copy.message.subject);
        assertEquals("list.csv", copy.getAttachments().get(0).fileName);

        StringWriter xml = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(xml);
        assertTrue(message.writeXml(serializer));
        serializer.flush();
        boolean[] imported = new boolean[2];
        for (int i = 0; i < 2; i++) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml.toString()));
            parser.nextTag();
            imported[i] = MessageWithAttachments.readFromXml(parser, activity);
        }
        assertTrue(imported[0]);
        assertTrue("a second import of the same message id is refused", !imported[1]);
        MessageWithAttachments stored = activity.getMessageRepository().findMessage("XML00001");
        assertEquals("Beds: 40", stored.message.body);
        assertEquals("W1AW", stored.message.from);
    }
}
