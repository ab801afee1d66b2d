package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.click;
import static com.prisavia.woad.ScreenDriver.eventually;
import static com.prisavia.woad.ScreenDriver.shown;
import static com.prisavia.woad.ScreenDriver.type;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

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
        ContactRecord contact = new ContactRecord();
        contact.name = "W1AW";
        contact.callsigns = "W1AW";
        activity.getContactRepository().save(contact);
    }

    @After
    public void closeDatabase() {
        ScreenDriver.closeDatabase();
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

    private static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) throws Exception {
        return eventually(() -> list.findViewHolderForAdapterPosition(position)).itemView;
    }

    /** The first row of the list opened. */
    private MessageFragment open(MessagesFragment list) throws Exception {
        row(list.getRecyclerView(), 0).performClick();
        return (MessageFragment) shown(activity);
    }

    /** The compose screen as the contact list opens it for its contact W1AW, with a subject and a body. */
    private MessageNewFragment write(String subject) throws Exception {
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_contacts));
        ContactsFragment contacts = (ContactsFragment) shown(activity);
        if (activity.getContactListState().getSelectedContactId() == -1)
            row(contacts.getRecyclerView(), 0).performClick();
        click(contacts, R.id.menu_item_compose_new);
        MessageNewFragment editor = (MessageNewFragment) shown(activity);
        type(editor, R.id.msg_subject, subject);
        type(editor, R.id.msg_body, "Test body");
        return editor;
    }

    private void compose(String subject) throws Exception {
        click(write(subject), R.id.menu_new_archive);
    }

    @Test
    public void composeHighPriorityToOutboxThenOpenAndReply() throws Exception {
        MessageNewFragment editor = write("Hello");
        click(editor, R.id.menu_new_high_priority);
        click(editor, R.id.menu_new_archive);
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        MessageWithAttachments sent = rows(outbox, 1).get(0);
        assertEquals("Hello", sent.message.subject);
        assertEquals(0x10, sent.message.getPriority());

        MessageFragment view = open(outbox);
        click(view, R.id.action_reply_to_sender);
        MessageNewFragment reply = (MessageNewFragment) shown(activity);
        assertEquals("Re: Hello", reply.getMessage().message.subject);
        assertEquals(sent.message.from, reply.getMessage().message.to);
    }

    @Test
    public void savedDraftIsListedInDrafts() throws Exception {
        click(write("Unfinished"), R.id.menu_new_save_draft);
        MessageWithAttachments draft = rows(folder(R.id.drawer_drafts), 1).get(0);
        assertEquals("Unfinished", draft.message.subject);
        assertEquals(activity.getString(R.string.message_archived_user_note_error, draft.message.messageId),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markedReadStaysThenDeletedFromTheViewUntilRestored() throws Exception {
        compose("Kept");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        String id = rows(outbox, 1).get(0).message.messageId;
        click(open(outbox), R.id.action_mark_as_read);
        eventually(() -> activity.getMessageRepository().findMessage(id).message.isRead());
        rows(outbox, 1);

        click(open(outbox), R.id.action_delete_message);
        rows(outbox, 0);
        MessagesFragment deleted = folder(R.id.drawer_trash);
        rows(deleted, 1);
        click(open(deleted), R.id.action_unignore_message);
        rows(deleted, 0);
        rows(folder(R.id.drawer_outbox), 1);
    }

    /** The tag dialog shown, given the text and saved. */
    private static void tagDialog(String text) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getWindow().getDecorView().getTouchables().stream().filter(v -> v instanceof android.widget.EditText)
                .map(v -> (android.widget.EditText) v).findFirst().get().setText(text);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tagAddedToAMessageThenEditedAndDeleted() throws Exception {
        compose("Tagged");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        long rowId = rows(outbox, 1).get(0).message.sequenceNumber;
        click(open(outbox), R.id.action_tags);
        TagsFragment tags = (TagsFragment) shown(activity);
        click(tags, R.id.tags_menu_add);
        tagDialog("urgent");
        ((TriStateRowHolder) eventually(() -> tags.getRecyclerView().findViewHolderForAdapterPosition(0))).getCheckBox().performClick();
        eventually(() -> ((List<MessageTagDao.QueryParams>) DaoRulesTest.firstValue(
                activity.getMessageTagRepository().getByIds(java.util.Arrays.asList(rowId)))).get(0).limit == 1);

        row(tags.getRecyclerView(), 0).performClick();
        click(tags, R.id.tags_menu_edit);
        tagDialog("later");
        eventually(() -> activity.getTagRepository().findByName("LATER"));
        click(tags, R.id.tags_menu_save);
        eventually(() -> activity.getTagRepository().findByName("LATER") == null);
    }

    @Test
    public void searchAndDelete() throws Exception {
        compose("Alpha");
        compose("Beta");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        rows(outbox, 2);

        SearchView search = (SearchView) outbox.getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("Beta", true);
        assertEquals("Beta", rows(outbox, 1).get(0).message.subject);
        search.setQuery("", true);

        for (MessageWithAttachments m : rows(outbox, 2))
            m.message.setSelected(m.message.subject.equals("Alpha"));
        click(outbox, R.id.menu_delete);
        assertEquals("Beta", rows(outbox, 1).get(0).message.subject);
    }

    @Test
    public void winlinkXmlExportThenImportReadsTheMessageBack() throws Exception {
        compose("Exported");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        rows(outbox, 1).get(0).message.setSelected(true);
        outbox.setFilterMode(0);
        click(outbox, R.id.menu_export_xml);
        File xml = eventually(() -> ScreenDriver.written(activity, "WoAD_"));
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Exported"));
        // an export laid out by another tool: the version stands on a line of its own
        Files.write(xml.toPath(), text.replace("<xml_file_version>", "<xml_file_version>\n  ").getBytes(StandardCharsets.UTF_8));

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
        compose("As EML");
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
        compose("To print");
        MessagesFragment outbox = folder(R.id.drawer_outbox);
        String id = rows(outbox, 1).get(0).message.messageId;
        click(open(outbox), R.id.action_fmt_copy_message);

        // the printer's own WebView has the message page; once loaded, it is printed
        WebView page = PrintShadows.PrintingWebView.last;
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("To print"));
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals(activity.getString(R.string.message_document_title, activity.getString(R.string.station), id),
                PrintShadows.RecordingPrintManager.jobName);
    }

    @Test
    public void attachmentAddedOpenedExportedAndRemoved() throws Exception {
        File file = new File(activity.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "attached text".getBytes(StandardCharsets.UTF_8));
        MessageNewFragment editor = write("With file");
        click(editor, R.id.menu_new_add_attachment);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        MessageWithAttachments message = editor.getMessage();
        eventually(() -> message.hasAttachments());

        click(editor, R.id.menu_new_show_attachments);
        AttachmentsFragment attachments = (AttachmentsFragment) shown(activity);
        row(attachments.getRecyclerView(), 0).performClick();
        click(attachments, R.id.idMnuOnAttachmentOpen);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("content://" + activity.getString(R.string.fileprovider_authority) + "/attachments/"
                + message.getAttachments().get(0).uuid + "/note.txt", opened.getData().toString());
        click(attachments, R.id.idMnuOnAttachmentShare);
        File export = eventually(() -> ScreenDriver.written(activity, "WoAD_attachment_"));
        assertEquals("attached text", new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8));

        click(attachments, R.id.idMnuOnAttachmentTransfer);
        eventually(() -> !activity.getMessageRepository().findMessage(message.message.messageId).hasAttachments());
    }
}
