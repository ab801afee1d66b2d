package com.prisavia.woad;

import static com.prisavia.woad.DaoRulesTest.firstValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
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
        ScreenDriver.closeDatabase();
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

    private void receive(String text) throws InterruptedException {
        Thread reader = new Thread(() -> Message.processIncoming(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)), activity, "1", new SessionConfig()));
        reader.start();
        reader.join(5000);
        assertFalse(text, reader.isAlive());
    }

    /** A received message whose data ends early (in its headers or in its body) is not stored. */
    @Test
    public void aMessageCutShortIsNotReceived() throws Exception {
        Robolectric.buildService(com.prisavia.service.WoADService.class).create();
        String headers = "From: W1AW\r\nTo: N0CALL\r\nSubject: cut\r\n";
        receive("MID: CUT000000001\r\n" + headers);
        receive("MID: CUT000000002\r\n" + headers + "Body: 50\r\n\r\nonly ten b");
        receive("MID: WHOLE0000001\r\n" + headers + "Body: 10\r\n\r\nall ten by\r\n");
        ScreenDriver.waitFor(10, () -> activity.getMessageRepository().messageExists("WHOLE0000001"));
        assertFalse(activity.getMessageRepository().messageExists("CUT000000002"));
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
        TagRepository tags = activity.getTagRepository();
        LabeledValue urgent = LabeledValue.ofLabel("urgent");
        LabeledValue later = LabeledValue.ofLabel("later");
        tags.resolveEntry(urgent);
        tags.resolveEntry(later);
        assertEquals(urgent.value, tags.findByName("urgent").value);

        List<Long> both = Arrays.asList(first.message.sequenceNumber, second.message.sequenceNumber);
        MessageTagDao tagLinks = activity.getDatabase().messageTagDao();
        tagLinks.insertEntries(urgent.value, Arrays.asList(first.message.sequenceNumber));
        List<MessageTagDao.QueryParams> states = (List<MessageTagDao.QueryParams>) firstValue(activity.getMessageTagRepository().getByIds(both));
        assertEquals(2, states.size());
        for (MessageTagDao.QueryParams state : states) {
            // urgent is on one of the two messages, later on none
            assertEquals(state.text.equals("urgent") ? -1 : 0, state.limit);
        }
        tagLinks.insertEntries(urgent.value, both);
        states = (List<MessageTagDao.QueryParams>) firstValue(activity.getMessageTagRepository().getByIds(both));
        for (MessageTagDao.QueryParams state : states) {
            assertEquals(state.text.equals("urgent") ? 1 : 0, state.limit);
        }
    }

    @Test
    public void messageIsImportedOnceFromXml() throws Exception {
        MessageWithAttachments message = outgoing("Shelter status", "Beds: 40");
        message.message.messageId = "XML00001";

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
