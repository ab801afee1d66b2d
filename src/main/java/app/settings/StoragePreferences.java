package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.prisavia.preferences.PreferenceFolderSelectionSubdirectory;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.prisavia.woad.R;

/**
 * Base for storage-location screens. Subclasses supply the keys, the screen resource and the
 * permission choices. The storage type is one of "STORAGE_APP_INTERNAL", "STORAGE_APP_EXTERNAL" or
 * "STORAGE_OTHER", and each type has its own set of visible options.
 */
abstract public class StoragePreferences extends SettingsPreferenceFragment
{
    // ------------------------------------------------------------------------
    // StoragePreferences:
    //
    // The file storage preferences fragment
    // ------------------------------------------------------------------------

    // Launcher for the folder picker:
    private ActivityResultLauncher<Intent> folderPickerLauncher;

    /**
     * Package-private, so only subclasses in app.settings can be created.
     */
    StoragePreferences()
    {
        super();
        // The launcher is assigned in onCreatePreferences only on API 21 and newer. While it is null,
        // launchFolderPicker returns false.
        folderPickerLauncher = null;
    }

    // Override these functions to support storage options that are subclass-specific:
    abstract boolean isPersistable();
    /**
     * needsWritePermission adds the write grant and isPersistable adds the read grant when the
     * folder picker starts.
     */
    abstract boolean needsWritePermission();
    abstract int getPreferenceResId();
    abstract String getStorageTypeKey();     // String
    abstract String getInternalDirKey();     // String
    abstract String getInternalSubdirKey();  // String
    abstract String getExternalDirKey();     // ListPreference
    abstract String getExternalSubdirKey();  // String
    abstract String getOtherPathKey();       // String
    abstract String getOtherUriKey();        // String

    // ------------------------------------------------------------------------
    // resetStorageOptions:
    //
    // Hide all the storage options.
    // ------------------------------------------------------------------------
    private void resetStorageOptions()
    {
        // Called before the options for the chosen type are shown, so options from a previous type
        // never stay visible.
        setPreferenceVisible(getInternalDirKey(), false);
        setPreferenceVisible(getInternalSubdirKey(), false);
        setPreferenceVisible(getExternalDirKey(), false);
        setPreferenceVisible(getExternalSubdirKey(), false);
        // API 21 and newer:
        setPreferenceVisible(getOtherUriKey(), false);
        // API 20 and below:
        setPreferenceVisible(getOtherPathKey(), false);
    }

    // ------------------------------------------------------------------------
    // populateExternalStorageOptions:
    //
    // Generate the list of external storage volumes.  Returns true if there
    // is more than one to choose from.
    // ------------------------------------------------------------------------
    private boolean populateExternalStorageOptions()
    {
        // Returns true only with two or more volumes. With exactly one volume it is also selected.
        // With none, the list is left as it was.
        Preference preference = findPreference(getExternalDirKey());
        if (preference instanceof ListPreference) {
            ListPreference pref = (ListPreference)preference;
            Context context = getContext();
            if (context != null) {
                File[] dirs = context.getExternalFilesDirs(null);
                if ((dirs != null) && (dirs.length > 0)) {
                    List<String> values = new ArrayList<>(1);
                    // getExternalFilesDirs can hold null entries for volumes that are not
                    // available, so those are skipped.
                    for (File dir : dirs) {
                        if (dir != null)
                            values.add(dir.getPath());
                    }
                    if (!values.isEmpty()) {
                        CharSequence[] array = values.toArray(new CharSequence[0]);
                        pref.setEntries(array);
                        pref.setEntryValues(array);
                    }
                    if (values.size() > 1)
                        // We filled the list; user can select:
                        return true;
                    else if (values.size() == 1)
                        // If there is only one option, select it:
                        pref.setValue(values.get(0).toString());
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // findAppExternalStorage:
    //
    // Find the folder in the app's external storage where we should write
    // our files.
    // ------------------------------------------------------------------------
    private DocumentFile findAppExternalStorage(Context context, @Nullable SharedPreferences prefs)
    {
        DocumentFile storageFolder = null;
        // If the user saved off a path, go with that:
        if (prefs != null) {
            // Lookup order: the saved subfolder, then the saved volume, then the default external
            // files folder.
            String path = prefs.getString(getExternalSubdirKey(), "");
            if (!path.isEmpty())
                storageFolder = DocumentFile.fromFile(new File(path));
            // If the folder no longer exists, fall back to the external storage
            // as marked in the preferences:
            if ((storageFolder == null) || !storageFolder.exists()) {
                path = prefs.getString(getExternalDirKey(), "");
                if (!path.isEmpty())
                    storageFolder = DocumentFile.fromFile(new File(path));
            }
        }
        // If at this point we have no path, just go with default app storage:
        if ((storageFolder == null) || !storageFolder.exists()) {
            // getExternalFilesDir can return null when shared storage is not available.
            File externalDir = context.getExternalFilesDir(null);
            storageFolder = (externalDir != null) ? DocumentFile.fromFile(externalDir) : null;
        }
        return storageFolder;
    }

    // ------------------------------------------------------------------------
    // findAppInternalStorage:
    //
    // Find the folder where we should save our files when using internal
    // storage.  Without a saved folder, the app's files folder is used.
    // ------------------------------------------------------------------------
    private DocumentFile findAppInternalStorage(Context context, @Nullable SharedPreferences prefs)
    {
        DocumentFile storageFolder = null;
        // If the user saved off a path, go with that:
        if (prefs != null) {
            String path = prefs.getString(getInternalSubdirKey(), "");
            if (!path.isEmpty())
                storageFolder = DocumentFile.fromFile(new File(path));
        }
        // If the file no longer exists, go with app default:
        if ((storageFolder == null) || !storageFolder.exists()) {
            // The app's files folder is the final fallback here.
            File appDir = context.getFilesDir();
            storageFolder = DocumentFile.fromFile(appDir);
        }
        return storageFolder;
    }

    // ------------------------------------------------------------------------
    // findOtherStorage:
    //
    // Find the folder where we should save our files when using custom
    // storage.  Returns null if none was saved.
    // ------------------------------------------------------------------------
    private DocumentFile findOtherStorage(Context context, @Nullable SharedPreferences prefs)
    {
        // API 21 and newer read only the Uri key; older versions read only the path key. The other
        // key is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and newer use the saved Uri:
            if (prefs != null) {
                String uri = prefs.getString(getOtherUriKey(), "");
                if (!uri.isEmpty())
                    return DocumentFile.fromTreeUri(context, Uri.parse(uri));
            }
        }
        else {
            if (prefs != null) {
                String path = prefs.getString(getOtherPathKey(), "");
                if (!path.isEmpty())
                    return DocumentFile.fromFile(new File(path));
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // onFolderPicked:
    //
    // The user finished picking a folder.  Save it off for future use.
    // ------------------------------------------------------------------------
    private void onFolderPicked(Context context, @NonNull androidx.activity.result.ActivityResult result)
    {
        // Save the picked folder as long as this was a successful operation:
        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    // Without a context the Uri is still saved, but no persistable permission is
                    // taken.
                    if (context != null) {
                        // Persist the read and write permissions that were granted:
                        int takeFlags = 0;
                        int flags = intent.getFlags();
                        if ((flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0)
                            takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0)
                            takeFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                        context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }
                    // Save the folder and refresh its preference:
                    getPrefs().edit().putString(getOtherUriKey(), uri.toString()).apply();
                    refreshPreferenceByKey(getOtherUriKey());
                }
            }
        }
    }

    // ------------------- END STORAGE LOOKUP --------------------------

    // ------------------------------------------------------------------------
    // getPathSummary:
    //
    // Return the path summary.
    // ------------------------------------------------------------------------
    private CharSequence getPathSummary(Preference preference)
    {
        // Shows "-" when no path is saved.
        return getPrefs().getString(getOtherPathKey(), "-");
    }

    // ------------------------------------------------------------------------
    // getUriSummary:
    //
    // Return the uri summary.
    // ------------------------------------------------------------------------
    private CharSequence getUriSummary(Preference preference)
    {
        String uri = getPrefs().getString(getOtherUriKey(), "-");
        // Decoded for display, e.g. "%2F" shows as "/".
        uri = Uri.decode(uri);
        return uri;
    }

    // ------------------------------------------------------------------------
    // launchFolderPicker:
    //
    // Start the Android UI for selecting a folder.
    // ------------------------------------------------------------------------
    private boolean launchFolderPicker(Uri initialUri, ActivityResultLauncher<Intent> launcher)
    {
        boolean result = false;
        // This must only be called for API 21 and above, and the launcher must not be null:
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (launcher != null)) {
            // Start the picker at the given folder, if any:
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // EXTRA_INITIAL_URI is read only from API 26, so older versions start wherever the
            // picker chooses.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (initialUri != null))
                picker.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
            // Grant write permission if requested, and read permission per the subclass:
            int permissions = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
            if (needsWritePermission())
                permissions |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            if (isPersistable())
                permissions |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
            picker.addFlags(permissions);
            // With no activity to handle the picker, this returns false instead of throwing.
            try {
                launcher.launch(picker);
                result = true;
            }
            catch (ActivityNotFoundException ignored) { }
        }
        return result;
    }

    // ------------------------------------------------------------------------
    // onUriPreferenceClick:
    //
    // Display the folder picker UI when the preference is selected.
    // ------------------------------------------------------------------------
    private boolean onUriPreferenceClick(Preference preference)
    {
        // Open up the activity where the user can select the intended folder:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Uri.parse returns a Uri even for an empty saved value, so the picker always gets a
            // Uri argument.
            String uri = getPrefs().getString(getOtherUriKey(), "");
            return launchFolderPicker(Uri.parse(uri), folderPickerLauncher);
        }
        else
            return false;
    }

    // ------------------------------------------------------------------------
    // updateSummary:
    //
    // When a preference is changed, update the summary to show the new value.
    // ------------------------------------------------------------------------
    @Override
    protected void updateSummary(@Nullable final Preference preference, @Nullable final String key)
    {
        // Always defer to the base class to do the normal work:
        super.updateSummary(preference, key);
        // If the selection changed, then we need to enable or disable the storage folder options:
        if ((preference != null) && (key != null)) {
            // A storage-type change hides every option and then shows only the set for the new
            // value. An unrecognized value leaves all of them hidden.
            if (key.equals(getStorageTypeKey())) {
                if (preference instanceof ListPreference) {
                    String value = ((ListPreference)preference).getValue();
                    resetStorageOptions();
                    switch (value) {
                        case "STORAGE_APP_INTERNAL":
                            setPreferenceVisible(getInternalDirKey(), true);
                            setPreferenceVisible(getInternalSubdirKey(), true);
                            break;
                        case "STORAGE_APP_EXTERNAL":
                            setPreferenceVisible(getExternalDirKey(), true);
                            // The volume list can be changed only when there is more than one
                            // volume to choose from.
                            if (populateExternalStorageOptions())
                                setPreferenceEnabled(getExternalDirKey(), true);
                            else
                                setPreferenceEnabled(getExternalDirKey(), false);
                            setPreferenceVisible(getExternalSubdirKey(), true);
                            break;
                        case "STORAGE_OTHER":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                setPreferenceVisible(getOtherUriKey(), true);
                            else
                                setPreferenceVisible(getOtherPathKey(), true);
                            break;
                    }
                }
            }
            // Generate the summary for the internal app folder option:
            else if (key.equals(getInternalSubdirKey())) {
                if (preference instanceof PreferenceFolderSelectionSubdirectory) {
                    CharSequence cska = ((PreferenceFolderSelectionSubdirectory)preference).getSubdirectory();
                    String value = (cska == null) ? null : cska.toString();
                    if ((getContext() != null) && (value != null))
                        value = value.replace(getContext().getFilesDir().getPath(), "");
                    if ((value != null) && !value.isEmpty())
                        preference.setSummary(value);
                    else
                        preference.setSummary("-");
                }
            }
            // Clear the external subfolder if the external folder no longer exists:
            else if (key.equals(getExternalDirKey())) {
                if (preference instanceof ListPreference) {
                    String value = ((ListPreference)preference).getValue();
                    // When the chosen volume no longer exists, the saved external subfolder is
                    // cleared, so findAppExternalStorage falls back to the volume.
                    if (!(new File(value)).exists()) {
                        SharedPreferences prefs = getPrefs();
                        prefs.edit().putString(getExternalSubdirKey(), "").apply();
                    }
                }
            }
            // Generate the summary for the external app folder option:
            else if (key.equals(getExternalSubdirKey())) {
                if (preference instanceof PreferenceFolderSelectionSubdirectory) {
                    CharSequence cska = ((PreferenceFolderSelectionSubdirectory)preference).getSubdirectory();
                    String value = (cska == null) ? null : cska.toString();
                    SharedPreferences prefs = getPrefs();
                    if (value != null)
                        value = value.replace(prefs.getString(getExternalDirKey(), ""), "");
                    if ((value != null) && !value.isEmpty())
                        preference.setSummary(value);
                    else
                        preference.setSummary("-");
                }
            }
            // Generate the summary for the custom storage path:
            else if (key.equals(getOtherPathKey())) {
                if (preference instanceof PreferenceFolderSelectionSubdirectory) {
                    CharSequence cska = ((PreferenceFolderSelectionSubdirectory)preference).getSubdirectory();
                    String value = (cska == null) ? null : cska.toString();
                    if ((value != null) && !value.isEmpty())
                        preference.setSummary(value);
                    else
                        preference.setSummary("-");
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // onCreatePreferences:
    //
    // Initialize the list of preferences, making sure we are setup to handle
    // any changes to the preference values.
    // ------------------------------------------------------------------------
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
    {
        Context context = getContext();
        if (context != null) {
            // Reset one stored storage type value to another:
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored type equal to the first resource string is rewritten to the second.
            // commit() finishes before initPreferences, so the screen is built from the rewritten
            // value.
            String convert = context.getString(R.string.storage_type_legacy_value);
            String replace = context.getString(R.string.storage_type_app_internal_value);
            String value = prefs.getString(getStorageTypeKey(), replace);
            if (value.equals(convert))
                prefs.edit().putString(getStorageTypeKey(), replace).commit();
        }

        // Load up all the standard Preferences defined in the associated XML file:
        initPreferences(savedInstanceState, rootKey, getPreferenceResId());

        if (getPrefs() != null) {
            if (context != null) {
                // Read the entries of the storage type list:
                Preference preference = findPreference(getStorageTypeKey());
                if (preference instanceof ListPreference) {
                    ListPreference pref = (ListPreference)preference;
                    pref.getEntries();
                    pref.getEntryValues();
                }
            }

            // Properly display the current setting for the internal app folder:
            Preference preference = findPreference(getInternalDirKey());
            if (preference != null) {
                // context is captured at onCreatePreferences time. Without one, the summary is "-".
                preference.setSummaryProvider(preference1 -> {
                    if (context != null)
                        return context.getFilesDir().getPath();
                    else
                        return "-";
                });
            }

            // Properly display current setting for the external app folder:
            preference = findPreference(getExternalDirKey());
            if (preference instanceof ListPreference) {
                preference.setSummaryProvider(preference1 -> {
                    String value = ((ListPreference) preference1).getValue();
                    // An unset or empty volume shows "-".
                    if ((value == null) || value.isEmpty())
                        value = "-";
                    return value;
                });
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Set up the folder picker launcher:
                ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
                // The context captured here is what onFolderPicked later receives.
                folderPickerLauncher = registerForActivityResult(contract, result -> onFolderPicked(context, result));

                // Summaries for the custom storage location:
                preference = findPreference(getOtherPathKey());
                if (preference != null)
                    preference.setSummaryProvider(this::getPathSummary);

                preference = findPreference(getOtherUriKey());
                if (preference != null) {
                    preference.setSummaryProvider(this::getUriSummary);
                    // onUriPreferenceClick returns false below API 21 or when the picker could not
                    // be started.
                    preference.setOnPreferenceClickListener(this::onUriPreferenceClick);
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // onDisplayPreferenceDialog:
    //
    // This overrides the normal displaying of preferences with a dialog
    // ------------------------------------------------------------------------
    @Override
    public void onDisplayPreferenceDialog(@NonNull Preference preference)
    {
        FolderPickerDialog f = null;
        FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
        // Try if the preference is one of our custom Preferences:
        if (preference instanceof PreferenceFolderSelectionSubdirectory) {
            if (getContext() != null) {
                File root = null;
                // Starting folder per key: the files folder for the internal subfolder, the saved
                // volume or default external folder for the external one, and the first file
                // system root for the custom path. For any other key f stays null and no dialog is
                // shown.
                if (preference.getKey().equals(getInternalSubdirKey()))
                    root = getContext().getFilesDir();
                else if (preference.getKey().equals(getExternalSubdirKey())) {
                    // Find the best external storage choice:
                    String path = getPrefs().getString(getExternalDirKey(), "");
                    if (path.isEmpty())
                        root = getContext().getExternalFilesDir(null);
                    else
                        root = new File(path);
                }
                // For the custom path, start at the first file system root:
                else if (preference.getKey().equals(getOtherPathKey()) && (File.listRoots().length > 0))
                    root = File.listRoots()[0];
                // If we found a root location, display it to the user:
                if (root != null)
                    f = FolderPickerDialog.newInstance(preference.getKey(), root);
            }
        }
        else
            // Could not be handled here; pass up the chain:
            super.onDisplayPreferenceDialog(preference);

        // If we created a dialog, display it:
        if (f != null) {
            f.setTargetFragment(this, 0);
            f.show(fragmentManager, null);
        }
    }


    // ------------------------------------------------------------------------
    // getSelectedStorage:
    //
    // Returns the actual storage used for our file uploads and downloads.
    // ------------------------------------------------------------------------
    public DocumentFile getSelectedStorage(Context context, SharedPreferences prefs)
    {
        // Fallback chains: custom storage falls back to external and then to internal; external
        // falls back to internal. An empty or unknown type uses internal.
        if ((context != null) && (prefs != null)) {
            DocumentFile result = null;
            String value = prefs.getString(getStorageTypeKey(), context.getString(R.string.storage_type_legacy_value));
            if ((value != null) && !value.isEmpty()) {
                switch (value) {
                    case "STORAGE_APP_EXTERNAL":
                        result = findAppExternalStorage(context, prefs);
                        // A result counts only if it both exists and is a directory.
                        if ((result == null) || !result.isDirectory() || !result.exists())
                            result = findAppInternalStorage(context, prefs);
                        break;
                    case "STORAGE_OTHER":
                        result = findOtherStorage(context, prefs);
                        // If we failed to open custom storage, fall back to external, then internal storage:
                        if ((result == null) || !result.isDirectory() || !result.exists())
                            result = findAppExternalStorage(context, prefs);
                        if ((result == null) || !result.isDirectory() || !result.exists())
                            result = findAppInternalStorage(context, prefs);
                        break;
                    case "STORAGE_APP_INTERNAL":
                    default:
                        result = findAppInternalStorage(context, prefs);
                        break;
                }
            }
            else
                result = findAppInternalStorage(context, prefs);
            return result;
        }
        else
            // Default to internal storage without a context or preferences:
            return findAppInternalStorage(context, prefs);
    }

    // ------------------------------------------------------------------------
    // getStorageSummary:
    //
    // Generate a summary of the selected storage location.
    // ------------------------------------------------------------------------
    public String getStorageSummary(Context context)
    {
        String result = "-";
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                String value = prefs.getString(getStorageTypeKey(), "");
                // An empty or unrecognized type leaves the summary as "-".
                if (!value.isEmpty()) {
                    // The path comes from getSelectedStorage, which may have fallen back, so the
                    // label follows the stored type while the path can belong to another one. For
                    // example, a STORAGE_OTHER label can show an internal path.
                    String path = getSelectedStorage(context, prefs).getUri().getPath();
                    switch (value) {
                        case "STORAGE_APP_INTERNAL":
                            result = String.format(Locale.US, "%1$s: %2$s", context.getString(R.string.storage_app_internal_title), path);
                            break;
                        case "STORAGE_APP_EXTERNAL":
                            result = String.format(Locale.US, "%1$s: %2$s", context.getString(R.string.storage_app_external_title), path);
                            break;
                        case "STORAGE_OTHER":
                            result = String.format(Locale.US, "%1$s: %2$s", context.getString(R.string.storage_other_title), path);
                            break;
                    }
                }
            }
        }
        return result;
    }
}
