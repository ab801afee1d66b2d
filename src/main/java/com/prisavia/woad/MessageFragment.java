/*
 * Shows one message in a fragment and acts on it. The constructor marks the message as seen and
 * clears its notification. onCreateView fills the header, body, cc, attachment and flag views, and
 * updateMenuVisibility fits the toolbar menu to the message's sender, flags, status and read or
 * ignored state. onMenuItemClick runs each toolbar action: sending, reply and forward drafts,
 * ignore and delete, read toggles, the attachments and tags screens, a contact lookup, and
 * printing HTML built by buildMessageHtml. The message is saved to the instance bundle under
 * "message" and restored in onCreate, so recreation through the no-argument constructor still has
 * a message.
 */
package com.prisavia.woad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.LiveDataUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.common.WebViewPrinter;

import java.util.Date;
import java.util.List;

/**
 * Being a Toolbar.OnMenuItemClickListener, this fragment is passed to setupToolbar in onCreateView
 * and receives its menu clicks in onMenuItemClick.
 */
public class MessageFragment
        extends AttachmentFragmentBase
        implements Toolbar.OnMenuItemClickListener {

    /**
     * Android needs a public no-argument constructor to re-create a fragment after a configuration
     * change or process restart; the message then comes back from the saved bundle in onCreate.
     */
    public MessageFragment() {
    }

    /**
     * Create a new instance of MessageFragment
     */
    MessageFragment(MessageWithAttachments message) {
        // Mark the message as viewed if it has not already been marked
        if (message.message.isUnread()) {
            // Only an unread message gets the flag change and the repository call, so reopening a
            // message that was already seen skips both.
            message.message.setUnread(false);
            MainActivity.getInstance().getMessageRepository().deleteAttachmentsAsync(message, null);
        }
        // Cancel any notifications for this message ID
        NotificationManagerCompat.from(MainActivity.getInstance()).cancel(message.message.messageId, 0);
        // Stores the message in the base class, where getMessage() reads it for every view, menu
        // check and action below.
        setMessage(message);
    }

    // Add text (or HTML) to a StringBuilder object with the option to escape the text
    // before adding it
    private static void appendHtml(final StringBuilder builder, final String value, final boolean escapeFlag, final boolean newLine) {
        // Escaping is used for message text such as addresses, subject and body, so "a<b" becomes
        // "a&lt;b" and prints literally instead of becoming markup. Fixed tags and prebuilt HTML
        // such as the flags pass unescaped.
        if (escapeFlag) {
            builder.append(Html.escapeHtml(value));
        } else {
            builder.append(value);
        }
        // Adds one <br/> only; callers that need extra spacing or a floated div add that markup
        // themselves.
        if (newLine) {
            builder.append("<br/>");
        }
    }

    /**
     * Lays out the printed page in this order: an optional station header, the date with the
     * message ID floated right, the from, to and cc lines, the bold subject with flags floated
     * right, the attachment line, a rule, and then the body.
     */
    private String buildMessageHtml(final Context context) {
        final StringBuilder builder = new StringBuilder(12);
        final SpannableStringBuilder attachments = getMessage().getAttachmentLinks();
        // On screen the last two arguments are the TextView line height; the printed version
        // passes 1 and 1.
        final String flags = getMessage().getFlagsHtml(Color.DKGRAY, 1, 1);
        // The print action only calls this with a non-null context; a null one would only drop the
        // header line, because the rest uses the fragment's own getString.
        if (context != null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The header combines the station string, the callsign preference ("---" when unset)
            // and the current UTC date, not the message date.
            appendHtml(builder, getString(R.string.tickle_subject, getString(R.string.station), preferences.getString("callsign", "---"),
                    DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE)), true, true);
            builder.append("<br/>");  // Add a little extra space just below the subject line
        }
        // The date string is added without escaping, and the message ID after it is escaped inside
        // a right-floated div.
        appendHtml(builder, getMessage().message.getUtcDateString(), false, false);
        builder.append("<div style=\"float: right\">");
        appendHtml(builder, getMessage().message.messageId, true, false);
        builder.append("</div><br/>");
        appendHtml(builder, getString(R.string.from_template, getMessage().message.from), true, true);
        appendHtml(builder, getString(R.string.recipients_template, getMessage().message.to), true, true);
        // The cc line appears only for a non-null, non-empty cc, matching how onCreateView hides
        // the cc view.
        if (getMessage().message.cc != null && !getMessage().message.cc.isEmpty()) {
            appendHtml(builder, getString(R.string.carbon_copies_template, getMessage().message.cc), true, true);
        }
        // The bold tags go in raw and only the subject between them is escaped, so markup in a
        // subject cannot close the <b> early.
        appendHtml(builder, "<b>", false, false);
        appendHtml(builder, getMessage().message.subject, true, false);
        appendHtml(builder, "</b>", false, false);
        if (flags != null && !flags.isEmpty()) {
            builder.append("<div style=\"float: right\">");
            appendHtml(builder, flags, false, false);
            builder.append("</div>");
        }
        builder.append("<br/>");
        // The spannable links become plain text and are escaped, so the printed attachment list
        // has no clickable spans.
        if (attachments != null) {
            appendHtml(builder, getString(R.string.attachments_template, attachments.toString()), true, true);
        }
        appendHtml(builder, "<hr>", false, false);
        // pre-line keeps the line breaks of the escaped body but collapses runs of spaces, because
        // plain HTML would otherwise join the body into one paragraph.
        builder.append("<div style=\"white-space: pre-line;\">");
        appendHtml(builder, getMessage().message.body, true, false);
        builder.append("</div>");
        return builder.toString();
    }

    /**
     * Handle the yes button on the send-confirm dialog
     * @param callsign Callsign (or empty string if not configured yet)
     * @param temp The alert dialog
     * @param buttonId The alert dialog button ID
     */
    private void sendAfterConfirm(final String callsign, final DialogInterface temp, final int buttonId) {
        // The signature has the shape of DialogInterface.OnClickListener, so the confirm dialog's
        // positive button can forward to it. It sends with the callsign read when the menu item
        // was clicked.
        sendMessage(callsign);
    }

    /**
     * Handle the results from a lookup by From: address. If a contact already exists the user is told so,
     * otherwise a new contact is opened for editing.
     * @param mainActivity The main activity used to show the contact fragment
     * @param contacts List of contacts passed from a LiveData observer
     */
    private void handleContactLookup(final MainActivity mainActivity, final List contacts) {
        // contacts arrives as a raw List from the observer, and its elements are cast to
        // ContactRecord.
        final ContactRecord contact;
        // When a match exists, only the first contact's callsigns are reported, and only if the
        // fragment still has a context. With no match, a new ContactRecord using the From address
        // as both callsigns and name opens in ContactFragment for editing.
        if (contacts != null && !contacts.isEmpty()) {
            final Context context = getContext();
            if (context != null) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                        context.getString(R.string.contact_exists_template, ((ContactRecord) contacts.get(0)).callsigns,
                                getMessage().message.from), true, true);
            }
        } else {
            contact = new ContactRecord();
            contact.callsigns = getMessage().message.from;
            contact.name = getMessage().message.from;
            mainActivity.pushFragment(new ContactFragment(contact), null);
        }
    }

    /**
     * Process a DoSendMessage request
     * @param  callsign     Callsign (or empty string if not configured yet)
     */
    private void sendMessage(final String callsign) {
        // Sending starts first, then an info message naming the messageId is shown as soon as
        // send() returns.
        getMessage().send(MainActivity.getInstance(), callsign, true);
        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                getString(R.string.message_sending, getMessage().message.messageId),
                true, true);
    }

    /**
     * Hide the read or the unread menu item, depending on the read state of the message.
     * @param menu The Menu instance for the fragment
     * @param readFlag True to hide the mark as read item, false to hide the mark as unread item
     */
    public static void setReadStateMenuVisibility(final Menu menu, final boolean readFlag) {
        // Hides just one of the pair, so a read message keeps "mark as unread" and an unread one
        // keeps "mark as read". It relies on the caller having made every item visible first, as
        // updateMenuVisibility does.
        if (readFlag) {
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_mark_as_read, false);
        } else {
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_mark_as_unread, false);
        }
    }

    /**
     * Make each state portion of the menu visible or invisible, depending on whether the message
     * is ignored.
     * @param menu    The Menu instance for the fragment
     * @param deletionCandidate True if the message is ignored, false otherwise
     */
    public static void setStateMenuVisibility(final Menu menu, final boolean deletionCandidate) {
        // An ignored message keeps only the ignore and unignore items of this group. A normal
        // message has both of those hidden and keeps its send, reply, forward, delete and edit
        // items.
        if (deletionCandidate) {
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_mark_as_read, false);
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_send_message, false);
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_reply_to_sender, false);
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_reply_to_all, false);
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_forward_message, false);
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_delete_message, false);
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_edit_message, false);
        } else {
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_ignore_message, false);
            MenuFragmentBase.setMenuItemVisible(menu, R.id.action_unignore_message, false);
        }
    }

    /**
     * Update the menu item visibility based on the message state
     */
    private void updateMenuVisibility() {
        // Does nothing until the toolbar menu exists. Every item is first reset to visible, and
        // each later check only hides, so a repeat call after a state change, as after
        // mark-as-unread, starts from a clean menu.
        if (getMenu() != null) {
            for (int i = 0, itemCount = getMenu().size(); i < itemCount; ++i) {
                MenuItem item = getMenu().getItem(i);
                if (item != null) {
                    item.setVisible(true);
                }
            }
            // A message whose From matches the station string, or whose flags have bit 0x400000
            // set, loses send, both reply items and the contact tickle.
            if ((getMessage().message.from != null && getMessage().message.from.equals(getString(R.string.station))) ||
                    (getMessage().message.flags & 0x400000L) == 0x400000L) {
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_send_message, false);
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_reply_to_sender, false);
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_reply_to_all, false);
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_fmt_contact_tickle, false);
            }
            // Read-only messages lose send, both reply items and forward.
            if (getMessage().message.isReadOnly()) {
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_send_message, false);
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_reply_to_sender, false);
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_reply_to_all, false);
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_forward_message, false);
            }
            if (getMessage().message.getStatus() == 4L) {
                // Can't send a partial message
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_send_message, false);
            }
            // The ignored and read-state checks run last, after the attachments check, each only
            // hiding further items.
            setStateMenuVisibility(getMenu(), getMessage().message.isIgnored());
            if (!getMessage().hasAttachments()) {
                MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_attachments, false);
            }
            setReadStateMenuVisibility(getMenu(), getMessage().message.isRead());
        }
    }

    /*
     *  Interface implementations
     */

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_message, container, false);
        final TextView bodyView = view.findViewById(R.id.message_fragment_message_body);
        final TextView subjectView = view.findViewById(R.id.message_fragment_subject);
        setupToolbar(this, view, R.id.toolbar_message_fragment, R.menu.menu_message_options);

        if (bodyView != null) {
            // ScrollingMovementMethod lets the body scroll inside the TextView, and both body and
            // subject allow text selection for copying.
            bodyView.setMovementMethod(new ScrollingMovementMethod());
            bodyView.setTextIsSelectable(true);
        }
        if (subjectView != null) {
            subjectView.setTextIsSelectable(true);
        }
        // Without a message the views keep their layout defaults and the menu is left unfiltered.
        if (getMessage() != null) {
            MenuFragmentBase.setTextViewText(view, R.id.message_fragment_timestamp, getMessage().message.getUtcDateString());
            MenuFragmentBase.setTextViewText(view, R.id.message_fragment_unique_identifier, getMessage().message.messageId);
            MenuFragmentBase.setTextViewText(view, R.id.message_fragment_recipients, getString(R.string.recipients_template, getMessage().message.to));
            MenuFragmentBase.setTextViewText(view, R.id.message_fragment_from, getString(R.string.from_template, getMessage().message.from));
            MenuFragmentBase.setTextViewText(view, R.id.message_fragment_subject, getMessage().message.subject);
            MenuFragmentBase.setTextViewText(view, R.id.message_fragment_message_body, getMessage().message.body);
            if (getMessage().message.cc != null && !getMessage().message.cc.isEmpty()) {
                MenuFragmentBase.setTextViewText(view, R.id.message_fragment_carbon_copies, getString(R.string.carbon_copies_template, getMessage().message.cc));
            } else {
                view.findViewById(R.id.message_fragment_carbon_copies).setVisibility(View.GONE);
            }
            // Attachment links are spannables, and LinkMovementMethod is what makes taps on their
            // clickable spans work.
            if (getMessage().hasAttachments()) {
                final TextView attachmentsView = view.findViewById(R.id.message_fragment_attachments);
                if (attachmentsView != null) {
                    attachmentsView.setText(getMessage().getAttachmentLinks());
                    attachmentsView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                view.findViewById(R.id.message_fragment_attachments).setVisibility(View.GONE);
            }
            final TextView flagsView = view.findViewById(R.id.message_fragment_flags);
            // The flag icons are sized to the flags view's own line height for both dimensions.
            flagsView.setText(getMessage().getFlagsText(Color.DKGRAY, flagsView.getLineHeight(), flagsView.getLineHeight()));
            // This runs after setupToolbar above, so getMenu() can return the inflated menu.
            updateMenuVisibility();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The parent's state is saved first. The message is stored under the "message" key that
        // onCreate reads back, and nothing is stored when there is no message.
        super.onSaveInstanceState(bundle);
        if (getMessage() != null) {
            bundle.putParcelable("message", getMessage());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final MainActivity mainActivity = MainActivity.getInstance();
        // While the activity is finishing no action runs and the method returns false.
        if (!mainActivity.isFinishing()) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
            // An empty callsign means none is configured; it is passed to send and removed from
            // reply-all address lists.
            final String callsign = preferences.getString("callsign", "");
            final int itemId = item.getItemId();
            if (itemId == R.id.action_send_message) {
                // An already sent message is not sent again, but the click still counts as
                // handled.
                if (!getMessage().message.isSent()) {
                    // Several recipients call for a confirm dialog whose neutral "no" does nothing
                    // and whose "yes" sends. A single recipient is sent at once.
                    if (getMessage().message.hasMultipleRecipients()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setMessage(getString(R.string.send_to_all_confirm));
                        builder.setNeutralButton(getString(R.string.no), (DialogInterface dialog, int which) -> {
                            // Nothing to do when the user declines
                        });
                        builder.setPositiveButton(getString(R.string.yes), (DialogInterface dialog, int which) -> sendAfterConfirm(callsign, dialog, which));
                        builder.show();
                    } else {
                        sendMessage(callsign);
                    }
                }
                return true;
            } else if (itemId == R.id.action_reply_to_sender || itemId == R.id.action_reply_to_all) {
                // The reply body is replaced with the original's toText rendering, built with the
                // fragment's context.
                final MessageWithAttachments newMessage = MessageWithAttachments.createReply(getMessage(), mainActivity);
                newMessage.message.body = getMessage().toText(getContext());
                // The prefix may appear anywhere in the subject. For example, "Weather" gets the
                // reply template applied once, while a subject that already holds the prefix is
                // reused unchanged, so prefixes don't pile up over a thread.
                if (getMessage().message.subject.contains(getString(R.string.reply_subject_prefix))) {
                    newMessage.message.subject = getMessage().message.subject;
                } else {
                    newMessage.message.subject = getString(R.string.reply_subject_template, getMessage().message.subject);
                }
                // Reply-to-sender addresses only the original From and drops cc. Reply-all sends
                // to From plus the original To list, joined with ";", and removes the user's own
                // callsign there and from cc.
                if (itemId == R.id.action_reply_to_sender) {
                    newMessage.message.to = getMessage().message.from;
                    newMessage.message.cc = null;
                } else {
                    newMessage.message.to = CoordinateUtils.removeFromList(getMessage().message.from + ";" + getMessage().message.to, callsign);
                    if (getMessage().message.cc != null) {
                        newMessage.message.cc = CoordinateUtils.removeFromList(getMessage().message.cc, callsign);
                    }
                }
                // Set the inReplyToIdentifier, to be used in the threading display
                newMessage.message.bulletin = getMessage().message.messageId;
                // Copy the thread information from the parent message
                newMessage.message.setThread(getMessage());
                // Have the reply pre-flagged as a reply
                newMessage.message.setIsReply(true);
                // Have the reply pre-flagged as Sendable
                newMessage.message.setStatus(2L);
                // The draft is inserted before the original is marked replied and before the
                // editor opens.
                mainActivity.getMessageRepository().insertMessageAsync(newMessage, null, null);
                // The current message is now marked as replied
                getMessage().message.setReplied(true);
                mainActivity.getMessageRepository().deleteAttachmentsAsync(getMessage(), null);
                newMessage.openEditor(false);
                return true;
            } else if (itemId == R.id.action_forward_message) {
                // A forward starts from a fresh message. The body template carries the original
                // sender, its local date and its body, and To and cc are cleared so the user picks
                // the recipients.
                final MessageWithAttachments newMessage = MessageWithAttachments.create(mainActivity);
                // Copy the sender, and note the original timestamp
                newMessage.message.body = getString(R.string.message_forward_template, getMessage().message.from, getMessage().message.getLocalDateString(), getMessage().message.body);
                newMessage.message.subject = getString(R.string.message_forward_subject_template, getMessage().message.subject);
                newMessage.message.to = null;
                newMessage.message.cc = null;
                // Set the inReplyToIdentifier, to be used in the threading display
                newMessage.message.bulletin = getMessage().message.messageId;
                // Copy the thread information from the parent message
                newMessage.message.setThread(getMessage());
                // Have the copy pre-flagged as forwarded
                newMessage.message.setIsForward(true);
                // Have the copy pre-flagged as Sendable
                newMessage.message.setStatus(2L);
                // The new message is inserted first, and then the original's attachments are
                // copied onto it.
                mainActivity.getMessageRepository().insertMessageAsync(newMessage, null, null);
                newMessage.copyAttachments(getMessage());
                // We have now "forwarded" the message to a new draft message
                getMessage().message.setReplied(true);
                mainActivity.getMessageRepository().deleteAttachmentsAsync(getMessage(), null);
                // A forward opens in MessageNewFragment, while a reply opens through openEditor.
                mainActivity.pushFragment(new MessageNewFragment(newMessage), null);
                return true;
            } else if (itemId == R.id.action_delete_message || itemId == R.id.action_ignore_message) {
                // Deletion takes two steps shared by the delete and ignore items. On a normal
                // message the first press only marks it ignored. On an ignored message, a partial
                // message also has its "PARTIAL_" file removed, and then deleteAttachmentsNow runs
                // synchronously. Both paths leave the screen.
                if (getMessage().message.isIgnored()) {
                    if (getMessage().message.getStatus() == 4L) {
                        // Delete the partial file
                        mainActivity.deleteFile("PARTIAL_" + getMessage().message.messageId);
                    }
                    // This is a real delete
                    mainActivity.getMessageRepository().deleteAttachmentsNow(getMessage());
                } else {
                    getMessage().message.setIgnored(true);
                    mainActivity.getMessageRepository().deleteAttachmentsAsync(getMessage(), null);
                }
                mainActivity.getSupportFragmentManager().popBackStack();
                return true;
            } else if (itemId == R.id.action_unignore_message) {
                // Acts only on an ignored message, clearing the flag and leaving the screen;
                // otherwise the click is just consumed.
                if (getMessage().message.isIgnored()) {
                    getMessage().message.setIgnored(false);
                    mainActivity.getMessageRepository().deleteAttachmentsAsync(getMessage(), null);
                    mainActivity.getSupportFragmentManager().popBackStack();
                }
                return true;
            } else if (itemId == R.id.action_edit_message) {
                if (!getMessage().message.isUnread()) {
                    getMessage().message.setUnread(true);
                    mainActivity.getMessageRepository().deleteAttachmentsAsync(getMessage(), null);
                }
                return true;
            } else if (itemId == R.id.action_attachments) {
                mainActivity.pushFragment(new AttachmentsFragment(getMessage()), null);
                return true;
            } else if (itemId == R.id.action_tags) {
                // Tags are looked up by the message's sequenceNumber, not its messageId.
                mainActivity.pushFragment(new TagsFragment(getMessage().message.sequenceNumber), null);
                return true;
            } else if (itemId == R.id.action_mark_as_read) {
                // Marking read leaves the screen. Marking unread, below, stays and calls
                // updateMenuVisibility so "mark as read" shows again.
                getMessage().message.setRead(true);
                mainActivity.getMessageRepository().deleteAttachmentsAsync(getMessage(), null);
                mainActivity.getSupportFragmentManager().popBackStack();
                return true;
            } else if (itemId == R.id.action_mark_as_unread) {
                getMessage().message.setRead(false);
                mainActivity.getMessageRepository().deleteAttachmentsAsync(getMessage(), null);
                updateMenuVisibility();
                return true;
            } else if (itemId == R.id.action_open_attachments) {
                openAttachments();
                return true;
            } else if (itemId == R.id.action_fmt_view) {
                // Guards against a fragment restored without a message.
                if (getMessage() != null) {
                    getMessage().display(mainActivity);
                }
                return true;
            } else if (itemId == R.id.action_fmt_contact_tickle) {
                // The contact lookup by From address is observed once and tied to the view
                // lifecycle, so no callback arrives after the view is destroyed.
                LiveDataUtils.observeOnceWithOwner(MainActivity.getInstance().getContactRepository().findByCallsign(getMessage().message.from),
                        getViewLifecycleOwner(), contacts -> handleContactLookup(mainActivity, (List) contacts));
                return true;
            } else if (itemId == R.id.action_fmt_copy_message) {
                Context context = getContext();
                if (context != null) {
                    WebViewPrinter webViewPrinter = new WebViewPrinter();
                    // The print job is named from the station string and the messageId, and its
                    // content is the HTML from buildMessageHtml.
                    String documentName = getString(R.string.message_document_title, getString(R.string.station), getMessage().message.messageId);
                    webViewPrinter.print(context, buildMessageHtml(context), documentName);
                    return false;
                }
            }
        }
        // Unknown items, a finishing activity, and printing without a context all end here with
        // false, leaving the click unhandled.
        return false;
    }

    // Recreating a fragment from a packaged state
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        if (bundle != null) {
            // On API 33 and later the class-typed getParcelable is used. Setting the class loader
            // first lets the bundle find MessageWithAttachments when it unparcels, and older
            // releases use the untyped call.
            if (Build.VERSION.SDK_INT >= 33) {
                // Set the class loader explicitly before unpacking the message
                bundle.setClassLoader(MessageWithAttachments.class.getClassLoader());
                setMessage(bundle.getParcelable("message", MessageWithAttachments.class));
            } else {
                setMessage(bundle.getParcelable("message"));
            }
        }
    }
}
