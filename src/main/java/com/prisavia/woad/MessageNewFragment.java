package com.prisavia.woad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.LiveDataUtils;
import com.prisavia.common.MessageState;
import com.prisavia.common.SeverityLevel;
import com.prisavia.common.WebViewPrinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This is the fragment to implement creating a new message.
 *
 */
public class MessageNewFragment extends AttachmentFragmentBase
    implements Toolbar.OnMenuItemClickListener, View.OnKeyListener,
    View.OnLongClickListener {

    private static final Pattern separatorPattern = Pattern.compile("[;, ]");

    /**
     * Tracks whether or not this fragment has been modified by the user since
     * the last save.
     */
    private boolean modified = false;

    /**
     * Tracks if we have an attachment request pending, so that an empty message
     * is not discarded while the user is picking an attachment.
     */
    private boolean attachmentPending = false;

    /**
     * Reserve an instance-local reference to the root view so we can perform
     * operations on UI controls after first layout. For instance to set text
     * in controls from the model.
     */
    private View rootView = null;

    /**
     * Launcher for picking an attachment. This field needs to be initialized in
     * onCreate() because activity result callbacks must be registered early.
     */
    private ActivityResultLauncher<Intent> attachmentLauncher = null;

    /**
     * Launcher for requesting the storage permission before picking an attachment.
     */
    private ActivityResultLauncher<String> permissionLauncher = null;

    /**
     * Default constructor
     */
    public MessageNewFragment() {
        super();
        // This registers the off and on icons that updateIconState swaps between when the
        // high-priority item is toggled. Both constructors register the same pair.
        putIconState(R.id.menu_new_high_priority, R.drawable.ic_priority_off,
                R.drawable.ic_priority_on, true);
    }

    /**
     * Helper to build-up a string based on messages resources.
     * @param html final html string being built
     * @param fragment a message fragment to add to the html string.
     */
    private static void appendHtml(StringBuilder html, String fragment,
                                   boolean isEscaped, boolean addBreak) {
        // Field text is escaped so characters such as < and & print as text. Fixed markup such as
        // "<hr>" is passed unescaped so it renders.
        if (isEscaped) {
            html.append(Html.escapeHtml(fragment));
        } else {
            html.append(fragment);
        }

        if (addBreak) {
            html.append("<br/>");
        }
    }

    /**
     * Append an address in "value" to a current address list in the EditText
     * control given by "textViewId".
     * @param textViewId The id of the control to append the value to
     * @param value the address to append
     */
    private void appendToField(int textViewId, String value) {

        // Get the current value of the field
        EditText textView = rootView.findViewById(textViewId);
        // A missing control, like an empty value below, is skipped without error.
        if (textView == null) {
            return;
        }
        Editable currentValue = textView.getText();

        // Quit without error if empty
        if ((value == null) || value.isEmpty()) {
            return;
        }

        // Append to the current value with a semicolon if the current value
        // is non-empty
        if (currentValue.length() > 0) {
            currentValue.append(";");
        }
        // Appending to the Editable edits the control in place. Once the watchers are attached,
        // this marks the message modified.
        currentValue.append(value);
    }

    /**
     * Copies the bottom padding of the first control to the second control,
     * keeping the second control's left, top and right padding.
     *
     * @param firstViewId the control whose bottom padding is used
     * @param secondViewId the control whose padding is adjusted
     */
    private void alignPadding(int firstViewId, int secondViewId) {

        View firstView = rootView.findViewById(firstViewId);
        if (firstView == null) {
            return;
        }
        View secondView = rootView.findViewById(secondViewId);
        if (secondView == null) {
            return;
        }

        int l = secondView.getPaddingLeft();
        int t = secondView.getPaddingTop();
        int r = secondView.getPaddingRight();
        // Only the bottom padding comes from the first control, while the other three sides keep
        // the second control's values.
        int b = firstView.getPaddingBottom();
        secondView.setPadding(l,t,r,b);
    }

    /**
     * Builds an HTML message from what is on the message panel. This will
     * result in a different format than what is used by the server, and
     * therefore would only be usable as an "external" viewing method for
     * the message.
     * @param context the context of the UI message activity
     */
    private String buildHtmlBody(Context context) {
        // 12 is only the initial capacity, and the builder grows as needed.
        StringBuilder sb = new StringBuilder(12);

        // Attempt to retrieve any local attachments
        SpannableStringBuilder attachmentString = getMessage().getAttachmentLinks();
        // The header is added only when a context is available. The callsign shows "---" when it
        // has not been set.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            appendHtml(sb, getString(R.string.message_body_header,
                            getString(R.string.app_name),
                            prefs.getString("callsign", "---"),
                            DateFormatUtils.formatDate(new Date(),
                                    DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE)),
                            true, true);
            // The header already ends with a break, so this adds a blank line after it.
            sb.append("<br/>");
        }
        appendHtml(sb, getString(R.string.message_body_to, getFieldText(R.id.msg_to)),
            true, true);
        appendHtml(sb, getString(R.string.message_body_cc, getFieldText(R.id.msg_cc)),
            true, true);
        appendHtml(sb, getString(R.string.message_body_subject, getFieldText(R.id.msg_subject)),
                true, false);
        if (attachmentString != null) {
            // The subject line has no trailing break, so the break goes before the attachments
            // line.
            sb.append("<br/>");
            appendHtml(sb, getString(R.string.message_body_attachments, attachmentString.toString()),
                    true, false);
        }
        appendHtml(sb, "<hr>", false, false);
        // pre-line keeps the line breaks of the escaped body, which HTML would otherwise collapse
        // into spaces.
        sb.append("<div style=\"white-space: pre-line;\">");
        appendHtml(sb, getFieldText(R.id.msg_body), true, false);
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Helper to retrieve current text of a TextView as a String.
     *
     * @param fieldId The id of the field to return the text of
     */
    private String getFieldText(int fieldId) {
        View v = rootView.findViewById(fieldId);
        // This returns null when the control is missing or not a text view. Callers store that
        // null as is.
        return (v instanceof TextView) ? ((TextView) v).getText().toString() : null;
    }

    /**
     * If this method is called, we show a dialog with the address template picker
     * and handle the selection of the address.
     */
    private void showAddressPicker(int toId, int ccId) {

        Context context = getContext();
        if (context == null) {
            return;
        }
        LiveDataUtils.observeOnce(MainActivity.getInstance().getContactRepository().getContacts(),
                e -> showAddressDialog(context, toId, ccId, (List<ContactRecord>) e));
    }

    /**
     * A utility method to determine if the current message row is "empty", that is, if
     * has no attachments, no subject, no body, etc.
     */
    private boolean isMessageEmpty() {

        // Determine if we are empty on purpose, that is, we have no attachments, no
        // To field, no CC field, no subject and no body content.
        boolean isEmpty = !getMessage().hasAttachments() &&
                ((getMessage().message.to == null) || getMessage().message.to.isEmpty()) &&
                ((getMessage().message.body == null) || getMessage().message.body.isEmpty()) &&
                ((getMessage().message.subject == null) || getMessage().message.subject.isEmpty()) &&
                ((getMessage().message.cc == null) || getMessage().message.cc.isEmpty());
        // This reads the model, not the controls, so fillMessage must run first for current text
        // to count. It needs a bound message.
        return isEmpty;
    }

    /**
     * Helper method for showAddressPicker to handle the selection of the entry after the
     * dialog is shown in showAddressDialog().
     */
    private void onAddressSelected(List<String> names, List<ContactRecord> addresses,
                                   int toId, int ccId,
                                   DialogInterface dialogInterface,
                                   int selectedItem) {
        // Access the entry the user selected
        if ((selectedItem < 0) || (selectedItem >= names.size())) {
            // Out-of-range indexes are ignored.
            return;
        }
        String selectedName = names.get(selectedItem);
        if ((selectedName == null) || (selectedName.isEmpty())) {
            return;
        }
        // Every record whose name matches is applied, so duplicate names append each of their
        // addresses. appendToField skips null or empty To and CC values.
        for (ContactRecord r : addresses) {
            if (r.name.equals(selectedName)) {
                appendToField(toId, r.callsigns);
                appendToField(ccId, r.addresses);
            }
        }
    }

    /**
     * Show a dialog with the address book.
     * @param context a Context to use for the lookups.
     */
    private void showAddressDialog(Context context, int toId, int ccId,
                                   List<ContactRecord> addresses) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Display a message if we have no address entries
        if ((addresses == null) || addresses.isEmpty()) {
            // An empty or missing list gives a warning instead of an empty dialog.
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                    getString(R.string.address_no_entries), true, false);
            return;
        }

        // Populate the list of names
        List<String> names = new ArrayList<>(addresses.size());
        for (ContactRecord r : addresses) {
            names.add(r.name);
        }
        // The names are sorted only for display. The choice is resolved by name rather than by
        // index into addresses, which is why onAddressSelected matches on the name.
        Collections.sort(names);

        builder.setItems(names.toArray(new CharSequence[0]),
                (dialogInterface, selectedItem) ->
                        onAddressSelected(names, addresses, toId, ccId, dialogInterface, selectedItem));

        // Set the aspect and present the dialog
        builder.setTitle(getString(R.string.address_select_title));
        builder.create().show();
    }

    /**
     * Helper method to handle the attachment result. This is called as a callback from
     * an attachment selection.
     */
    private void onAttachmentResult(ActivityResult result) {
        // User has selected an attachment, make it a part of the message
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        // Add the attachment to this message, if we have a message.
        if (getMessage() == null) {
            return;
        }
        // The message can be detached before the picker returns, hence the check above.
        getMessage().attachFromIntent(result.getData());
    }

    /**
     * Helper method to continue picking an attachment once the permission request returns.
     *
     * @param granted true if the permission was granted.
     */
    private void onPermissionResult(Boolean granted) {
        // User has granted permission, so present list of attachments
        if (granted && (getMessage() != null)) {
            getMessage().pickAttachment(this, attachmentLauncher);
        }
    }

    /**
     * Helper method for showSenderDialog() to handle the selection of the entry
     * after the dialog is shown.
     */
    private void onSenderSelected(List<String> options, DialogInterface dialog, int selectedItem) {

        // The dialog is dismissed first, so it closes even when the index is out of range.
        dialog.dismiss();

        // Map the selected index to a string.
        String s;
        if (selectedItem < options.size()) {
            s = options.get(selectedItem);
        } else {
            return;
        }

        // Update the sender of the message; the modified flag is not changed.
        if (s != null && !s.isEmpty()) {
            // A change of sender alone does not cause a save when leaving the screen.
            getMessage().message.from = s;
        }
    }

    /**
     * Shows a dialog to choose the sender of the message from the local callsign and
     * the enabled gateway entries.
     * @param context The context the fragment is being shown in.
     */
    private void showSenderDialog(Context context, List<ItemEntity> gateways) {

        // Selected base on shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.getInstance().getApplicationContext());

        // Initialize options (we could have no entries)
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The default selection 0 is the local callsign when one is present.
        List<String> senderOptions = new ArrayList<>(1);
        int selectedItem = 0;
        String senderCallsign = MainActivity.getLocalCallsign(prefs);
        String defaultCallsign = prefs.getString(
                "message_default_sender", "");

        // We always include the sender callsign
        if ((senderCallsign != null) && !senderCallsign.trim().isEmpty()) {
            senderOptions.add(senderCallsign);
        }

        // Add the Gateway items, if enabled
        if ((gateways != null) && !gateways.isEmpty()) {
            // Only enabled gateways become options. The one equal to the default-sender preference
            // is preselected. For example, callsign, A (enabled), B (disabled) and C (enabled,
            // default) give [callsign, A, C] with selection 2.
            for (ItemEntity gw : gateways) {
                if (gw.enabled) {
                    senderOptions.add(gw.address);
                    if (gw.address.compareTo(defaultCallsign) == 0) {
                        selectedItem = senderOptions.size() - 1;
                    }
                }
            }
        }

        // Prefer the current sender of the message, if it is one of the options.
        if ((getMessage().message.from != null)
                && !getMessage().message.from.trim().isEmpty()
                && senderOptions.contains(getMessage().message.from.trim())) {
            // The match uses the trimmed sender, so a sender stored with surrounding spaces still
            // selects its option.
            selectedItem = senderOptions.indexOf(getMessage().message.from.trim());
        }
        builder.setTitle(getString(R.string.ham_sender_select));
        builder.setSingleChoiceItems(senderOptions.toArray(new CharSequence[0]), selectedItem,
                (dialogInterface, i) ->
                        onSenderSelected(senderOptions, dialogInterface, i));
        builder.show();
    }

    /**
     * This method is called when we pick up a change to the attachments associated with the
     * message.
     */
    private void setAttachments(List<AttachmentEntry> values) {
        // The observed list is the full set, so it replaces the current attachments rather than
        // merging with them. A null list leaves no attachments.
        getMessage().setAttachments(new ArrayList<>());
        if (values != null) {
            getMessage().getAttachments().addAll(values);
        }

        // Update the UI to match the data model.
        refreshAttachmentViews();
    }

    /**
     * The "To" label has been long-clicked, respond by showing the address picker
     * for the "To" control
     */
    private boolean onToLongClick(View view) {
        showAddressPicker(R.id.msg_to, R.id.msg_to);
        return true;
    }

    /**
     * The "CC" label has been long-clicked, respond by showing the address picker
     * for the "CC" control
     */
    private boolean onCcLongClick(View view) {
        showAddressPicker(R.id.msg_cc, R.id.msg_cc);
        return true;
    }

    /**
     * Helper method to add a text change listener to the editable fields.
     */
    private void addTextWatchers() {

        // Any change in these fields marks the message as modified.
        addChangeListener(R.id.msg_to);
        addChangeListener(R.id.msg_cc);
        addChangeListener(R.id.msg_subject);
        addChangeListener(R.id.msg_body);
    }

    /**
     * Refresh the attachment section of the fragment and all attachment views. This method must
     * be called after attachments are changed (added/removed).
     */
    private void refreshAttachmentViews() {

        EditText attachmentView = rootView.findViewById(R.id.msg_attachments);
        if (!getMessage().hasAttachments()) {

            // Hide the attachments if we have no attachments
            rootView.findViewById(R.id.msg_attachments_border).setVisibility(View.GONE);
            if (null != attachmentView) {
                attachmentView.setVisibility(View.GONE);
                attachmentView.setClickable(false);
                // Clearing the text drops stale links from attachments that were removed.
                attachmentView.setText("");
            }
        } else {

            // Show the attachments border and if we have a view, show that, as well
            rootView.findViewById(R.id.msg_attachments_border).setVisibility(View.VISIBLE);
            if (null != attachmentView) {

                // Make the attachments view visible and fill it with the attachment links
                attachmentView.setVisibility(View.VISIBLE);
                attachmentView.setText(getMessage().getAttachmentLinks());
                // Without a link movement method, the attachment link spans would not react to
                // clicks.
                attachmentView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // Update the attachment menu item
        updateAttachmentMenu();
    }

    /**
     * Applies the add position to the message and the menu.
     * @param position either 0, 0x4000000 (open) or 0x8000000 (close)
     * @param writeSetting If true, we write the setting to SharedPreferences, otherwise
     *                     it is not updated. Prevents us from updating a shared preferences
     *                     settings unwillingly whenever loading a message.
     */
    private void applyAddPosition(long position, boolean writeSetting) {

        // Update the message position
        getMessage().message.setAddPosition(position);

        // Clear any flags
        MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.menu_new_add_default, false);
        MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.menu_new_add_open, false);
        MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.menu_new_add_close, false);

        // Set the current item, enable/disable add/reply options
        int addId = R.id.menu_new_add_default;
        // Only the two bits of the 0xc000000 mask count here, and any other bits in the position
        // are ignored. 0x4000000 is 67108864 (open), 0x8000000 is 134217728 (close), and both bits
        // together give 201326592, which checks "close" and disables all three add items.
        long addPos = position & 0xc000000L;
        if (addPos == 67108864L) {
            addId = R.id.menu_new_add_open;
        } else if (addPos == 134217728L) {
            addId = R.id.menu_new_add_close;
        } else if (addPos == 201326592L) {
            addId = R.id.menu_new_add_close;
            setMenuItemEnabled(getMenu(), R.id.menu_new_add_default, false);
            setMenuItemEnabled(getMenu(), R.id.menu_new_add_open, false);
            setMenuItemEnabled(getMenu(), R.id.menu_new_add_close, false);
        }
        // The allow-default item is enabled only when the masked position is exactly the open
        // value, so it is disabled for default, close and the combined value.
        if (addPos != 67108864L) {
            setMenuItemEnabled(getMenu(), R.id.menu_new_add_allow_default, false);
        } else {
            setMenuItemEnabled(getMenu(), R.id.menu_new_add_allow_default, true);
        }
        getMenu().findItem(addId).setChecked(true);

        // Write the setting to shared preferences if required.
        if (!writeSetting) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            // The full position is stored, not only the masked bits.
            settings.edit().putLong("message_add_position_at", position).apply();
        }

        // For the open position, insert the default as well
        if (addPos == 67108864L) {
            getMessage().message.applyGpsPosition(context);
        }
    }

    /**
     * This method is called by the menu handler for the various message priorities
     * @param priority The priority constant we applied
     */
    private void applyPriority(long priority) {

        // First, update the priority in the message.
        getMessage().message.setPriorityBits(priority);

        // Clear any flags, set the appropriate item
        MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.menu_new_to_normal, false);
        MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.menu_new_to_emergency, false);
        MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.menu_new_to_action, false);
        MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.menu_new_to_immediate, false);

        // Set the current item
        int priorityId = R.id.menu_new_to_normal;
        // Any priority other than 16, 32 or 48 shows the normal item checked.
        if (priority == 16L) {
            priorityId = R.id.menu_new_to_emergency;
        } else if (priority == 32L) {
            priorityId = R.id.menu_new_to_action;
        } else if (priority == 48L) {
            priorityId = R.id.menu_new_to_immediate;
        }
        getMenu().findItem(priorityId).setChecked(true);
    }

    /**
     * Retrieves the text from the EditText identified by editTextId and returns a
     * list of validated (and normalized) addresses separated by semicolons. If an
     * entry is invalid, we  place the cursor so that the invalid section is
     * selected and we also display a message on the user's screen.
     * @param editTextId the id of the EditText to retrieve
     * @param allowEmpty when true, we return an empty string instead a some error
     *                   for an empty string.
     * @param notifyUser when true, we show a warning to the user for invalid list
     *                   of addresses.
     * @return a validated and normalized list of addresses or NULL if the list was invalid
     */
    private String readAddressField(int editTextId, boolean allowEmpty, boolean notifyUser) {
        // We can return "", but we cannot return NULL for a "valid" address
        View v = rootView.findViewById(editTextId);
        // Null means invalid. An empty string is a valid result when allowEmpty is set.
        if (!(v instanceof EditText)) {
            return null;
        }
        EditText t = (EditText) v;

        // Clean-up the string and validate, it could be a separated list
        String rawValue = t.getText().toString();
        // Only a truly empty string takes this path. Whitespace-only text is passed on to the
        // parser.
        if (rawValue.isEmpty()) {
            if (allowEmpty) {
                return rawValue;
            } else {
                if (notifyUser) {
                    t.requestFocus();
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                            getString(R.string.message_no_address), true, false);
                }
                return null;
            }
        }
        MessageState err = CoordinateUtils.parseAddressList(rawValue);
        if (!err.isEnabled()) {
            if (notifyUser) {
                // Try to focus on the field, if possible
                if ((err.getCount() != null) && (err.getCount() != -1)
                        && (err.getName() != null)) {
                    // The error count is used as the search start and the error name as the
                    // offending text. For example, with "a;bad;c", name "bad" and count 2, the
                    // result is 2 and the selection is 2 to 5. If the text is not found, the focus
                    // is left alone.
                    int startPos = rawValue.indexOf(err.getName(), err.getCount());
                    if (startPos != -1) {
                        t.requestFocus();
                        t.setSelection(startPos, startPos + err.getName().length());
                    }
                }
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                        getString(R.string.message_invalid_address), true, false);
            }
            return null;
        }
        // The normalized items are joined back into one list for storage.
        return CoordinateUtils.joinExcluding(err.getItems(), null);
    }

    /**
     * Updates the visibility of the menu items to the state of the message. A user note
     * shows only its own items, any other message shows all other items.
     */
    private void updateMenuItems() {
        // The menu can be null before the toolbar is set up.
        if (getMenu() == null) {
            return;
        }

        boolean isUserNote = getMessage().message.isUserNote();
        boolean itemsVisible = !isUserNote;

        // Every item is first set to the non-note state. The user-note, known-sender and lock
        // rules below must come after this loop, or it would undo them.
        int numItems = getMenu().size();
        for (int i = 0; i < numItems; i++) {
            MenuItem item = getMenu().getItem(i);
            if (item.isVisible() != itemsVisible) {
                item.setVisible(itemsVisible);
            }
        }

        // Apply to the user note items
        MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_user_note_forget, isUserNote);
        MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_user_note_archive, isUserNote);

        if (!getMessage().message.isUserNote() && getMessage().message.isKnownSender()) {
            MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_known_sender, false);
            MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_known_sender_forget, true);
        } else if (!getMessage().message.isUserNote() &&
                ((getMessage().message.getStatus() == 3L) ||
                        (getMessage().message.getStatus() == 0L))) {
            MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_known_sender, true);
            MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_known_sender_forget, false);
        } else {
            MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_known_sender, false);
            MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_known_sender_forget, false);
        }

        // No attachments can be added once the content is locked
        if (getMessage().message.isContentLocked()) {
            MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_add_attachment, false);
        }

        // This runs last so the show-attachments item follows the attachments, not the blanket
        // visibility set by the loop.
        updateAttachmentMenu();
    }

    /**
     * Collects the fields of the screen into the message.
     *
     * @param verifyAddresses true of we need to check the address field(s), in addition to
     *                        assignment.
     *
     * @return true if everything checked out or we didn't have a request, false if we failed.
     */
    private boolean fillMessage(Message msg, boolean verifyAddresses,
                                boolean notifyUser) {

        boolean success = true;

        // When verifying, the CC field is read only if the To field validated. To may not be
        // empty, but CC may. On failure the message keeps its previous To and CC values.
        if (verifyAddresses) {
            String addressString = readAddressField(R.id.msg_to, false, notifyUser);
            if (addressString != null) {
                msg.to = addressString;
                addressString = readAddressField(R.id.msg_cc, true, notifyUser);
                if (addressString != null) {
                    msg.cc = addressString;
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        } else {
            // Without verification the raw text is copied as typed, and it is null if the control
            // is missing.
            msg.to = getFieldText(R.id.msg_to);
            msg.cc = getFieldText(R.id.msg_cc);
        }

        // If we don't have a sender attached, let's go ahead and store something proper.
        if ((msg.from == null) || msg.from.trim().isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    MainActivity.getInstance().getApplicationContext());
            String overrideSender = prefs.getString("message_default_sender", "");
            msg.from = (!overrideSender.isEmpty())
                    ? overrideSender : MainActivity.getLocalCallsign(prefs);
        }

        // Collect the subject and message body
        getMessage().message.subject = getFieldText(R.id.msg_subject);
        getMessage().message.body = getFieldText(R.id.msg_body);

        // Before we write this to the database, store the message size
        getMessage().message.length = getMessage().computeSize();

        return success;
    }

    /**
     * Toggle the visible state of the show attachments menu item.
     */
    private void updateAttachmentMenu() {
        // Hide the attachments if we have no attachments
        boolean showAttachments = getMessage().hasAttachments();
        MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.menu_new_show_attachments, showAttachments);
    }

    /**
     * Adds a change listener to a particular field, which marks the message as modified.
     *
     * @param fieldId The id of the control the listener should be added to
     */
    private void addChangeListener(int fieldId) {
        EditText textView = rootView.findViewById(fieldId);
        if (textView == null) {
            return;
        }
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Don't care
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                modified = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Don't care
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_message_new, container, false);

        // Initialize the toolbar
        setupToolbar(this, rootView, R.id.toolbar_message, R.menu.messages_new);

        // Now that we have the UI itself, align the the EditText controls
        alignPadding(R.id.msg_to, R.id.msg_to_group);
        alignPadding(R.id.msg_cc, R.id.msg_cc_group);
        alignPadding(R.id.msg_subject, R.id.msg_subject_group);
        alignPadding(R.id.msg_attachments, R.id.msg_attachments_border);

        // Grab the menu items and set the state
        updateMenuItems();

        // Set the priority and position
        applyPriority(getMessage().message.getPriority());
        // False keeps the loading of a message from overwriting the stored preference.
        applyAddPosition(getMessage().message.getDeliveryMode(), false);
        return rootView;
    }

    @Override
    public void onDestroy() {

        // Discard the message if it is an empty draft and no attachment request is pending.
        if ((getMessage() != null) && isMessageEmpty() && !attachmentPending &&
                (getMessage().message.getStatus() == 2L)) {
            MainActivity.getInstance().getMessageRepository().deleteWithAttachmentsAsync(getMessage());
        }

        super.onDestroy();
    }

    /**
     * Save the model to a bundle. This is matched with a retrieval from the bundle in
     * onCreate().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current "modified" state and the message
        if (getMessage() != null) {
            outState.putBoolean("modified", modified);
            outState.putParcelable("message", getMessage());
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Start observing the attachments once the message has a row id.
        if (0 != getMessage().message.sequenceNumber) {
            MainActivity.getInstance().getAttachmentManager().observeById(getMessage().message.sequenceNumber)
                    .observe(getViewLifecycleOwner(), list -> setAttachments((List<AttachmentEntry>) list));
        }
    }

    @Override
    public void onStop() {

        // If we were modified, save the message.
        if ((getMessage() != null) && modified) {

            // Anything not in folder 1 or 2 is put back into folder 2.
            if ((getMessage().message.getStatus() != 1L)
                    && (getMessage().message.getStatus() != 2L)) {
                getMessage().message.setStatus(2L);
            }

            // An outgoing message whose addresses don't validate goes back to folder 2.
            if (getMessage().message.isOutbound()) {
                // Only outgoing messages copy the controls into the model here. Users are not
                // notified, because the screen is being left. An address failure still saves, but
                // into folder 2.
                if (!fillMessage(getMessage().message, true, false)) {
                    getMessage().message.setStatus(2L);
                }
            }

            // The save happens whether or not the addresses validated.
            MainActivity.getInstance().getMessageRepository().saveMessage(getMessage());

            // Since we save it, clear the modification flag
            modified = false;

            // Display an appropriate message
            if (getMessage().message.getStatus() == 2L) {
                String statusMsg = null;
                if ((getMessage().message.messageId != null) && !getMessage().message.messageId.isEmpty()) {
                    statusMsg = getString(R.string.message_archived_user_note_error, getMessage().message.messageId);
                } else {
                    statusMsg = getString(R.string.message_archived_user_note);
                }
                if (!isMessageEmpty()) {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, statusMsg, true, true);
                }
            } else if (!getMessage().message.isUserNote() && !getMessage().message.isKnownSender()) {
                String statusMsg = getString(R.string.message_archived, getMessage().message.messageId);
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, statusMsg, true, true);
            }
        }

        super.onStop();
    }

    /**
     * Transfers the current message to the controls and sets up the listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Fill the controls with data from the current message, however
        // if no message is available, just leave the controls empty.
        if (getMessage() != null) {

            MenuFragmentBase.setTextViewText(rootView, R.id.msg_to, getMessage().message.to);
            MenuFragmentBase.setTextViewText(rootView, R.id.msg_cc, getMessage().message.cc);
            MenuFragmentBase.setTextViewText(rootView, R.id.msg_subject, getMessage().message.subject);
            MenuFragmentBase.setTextViewText(rootView, R.id.msg_body, getMessage().message.body);

            // Refresh the attachments display
            refreshAttachmentViews();

            // Disable the controls that can no longer be changed
            if (getMessage().message.isRecipientLocked()) {
                TextView toField = rootView.findViewById(R.id.msg_to);
                if (toField != null) {
                    toField.setEnabled(false);
                }
            }
            if (getMessage().message.isContentLocked()) {
                TextView bodyField = rootView.findViewById(R.id.msg_body);
                TextView subjectField = rootView.findViewById(R.id.msg_subject);
                if (bodyField != null) {
                    bodyField.setEnabled(false);
                }
                if (subjectField != null) {
                    subjectField.setEnabled(false);
                }
            }

            // Hide the "high priority" item if it cannot be changed, else show its state
            MenuItem highPriorityItem = getMenu().findItem(R.id.menu_new_high_priority);
            if (highPriorityItem != null) {
                if (getMessage().message.isPriorityLocked()) {
                    highPriorityItem.setVisible(false);
                } else {
                    highPriorityItem.setChecked(getMessage().message.isHighPriority());
                    updateIconState(highPriorityItem);
                }
            }

            // Filling the controls does not count as a modification.
            modified = false;

            // Set-up long-click listeners for the To and CC groups
            View v = view.findViewById(R.id.msg_to_group);
            if (v != null) {
                v.setOnLongClickListener(v2 -> onToLongClick(v2));
            }
            v = view.findViewById(R.id.msg_cc_group);
            if (v != null) {
                v.setOnLongClickListener(v2 -> onCcLongClick(v2));
            }
        }

        // Set-up listeners for the attachment view
        EditText attachmentView = view.findViewById(R.id.msg_attachments);
        if (attachmentView != null) {
            attachmentView.setOnLongClickListener(this);
            attachmentView.setOnKeyListener(this);
        }

        // The text change listeners are added in the next processing loop, after the
        // text set above has been applied.
        Handler h = new Handler();
        // Posting defers the watchers to the next pass of the main loop. By then the text set from
        // the message above has been applied, so filling the controls never sets the modified
        // flag.
        h.post(() -> addTextWatchers());
    }

    /**
     * We implement the key listener for deleting an attachment from the attachments
     * text edit control.
     */
    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {

        switch (view.getId()) {
            case R.id.msg_attachments: {
                EditText attachmentView = (EditText) view;
                switch (i) {
                    case KeyEvent.KEYCODE_DEL: {
                        // Get the spans at the selection.
                        int startSelection = attachmentView.getSelectionStart();
                        int endSelection = attachmentView.getSelectionEnd();

                        // With no selection, start and end are equal, so this returns only the
                        // spans that touch the cursor position.
                        Object[] spans = attachmentView.getText().getSpans(startSelection, endSelection, Object.class);
                        if ((spans.length > 0) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {

                            // Remove each attachment in the selection.
                            for (Object span : spans) {
                                if (span instanceof AttachmentSpan) {
                                    AttachmentSpan attachmentSpan = (AttachmentSpan) span;
                                    // Each attachment span in the selection is handed to
                                    // recordTransfer by its index, and each one marks the message
                                    // as modified so it is saved on leaving.
                                    getMessage().recordTransfer(attachmentSpan.getAttachmentId());
                                    modified = true;
                                }
                            }

                            // Force the edit view to reflect the current attachments.
                            refreshAttachmentViews();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every key on the attachments control is consumed, not only delete. Typing
                // therefore cannot change the attachment links as plain text.
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * We implement the long click listener for the "attachments" controls to be able to easily
     * open an attachment directly.
     * @param view the view we are handling the click for
     * @return true if we picked up the event and it was recognized, false otherwise.
     */
    @Override
    public boolean onLongClick(View view) {

        switch (view.getId()) {
            case R.id.msg_attachments: {
                EditText attachments = (EditText) view;

                // Get the spans at the selection.
                int startSelection = attachments.getSelectionStart();
                int endSelection = attachments.getSelectionEnd();

                Object[] spans = attachments.getText().getSpans(startSelection, endSelection,
                        Object.class);
                if (spans.length > 0) {

                    // Open the first attachment in the selection.
                    for (Object span : spans) {
                        if (span instanceof AttachmentSpan) {
                            AttachmentSpan attachmentSpan = (AttachmentSpan) span;
                            AttachmentEntry entry =
                                    AttachmentEntry.create(attachmentSpan.getFileName(), attachmentSpan.getName());
                            entry.openAttachment();
                            // Only the first attachment span in the selection is opened.
                            break;
                        }
                    }
                    // True is returned whenever any span was found, even if none of them was an
                    // attachment.
                    return true;
                }
                return false;
           }
            default: {
                return false;
            }
        }
    }

    /**
     * Handles the toolbar menu items of the message.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.menu_new_archive) {

            // Only a message whose addresses validate is moved to folder 1.
            if (fillMessage(getMessage().message, true, true)) {

                getMessage().message.setStatus(1L);

                // Fill in defaults for an empty subject and/or body
                if (getMessage().message.body.trim().isEmpty()) {
                    getMessage().message.body = getString(R.string.message_default_body);
                }
                if (getMessage().message.subject.trim().isEmpty()) {
                    getMessage().message.subject = getString(R.string.message_default_subject);
                }

                MainActivity.getInstance().getMessageRepository().saveMessage(getMessage());
                String statusMsg = getString(R.string.message_archived, getMessage().message.messageId);
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, statusMsg, true, true);

                // We can now detach the message from this fragment and exit.
                setMessage(null);
                modified = false;
                MainActivity.getInstance().onBackPressed();
            }
            return true;

        } else if (id == R.id.menu_new_high_priority) {
            // The new state is applied to the item, its icon and the message, in that order.
            menuItem.setChecked(!menuItem.isChecked());
            updateIconState(menuItem);
            getMessage().message.setHighPriority(menuItem.isChecked());
            return true;

        } else if (id == R.id.menu_new_save_draft) {

            // No address verification is done, so a draft with invalid addresses can still be
            // saved.
            fillMessage(getMessage().message, false, false);

            // A folder 1 message goes back to folder 2, unless it is a user note or a known
            // sender.
            if (!getMessage().message.isUserNote() && !getMessage().message.isKnownSender() &&
                    (getMessage().message.getStatus() == 1L)) {
                getMessage().message.setStatus(2L);
            }

            MainActivity.getInstance().getMessageRepository().saveMessage(getMessage());
            modified = false;

            String statusMsg = null;
            if ((getMessage().message.messageId != null) && !getMessage().message.messageId.isEmpty()) {
                statusMsg = getString(R.string.message_archived_user_note_error, getMessage().message.messageId);
            } else {
                statusMsg = getString(R.string.message_archived_user_note);
            }
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, statusMsg, true, true);

            modified = false;
            MainActivity.getInstance().onBackPressed();
            return true;

        } else if ((id == R.id.menu_new_user_note_save) || (id == R.id.menu_new_user_note_forget)) {

            // A user note is discarded.
            if (getMessage().message.isUserNote()) {
                MainActivity.getInstance().getMessageRepository().deleteWithAttachmentsAsync(getMessage());
            } else {

                fillMessage(getMessage().message, false, false);

                // An empty message is discarded, any other message becomes a user note.
                if (isMessageEmpty()) {
                    MainActivity.getInstance().getMessageRepository().deleteWithAttachmentsAsync(getMessage());
                } else {
                    getMessage().message.setUserNote(true);
                    MainActivity.getInstance().getMessageRepository().deleteAttachmentsAsync(getMessage(),null);
                }
            }

            modified = false;
            MainActivity.getInstance().onBackPressed();

            return true;
        } else if (id == R.id.menu_new_add_attachment) {

            // Set the pending flag so that leaving to pick an attachment doesn't discard the
            // draft message.
            modified = true;
            attachmentPending = true;
            if (CoordinateUtils.hasReadStoragePermission(getContext())) {
                getMessage().pickAttachment(this, attachmentLauncher);
            } else {
                permissionLauncher.launch("android.permission.READ_EXTERNAL_STORAGE");
            }
            return true;

        } else if (id == R.id.menu_new_show_attachments) {
            // Work with the attachments in our draft
            MainActivity.getInstance().pushFragment(new AttachmentsFragment(getMessage()), null);
            return true;

        }  else if (id == R.id.menu_new_tags) {

            // Work with the tags; open the tags fragment
            MainActivity.getInstance().pushFragment(new TagsFragment(getMessage().message.sequenceNumber), null);
            return true;

            // Turn a user note back into a regular message
        } else if (id == R.id.menu_new_user_note_archive) {
            if (getMessage().message.isUserNote()) {
                getMessage().message.setUserNote(false);
                MainActivity.getInstance().getMessageRepository().deleteAttachmentsAsync(getMessage(),null);
                updateMenuItems();
            }
            return true;

            // Handle "send as"
        } else if (id == R.id.menu_new_sender) {

            Context context = getContext();
            if (context != null) {
                LiveDataUtils.observeOnceWithOwner(MainActivity.getInstance().getTacticalRepository()
                        .getItems(), getViewLifecycleOwner(), e -> showSenderDialog(context, (List<ItemEntity>) e));
            }
            return true;

        } else if (id == R.id.menu_new_address) {

            showAddressPicker(R.id.msg_to, R.id.msg_cc);
            return true;

        } else if (id == R.id.menu_new_known_sender) {

            getMessage().message.setKnownSender(true);
            MainActivity.getInstance().getMessageRepository().deleteAttachmentsAsync(getMessage(),null);

            modified = false;
            // A new draft replaces the bound message before leaving, and the flag is cleared so it
            // is not saved on the way out.
            setMessage(MessageWithAttachments.createAndSendDraft(MainActivity.getInstance()));
            MainActivity.getInstance().onBackPressed();
            return true;

        } else if (id == R.id.menu_new_known_sender_forget) {

            getMessage().message.setKnownSender(false);
            MainActivity.getInstance().getMessageRepository().deleteAttachmentsAsync(getMessage(),null);
            return true;

        } else if (id == R.id.menu_new_attachments) {

            openAttachments();
            return true;

            // Now handle the message priority change
        } else if (id == R.id.menu_new_to_normal) {
            applyPriority(0L);
            return true;

        } else if (id == R.id.menu_new_to_emergency) {
            applyPriority(16L);
            return true;

        } else if (id == R.id.menu_new_to_action) {
            applyPriority(32L);
            return true;

        } else if (id == R.id.menu_new_to_immediate) {
            applyPriority(48L);
            return true;

        } else if (id == R.id.menu_new_to_details) {
            // The controls are copied in first so the details show what is on screen.
            fillMessage(getMessage().message, false, false);
            getMessage().showDetails(MainActivity.getInstance());
            return true;

        } else if (id == R.id.menu_new_to_print) {
            Context context = getContext();
            if (context != null) {
                WebViewPrinter wvp = new WebViewPrinter();
                String documentName = getString(R.string.message_hard_copy_file,
                        getString(R.string.app_name), getMessage().message.messageId);
                wvp.print(context, buildHtmlBody(context), documentName);
            }
            return false;

        } else if (id == R.id.menu_new_add_default) {
            applyAddPosition(0L, true);
            return true;

        } else if (id == R.id.menu_new_add_open) {
            applyAddPosition(67108864L, true);
            return true;

        } else if (id == R.id.menu_new_add_close) {
            applyAddPosition(134217728L, true);
            return true;

        } else if (id == R.id.menu_new_add_allow_default) {
            getMessage().message.applyGpsPosition(getContext());
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {

            // Restore the current modification state and the message
            modified = savedInstanceState.getBoolean("modified");
            // This restores what onSaveInstanceState stored under the same keys.
            setMessage(savedInstanceState.getParcelable("message"));
        }

        // The launchers must be registered before the fragment is started.
        attachmentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> onAttachmentResult(result));
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> onPermissionResult(granted));
    }

    /**
     * Creates the fragment bound to the given message.
     */
    MessageNewFragment(MessageWithAttachments message) {
        super();

        // This is the same icon registration as the default constructor, so the item behaves alike
        // however the fragment was created.
        putIconState(R.id.menu_new_high_priority, R.drawable.ic_priority_off,
                R.drawable.ic_priority_on, true);

        // Bind the message to the fragment
        setMessage(message);
    }
}
