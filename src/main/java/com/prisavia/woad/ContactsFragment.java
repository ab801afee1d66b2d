package com.prisavia.woad;

import app.settings.MessageTemplatePreferences;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Display a list of Contacts, and manage them including export and import.
 */
public class ContactsFragment extends TitleRowDragFragment
    implements Toolbar.OnMenuItemClickListener {
    // The adapter to handle the details of the lists of data
    private ContactsAdapter contactsAdapter = null;
    /**
     * Assigned in onCreateView. The sort callbacks below use it without a null check, so they
     * expect the view to have been created.
     */
    private ContactListState listState = null;

    /**
     * Both launchers are registered as field initializers because AndroidX requires
     * registerForActivityResult to be called before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> openDocumentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled pick, or a result with no data, imports nothing.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    final Intent resultData = result.getData();
                    importFromIntent(resultData);
                }
            });

    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult(isGranted));

    /**
     * A selected id of -1 means no row is selected. Rows are matched on their priority field.
     * Returns null when there is no selection, when the list has no value yet, or when nothing
     * matches.
     */
    private static ContactRecord findSelectedContact() {
        ContactRecord result = null;
        int selectedId = MainActivity.getInstance().getContactListState().getSelectedContactId();
        if (selectedId != -1) {
            List<ContactRecord> contacts = MainActivity.getInstance().getContactRepository().getContacts().getValue();
            if (contacts != null) {
                for(ContactRecord contact : contacts) {
                    if (contact.priority == selectedId) {
                        result = contact;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private void onPermissionResult(Boolean isGranted) {
        // A denied permission ends the import quietly.
        if (isGranted) launchFilePicker();
    }

    private void refreshList() {
        contactsAdapter.loadContacts();
    }

    private void refreshRecycler() {
        if (getRecyclerView() != null) {
            contactsAdapter.notifyDataSetChanged();
        }
    }

    private void requestImportFile() {
        // When this check passes, the picker opens directly. Otherwise read permission is
        // requested first, and the picker opens only if it is granted.
        if (CoordinateUtils.hasReadStoragePermission(getContext())) {
            launchFilePicker();
        } else {
            permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private static void importFromIntent(Intent resultData) {
        if (resultData != null) {
            // The document selected by the user will be returned in resultData as a
            // Uri. Pull out the Uri and use a ContentResolver to get the document
            // contents
            final Uri fileUri = resultData.getData();
            // If the ContentResolver cannot open the Uri, fall back to opening its
            // path directly as a File.
            try {
                importContactsFile((FileInputStream) MainActivity.getInstance().getApplicationContext().getContentResolver().openInputStream(fileUri));
            } catch (FileNotFoundException ex) {
                File destinationFile = new File(fileUri.getPath());
                try {
                    importContactsFile(new FileInputStream(destinationFile));
                } catch (FileNotFoundException ex1) {
                    // The file could not be opened either way, so give up silently
                }
            }
        }
    }

    /**
     * The header line decides the format. Three columns means the legacy layout, four means the
     * revised one, and anything else is rejected.
     */
    private static void importContactsFile(final FileInputStream inputStream) {
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        // Process the tab separated contacts file and display a summary with the
        // number of loaded contacts.
        try (final BufferedReader reader = new BufferedReader(inputStreamReader)) {
            int count = 0;
            try {
                String line = reader.readLine();
                // An empty file gives a null line here. The resulting exception is caught below
                // and reported as an import error.
                String[] items = line.split("\t");
                if (items.length == 3) {
                    // The file appears to be a "legacy" Woad format, so the first line
                    // should have exactly "Name", "Address" and "Notes" in it!
                    if (items[0].equals("Name") &&
                            items[1].equals("Address") &&
                            items[2].equals("Notes")) {
                        while ((line = reader.readLine()) != null) {
                            // The -1 limit keeps trailing empty fields. "Bob\tW1AW\t" gives three
                            // items with an empty note, where split("\t") would give only two.
                            String[] entry = line.split("\t",-1);
                            // Legacy rows may have three or four columns. A fourth column is
                            // ignored.
                            if ((entry.length == 3) || (entry.length == 4)) {
                                // Legacy rows need both a name and an address. The address becomes
                                // the callsigns, and Cc is left null.
                                if (!entry[0].isEmpty() && !entry[1].isEmpty()) {
                                    // A row whose name already exists is skipped and not counted.
                                    if (!MainActivity.getInstance().getContactRepository().nameExists(entry[0])) {
                                        ContactRecord record = ContactRecord.create(entry[0], entry[1],null, entry[2]);
                                        // Rows for which create returns null are skipped.
                                        if (record != null) {
                                            // Add the entry to the repository
                                            MainActivity.getInstance().getContactRepository().save(record);
                                            // Only rows actually saved are counted in the success
                                            // message.
                                            ++count;
                                        }
                                    }
                                }
                            }
                        }
                        // Success!
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, MainActivity.getInstance().getString(R.string.info_file_import_success, count),true, true);
                    } else {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, MainActivity.getInstance().getString(R.string.file_import_mismatch),true,true);
                    }
                } else if (items.length == 4) {
                    // The file might be a "revised" Woad format, so the first line
                    // should have exactly "Name", "To", "Cc" and "Notes" in it!
                    if (items[0].equals("Name") &&
                            items[1].equals("To") &&
                            items[2].equals("Cc") &&
                            items[3].equals("Notes")) {
                        while ((line = reader.readLine()) != null) {
                            String[] entry = line.split("\t",-1);
                            // Revised rows must have exactly four columns. Only the name is
                            // required, so To, Cc and Notes may be empty.
                            if (entry.length == items.length) {
                                if (!entry[0].isEmpty()) {
                                    if (!MainActivity.getInstance().getContactRepository().nameExists(entry[0])) {
                                        ContactRecord record = ContactRecord.create(entry[0], entry[1], entry[2], entry[3]);
                                        if (record != null) {
                                            // Add the entry to the repository
                                            MainActivity.getInstance().getContactRepository().save(record);
                                            ++count;
                                        }
                                    }
                                }
                            }
                        }
                        // Success!
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, MainActivity.getInstance().getString(R.string.info_file_import_success, count),true, true);
                    } else {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, MainActivity.getInstance().getString(R.string.file_import_mismatch),true, true);
                    }
                } else {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, MainActivity.getInstance().getString(R.string.file_import_mismatch),true, true);
                }
            } catch (IOException ex) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, MainActivity.getInstance().getString(R.string.file_import_error,ex.getMessage()),true, true);
            } catch (RuntimeException ex) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, MainActivity.getInstance().getString(R.string.file_import_error,ex.getMessage()),true, true);
            }
        } catch (IOException ex) {
            // Reached when closing the reader fails.
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, MainActivity.getInstance().getString(R.string.file_import_error,ex.getMessage()),true,true);
        }
    }

    private void launchFilePicker() {
        // Use the storage access framework to pick a file of any type
        Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked, so the header check is the only format test.
        intent.setType("*/*");
        try {
            openDocumentLauncher.launch(intent);
        } catch (ActivityNotFoundException ex) {
            // No installed app handles ACTION_OPEN_DOCUMENT.
            MainActivity.showMessage(
                    SeverityLevel.SEVERITY_LEVEL_WARNING,
                    MainActivity.getInstance().getString(R.string.file_open_error),
                    true, false);
        }
    }

    private void exportContacts() {
        new ContactsExportTask().startExport(getContext());
    }

    // Helper methods required for TitleRowDragFragment class
    @Override
    protected void applyHeaderStyle(final TextView header) {
        // This is just a stub
    }

    @Override
    protected void refreshTitleRow() {
        // Sorting reads the column and direction from the shared list state.
        contactsAdapter.sortContacts();
    }

    @Override
    protected void onSelectedClicked() {
        listState.toggleSortOrder();
    }

    @Override
    protected void onColumnSelected(final int column) {
        listState.setSortColumn(column);
    }

    @Override
    protected int getSelectedId() {
        return listState.getSortColumn();
    }

    @Override
    protected boolean isAscending() {
        return listState.isAscending();
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // Inflate the layout for the Fragment
        final Context context = getContext();
        final View rootView = inflater.inflate(com.prisavia.woad.R.layout.fragment_contacts, container, false);
        // Setup the top Toolbar for the Fragment
        setupToolbar(this, rootView, R.id.contacts_toolbar, R.menu.contacts_menu);
        // Attaches the template submenu that is filled from preferences further down.
        applyMenuTheme(R.id.menu_item_compose_from_template, R.menu.contacts_templates_menu);
        setTitleRow(rootView.findViewById(R.id.column_titles));
        if (getTitleRow() != null) {
            // Set up all the titles
            setupTitleRow();
            // Adjust the column widths from the settings
            restoreColumnLayout();
        }
        setScrollView(rootView.findViewById(R.id.ScrollBody));
        setRecyclerView(rootView.findViewById(R.id.contacts_recycler));
        // Setup our RecyclerView to use a vertical LinearLayoutManager and backing Adapter
        // for the individual table rows.
        listState = MainActivity.getInstance().getContactListState();
        if (getRecyclerView() != null) {
            final LinearLayoutManager layout = new LinearLayoutManager(this.getActivity());
            layout.setReverseLayout(false);
            contactsAdapter = new ContactsAdapter(this, getMenu());
            // Populate the list once the view has been posted
            rootView.post(this::refreshList);
            getRecyclerView().setHasFixedSize(false);
            getRecyclerView().setLayoutManager(layout);
            getRecyclerView().setAdapter(contactsAdapter);
        }
        // Also schedule a refresh of the RecyclerView itself
        rootView.post(this::refreshRecycler);
        // Disable the appropriate MenuItems
        setMenuItemEnabledById(R.id.menu_item_edit, false);
        // Edit, delete and both compose items start disabled. This matches the state after a
        // delete clears the selection.
        setMenuItemEnabledById(R.id.menu_item_delete, false);
        setMenuItemEnabledById(R.id.menu_item_compose_new, false);
        setMenuItemEnabledById(R.id.menu_item_compose_from_template, false);
        // Fill in the template submenu items
        if (context != null) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final Toolbar toolbar = rootView.findViewById(R.id.contacts_toolbar);
            if (toolbar != null) {
                final Menu menu = toolbar.getMenu();
                if (menu != null) {
                    final MenuItem item = menu.findItem(R.id.menu_item_compose_from_template);
                    if (item != null) {
                        final SubMenu submenu = item.getSubMenu();
                        // Adds the template items to the submenu. onMenuItemClick recognises their
                        // ids through isTemplateId.
                        if (submenu != null) MessageTemplatePreferences.updateMenuItems(sharedPreferences, context, submenu, 0);
                    }
                }
            }
        }
        // Make sure to update indicators at this point
        updateIndicators();
        return rootView;
    }

    /**
     * Handle the individual menu items when clicked.
     * @param item The MenuItem that was clicked.
     * @return True if we handled the click.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_item_edit_contacts_add) {
            // Push the ContactFragment "Add" mode onto the stack to allow editing
            MainActivity.getInstance().pushFragment(new ContactFragment(null), null);
            return true;
        }
        if (itemId == R.id.menu_item_edit) {
            // Push the ContactFragment "Edit" mode onto the stack to allow editing
            final ContactRecord contact = findSelectedContact();
            if (contact != null) {
                MainActivity.getInstance().pushFragment(new ContactFragment(contact), null);
            }
            return true;
        }
        if (itemId == R.id.menu_item_delete) {
            // Remove the selected Contact from the list
            final ContactRecord contact = findSelectedContact();
            if (contact != null) {
                MainActivity.getInstance().getContactRepository().delete(contact);
                // Clearing the selection makes findSelectedContact return null until another row
                // is chosen, so the row-specific items are disabled too.
                MainActivity.getInstance().getContactListState().clearSelection();
                setMenuItemEnabledById(R.id.menu_item_edit, false);
                setMenuItemEnabledById(R.id.menu_item_delete, false);
                setMenuItemEnabledById(R.id.menu_item_compose_new, false);
                setMenuItemEnabledById(R.id.menu_item_compose_from_template, false);
                contactsAdapter.notifyDataSetChanged();
            }
            return true;
        }
        // Every item here needs a non-empty callsign preference and a selected contact. This
        // includes the template editor.
        if ((itemId == R.id.menu_item_compose_new) ||
                (itemId == R.id.menu_item_compose_template_editor) ||
                MessageTemplatePreferences.isTemplateId(itemId)) {
            // Compose a new message or edit the message templates
            final Context context = getContext();
            if (context != null) {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                final String callsign = sharedPreferences.getString("callsign", "");
                if (!callsign.isEmpty()) {
                    final ContactRecord contact = findSelectedContact();
                    if (contact != null) {
                        if (itemId == R.id.menu_item_compose_new) {
                            // Set up a new message for the Contact
                            final MessageWithAttachments message = MessageWithAttachments.createAndSendDraft(MainActivity.getInstance());
                            // To takes the contact's callsigns and Cc takes its addresses,
                            // matching the fields edited in ContactFragment.
                            message.message.to = contact.callsigns;
                            message.message.cc = contact.addresses;
                            MainActivity.getInstance().pushFragment(new MessageNewFragment(message), null);
                        } else if (itemId == R.id.menu_item_compose_template_editor) {
                            final TemplateDialogFragment dialog = TemplateDialogFragment.newInstance();
                            dialog.show(MainActivity.getInstance().getSupportFragmentManager(), null);
                        } else {
                            // Figure out what key String resolves the shared preference for the
                            // template identified by the MenuItem
                            final String key = MessageTemplatePreferences.getTemplateKeyForId(item.getItemId());
                            // An id with no template key does nothing.
                            if (key != null) {
                                // Create an outgoing message from the template
                                final MessageWithAttachments message = MessageWithAttachments.createFromTemplate(MainActivity.getInstance(), sharedPreferences.getString(key, getString(R.string.basic_message_template)));
                                message.message.to = contact.callsigns;
                                message.message.cc = contact.addresses;
                                message.openEditor(false);
                            }
                        }
                    }
                } else {
                    MainActivity.showMessage(
                            SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.need_valid_callsign),true, true);
                }
            }
            return true;
        }
        if (itemId == R.id.menu_item_import) {
            requestImportFile();
            return true;
        }
        if (itemId == R.id.menu_item_export) {
            exportContacts();
            return true;
        }
        return false;
    }

    @Override
    public String getSettingsKey() {
        return "CTT";
    }
}
