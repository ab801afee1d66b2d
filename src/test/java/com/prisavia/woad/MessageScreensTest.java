package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.click;
import static com.prisavia.woad.ScreenDriver.eventually;
import static com.prisavia.woad.ScreenDriver.shown;
import static com.prisavia.woad.ScreenDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The message, attachment and tag screens from the drawer of the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {
    private MainActivity activity;

    @Before
    public void start() {
        closeDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL").commit();
    }

    @After
    public void closeDatabase() {
        // The database object outlives a test's application; each test opens its own.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    private MessagesFragment folder(int drawerId) {
        assertTrue(activity.onDrawerItemSelected(drawerId));
        return (MessagesFragment) shown(activity);
    }

    private static List<MessageWithAttachments> rows(MessagesFragment list, int count) throws Exception {
        return eventually(() -> {
            list.refreshView();
            List<MessageWithAttachments> shown = ((MessageAdapter) list.getRecyclerView().getAdapter()).getMessages();
            return (shown != null && shown.size() == count) ? shown : null;
        });
    }

    private void compose(String to, String subject) {
        activity.pushFragment(new MessageNewFragment(MessageWithAttachments.create(activity)), null);
        MessageNewFragment editor = (MessageNewFragment) shown(activity);
        type(editor, R.id.msg_to, to);
        type(editor, R.id.msg_subject, subject);
        type(editor, R.id.msg_body, "Test body");
        click(editor, R.id.menu_new_archive);
    }

    @Test
    public void composeToOutboxThenOpenAndReply() throws Exception {
        compose("W1AW", "Hello");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        MessageWithAttachments sent = rows(outbox, 1).get(0);
        assertEquals("Hello", sent.message.subject);

        outbox.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        MessageFragment view = (MessageFragment) shown(activity);
        click(view, R.id.action_reply_to_sender);
        MessageNewFragment reply = (MessageNewFragment) shown(activity);
        assertEquals("Re: Hello", reply.getMessage().message.subject);
        assertEquals(sent.message.from, reply.getMessage().message.to);
    }

    @Test
    public void searchTagAndDelete() throws Exception {
        compose("W1AW", "Alpha");
        compose("W1AW", "Beta");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        rows(outbox, 2);

        SearchView search = (SearchView) outbox.getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("Beta", true);
        assertEquals("Beta", rows(outbox, 1).get(0).message.subject);
        search.setQuery("", true);

        for (MessageWithAttachments m : rows(outbox, 2))
            m.message.setSelected(true);
        click(outbox, R.id.menu_tags);
        TagsFragment tags = (TagsFragment) shown(activity);
        assertTrue(tags.requireView().findViewById(R.id.tags_item_checkbox).isEnabled());
        activity.getSupportFragmentManager().popBackStack();

        MessagesFragment again = (MessagesFragment) shown(activity);
        for (MessageWithAttachments m : rows(again, 2))
            m.message.setSelected(m.message.subject.equals("Alpha"));
        click(again, R.id.menu_delete);
        assertEquals("Beta", rows(again, 1).get(0).message.subject);
    }

    @Test
    public void winlinkXmlExportThenImportReadsTheMessageBack() throws Exception {
        compose("W1AW", "Exported");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        rows(outbox, 1).get(0).message.setSelected(true);
        outbox.setFilterMode(0);
        click(outbox, R.id.menu_export_xml);
        File xml = eventually(() -> ScreenDriver.written(activity, "WoAD_"));
        assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("Exported"));

        // A message already stored is not imported twice: the import brings back a deleted one.
        rows(outbox, 1).get(0).message.setSelected(true);
        click(outbox, R.id.menu_delete);
        rows(outbox, 0);
        click(outbox, R.id.menu_import);
        // The file browser lists the save folder; the exported file is its only .xml entry.
        androidx.appcompat.app.AlertDialog browser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        browser.getListView().performItemClick(null, browser.getListView().getCount() - 1, 0);
        assertEquals("Exported", rows(outbox, 1).get(0).message.subject);
    }

    @Test
    public void emlExportWritesTheSelectedMessage() throws Exception {
        compose("W1AW", "As EML");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        rows(outbox, 1).get(0).message.setSelected(true);
        outbox.setFilterMode(0);
        click(outbox, R.id.menu_export);
        File eml = eventually(() -> ScreenDriver.written(activity, "WoAD_message_"));
        String text = new String(Files.readAllBytes(eml.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Subject: As EML\r\n") && text.contains("Test body"));
    }

    @Test
    @Config(shadows = {PrintShadows.PrintingWebView.class, PrintShadows.RecordingPrintManager.class})
    public void printedMessageGoesToThePrintManager() throws Exception {
        PrintShadows.reset();
        compose("W1AW", "To print");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        String id = rows(outbox, 1).get(0).message.messageId;
        outbox.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        click(shown(activity), R.id.action_fmt_copy_message);

        // the printer's own WebView has the message page; once loaded, it is printed
        WebView page = PrintShadows.PrintingWebView.last;
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("To print"));
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals(activity.getString(R.string.message_document_title, activity.getString(R.string.station), id),
                PrintShadows.RecordingPrintManager.jobName);
        assertNotNull(PrintShadows.RecordingPrintManager.adapter);
    }

    @Test
    public void attachmentAddedFromAFileAndExported() throws Exception {
        File file = new File(activity.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "attached text".getBytes(StandardCharsets.UTF_8));
        compose("W1AW", "With file");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        MessageWithAttachments message = rows(outbox, 1).get(0);

        activity.pushFragment(new AttachmentsFragment(message), null);
        AttachmentsFragment attachments = (AttachmentsFragment) shown(activity);
        click(attachments, R.id.idMnuAttachmentsTransfer);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AttachmentEntry added = eventually(() -> message.hasAttachments() ? message.getAttachments().get(0) : null);

        activity.getTerminalViewModel().selectAttachment(added);
        click(attachments, R.id.idMnuOnAttachmentShare);
        File export = eventually(() -> ScreenDriver.written(activity, "WoAD_attachment_"));
        assertEquals("attached text", new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8));
    }
}
