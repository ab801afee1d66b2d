package com.prisavia.woad;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A Fragment to add or edit a single contact.
 */
public class ContactFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener {
    /*
    Class variables
     */
    // Just a single ContactRecord instance, since this Fragment works on only a single entry at a
    // time. A null entry means we have not yet set up the Fragment or the fields are blank
    private ContactRecord contact = null;
    // A reference to the root view of the Fragment
    private View rootView = null;

    /**
     * Splits on semicolons, commas and spaces, one character at a time. Runs such as ", " yield
     * empty pieces, which parseRecipients skips.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[;, ]");

    /**
     * Starts with no record. onCreate may still rebuild one from the saved bundle.
     */
    public ContactFragment() {
        this.contact = null;
        this.rootView = null;
    }

    /**
     * Copy the bottom padding of an entry field onto its label view.
     *
     * @param contentRid Resource id for the entry field.
     * @param labelRid Resource id for the label view.
     */
    private void alignPadding(final int contentRid, final int labelRid) {
        // Does nothing if either view is missing from the layout.
        final View content = rootView.findViewById(contentRid);
        if (content != null) {
            final View label = rootView.findViewById(labelRid);
            if (label != null) {
                label.setPadding(label.getPaddingLeft(), label.getPaddingTop(),
                        label.getPaddingRight(), content.getPaddingBottom());
            }
        }
    }

    /**
     * Update all the entry fields from the ContactRecord or clear them
     * if there is none.
     */
    private void populateFields(final Bundle savedInstanceState) {
        // Runs from onViewCreated, after onCreateView has put back the text saved under the ui_
        // keys. A record's non-null values therefore replace that text.
        if (contact != null) {
            setTextIfPresent(R.id.edit_to, contact.callsigns);
            setTextIfPresent(R.id.edit_cc, contact.addresses);
            setTextIfPresent(R.id.edit_name, contact.name);
            setTextIfPresent(R.id.edit_notes, contact.notes);
            return;
        }
        setTextIfPresent(R.id.edit_to, "");
        setTextIfPresent(R.id.edit_cc, "");
        setTextIfPresent(R.id.edit_name, "");
        setTextIfPresent(R.id.edit_notes, "");
    }

    /**
     * Read the current text for a view, when it is an EditText.
     *
     * @param viewId Resource identifier for the view.
     * @return The text entered into the view, or an empty String when not an EditText.
     */
    private String readTextField(final int viewId) {
        final View view = rootView.findViewById(viewId);
        if (view instanceof EditText) {
            // The value is trimmed. A view that is not an EditText reads as "".
            return ((EditText) view).getText().toString().trim();
        }
        return "";
    }

    /**
     * Assign text to a Views contents only if we have a valid String to set.
     *
     * @param viewId Resource identifier for the view.
     * @param text   A valid String or null.
     */
    private void setTextIfPresent(final int viewId, @Nullable final String text) {
        // A null value leaves the view unchanged, so a null record field never blanks what is
        // shown.
        if (text != null) {
            final View view = rootView.findViewById(viewId);
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
        }
    }

    /**
     * Attempt to validate the content of the entry fields and if all is good,
     * copy the entered values into the ContactRecord. The notes are always copied.
     *
     * @return True if the fields were validated, false if there was an error.
     */
    private boolean validateAndStore() {
        // Creates the record before validateName runs, because validateName reads contact.name.
        // Checks run in the order name, To, Cc and stop at the first failure. Fields that passed
        // before the failure are already written into the record.
        if (contact == null) contact = new ContactRecord();
        boolean valid = false;
        final String name = validateName();
        if (name != null) {
            contact.name = name;
            final String to = parseRecipients(R.id.edit_to, false);
            if (to != null) {
                contact.callsigns = to;
                final String cc = parseRecipients(R.id.edit_cc, true);
                if (cc != null) {
                    contact.addresses = cc;
                    valid = true;
                }
            }
        }
        // Notes are stored untrimmed and without validation, even when the method returns false.
        final View notes = rootView.findViewById(R.id.edit_notes);
        if (notes instanceof TextView) {
            contact.notes = ((TextView) notes).getText().toString();
        }
        return valid;
    }

    /**
     * Determine if all the recipients are valid based on email address rules
     * or ham callsign rules. Combinations of the two are allowed.
     *
     * @param viewId The resource ID for the field.
     * @param isCc   Set this to true if we are validating the Cc field.
     * @return The validated field contents, or null if there is an error.
     */
    private String parseRecipients(final int viewId, final boolean isCc) {
        final View view = rootView.findViewById(viewId);
        if (!(view instanceof EditText)) return null;
        final EditText editText = (EditText) view;
        // The whole field is lowercased before splitting. Searches for an entry's position
        // therefore look in the lowercased text.
        String entry = editText.getText().toString().toLowerCase(Locale.ENGLISH).trim();
        if (!entry.isEmpty()) {
            final String[] entries = SEPARATOR_PATTERN.split(entry.trim());
            final List<String> results = new ArrayList<>(entries.length);
            if (entries.length > 0) {
                // Where the search for the next entry's position starts. -1 turns off selecting
                // the bad entry.
                int offset = 0;
                for(String rawEntry : entries) {
                    rawEntry = rawEntry.trim();
                    if (rawEntry.isEmpty()) continue;
                    // Email addresses are kept lower case. Callsigns, tactical names and
                    // alphanumeric names are kept upper case.
                    if (Patterns.EMAIL_ADDRESS.matcher(rawEntry).matches()) {
                        rawEntry = rawEntry.toLowerCase(Locale.ENGLISH);
                        results.add(rawEntry);
                        offset = (offset != -1) ? entry.indexOf(rawEntry, offset) + rawEntry.length() : -1;
                    } else if ((CoordinateUtils.isValidCallsign(rawEntry.toUpperCase(Locale.ENGLISH),true)) ||
                                    (CoordinateUtils.isValidTacticalName(rawEntry.toUpperCase(Locale.ENGLISH))) ||
                                    (CoordinateUtils.isValidAlphanumeric(rawEntry.toUpperCase(Locale.ENGLISH)))) {
                        rawEntry = rawEntry.toUpperCase(Locale.ENGLISH);
                        results.add(rawEntry);
                        offset = (offset != -1) ? entry.indexOf(rawEntry, offset) + rawEntry.length() : -1;
                    } else {
                        // Select the offending entry so the user can correct it
                        if (offset != -1) {
                            final int start = entry.indexOf(rawEntry, offset);
                            if (start != -1) {
                                editText.requestFocus();
                                editText.setSelection(start, start + rawEntry.length());
                            }
                        }
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.invalid_recipient), true, false);
                        // A null entry marks the failure, so the joined result is not returned and
                        // null reaches the caller.
                        entry = null;
                        break;
                    }
                }
                // Only the accepted entries are rejoined, so the stored value takes its separators
                // from joinExcluding, not from what the user typed.
                if (entry != null)
                    return CoordinateUtils.joinExcluding(results,null);
            }
        } else {
            // An empty To field is an error. An empty Cc field is allowed and returns "".
            if (!isCc) {
                editText.requestFocus();
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.recipients_required), true, false);
                entry = null;
            }
        }
        return entry;
    }

    /**
     * Make sure we have a name and if so, then check to see if it is
     * already in use by someone else.
     *
     * @return The validated name field, or null if it is invalid.
     */
    private String validateName() {
        final View view = rootView.findViewById(R.id.edit_name);
        if (view instanceof EditText) {
            final EditText editText = ((EditText) view);
            final String name = editText.getText().toString().trim();
            if (!name.isEmpty()) {
                // Keeping the record's current name skips the duplicate check, so editing a
                // contact without renaming it still passes.
                if (name.equals(contact.name) || !MainActivity.getInstance().getContactRepository().nameExists(name)) {
                    return name;
                } else {
                    // There is another Contact in the repository using this name
                    editText.requestFocus();
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.template_already_exists), true, false);
                }
            } else {
                // There is no content in the name field
                editText.requestFocus();
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.name_required), true, false);
            }
        }
        return null;
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // rootView must be set before the calls below, because every helper finds views through
        // it.
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        setupToolbar(this, rootView, R.id.contact_toolbar, R.menu.contact_menu);
        // Setup padding alignment for all the list entry fields
        alignPadding(R.id.edit_to, R.id.text_title_to);
        alignPadding(R.id.edit_cc, R.id.text_title_cc);
        alignPadding(R.id.edit_name, R.id.text_title_name);
        alignPadding(R.id.edit_notes, R.id.text_title_notes);
        // Restore the entered field contents
        if (savedInstanceState != null) {
            // Reads back the ui_ keys written by onSaveInstanceState.
            setTextIfPresent(R.id.edit_to, savedInstanceState.getString("ui_to"));
            setTextIfPresent(R.id.edit_cc, savedInstanceState.getString("ui_cc"));
            setTextIfPresent(R.id.edit_name, savedInstanceState.getString("ui_name"));
            setTextIfPresent(R.id.edit_notes, savedInstanceState.getString("ui_notes"));
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Marshall the contact into the bundle
        if (contact != null) {
            // The "set" flag tells onCreate whether to rebuild a record. The record's priority is
            // stored under "id".
            savedInstanceState.putBoolean("set", true);
            savedInstanceState.putInt("id", contact.priority);
            savedInstanceState.putString("contact_name", contact.name);
            savedInstanceState.putString("contact_to", contact.callsigns);
            savedInstanceState.putString("contact_cc", contact.addresses);
            savedInstanceState.putString("contact_notes", contact.notes);
        } else {
            savedInstanceState.putBoolean("set", false);
            savedInstanceState.putInt("id", 0);
            savedInstanceState.putString("contact_name", "");
            savedInstanceState.putString("contact_to", "");
            savedInstanceState.putString("contact_cc", "");
            savedInstanceState.putString("contact_notes", "");
        }
        // Record the content of the entry fields
        savedInstanceState.putString("ui_name", readTextField(R.id.edit_name));
        savedInstanceState.putString("ui_to", readTextField(R.id.edit_to));
        savedInstanceState.putString("ui_cc", readTextField(R.id.edit_cc));
        savedInstanceState.putString("ui_notes", readTextField(R.id.edit_notes));
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateFields(savedInstanceState);
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_item_validate) {
            if (validateAndStore()) {
                // The record is saved only after all fields pass validation. The user is then
                // taken off this screen.
                MainActivity.getInstance().getContactRepository().save(contact);
                MainActivity.showMessage(
                        SeverityLevel.SEVERITY_LEVEL_INFO, getString(R.string.saveSuccess, contact.name),
                        true, true);
                MainActivity.hideKeyboard();
                MainActivity.getInstance().getSupportFragmentManager().popBackStack();
            }
            return true;
        }
        if (itemId == R.id.menu_item_clear) {
            // The record is not reset. With a record present, the fields are refilled from it;
            // otherwise they are blanked.
            populateFields(null);
            return true;
        }
        if (itemId == R.id.menu_item_cancel) {
            if (contact != null) MainActivity.getInstance().getContactRepository().delete(contact);
            MainActivity.hideKeyboard();
            MainActivity.getInstance().getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If we are provided a contact in the savedInstanceState bundle, then restore it
        if (savedInstanceState != null && savedInstanceState.getBoolean("set")) {
            contact = new ContactRecord();
            contact.priority = savedInstanceState.getInt("id");
            contact.name = savedInstanceState.getString("contact_name");
            contact.callsigns = savedInstanceState.getString("contact_to");
            contact.addresses = savedInstanceState.getString("contact_cc");
            contact.notes = savedInstanceState.getString("contact_notes");
        }
    }

    // Create the Fragment for an existing contact, or pass null to add a new one.
    ContactFragment(@Nullable final ContactRecord contact) {
        // Keeps the caller's instance itself. validateAndStore then changes that same object.
        this.contact = contact;
        this.rootView = null;
    }
}
