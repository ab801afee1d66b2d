/*
 * Builds a browsable list of message templates inside a LinearLayout, starting from a root level
 * that offers standard templates, a user templates folder and a none choice. Standard templates
 * are walked as a relative File path and listed either from a content provider or from app assets,
 * in the order a preference picks. The user folder is walked as DocumentFile entries, which first
 * needs the read storage permission. Each row is a TextView tagged with its kind, and the host's
 * click listener feeds rows into onItemClick, which moves through folders or records the
 * selection. The host calls setup, then bindView, and captureColors once rows exist.
 */
package com.prisavia.common;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageTemplate;
import com.prisavia.woad.R;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplatePicker {
    /**
     * Matches the asset folder name literally, so listFileSystem can show the localized title in
     * its place.
     */
    private static final Pattern STANDARD_PATH_PATTERN = Pattern.compile("Standard Templates", Pattern.LITERAL);
    /**
     * Registered in setup; when the permission is granted, onPermissionResult lists currentFolder.
     */
    private ActivityResultLauncher<String> permissionLauncher = null;
    private View.OnClickListener clickListener = null;
    private View.OnLongClickListener longClickListener = null;
    private LinearLayout container = null;
    private TextView titleView = null;
    /**
     * Root of the user templates tree, taken from MessageTemplate.createSettings in bindView; a
     * saved selection is rebuilt relative to it.
     */
    private DocumentFile otherRoot = null;
    /**
     * Position in the user templates tree; when both this and currentFile are null, the root
     * entries are shown.
     */
    private DocumentFile currentFolder = null;
    /**
     * Position in the standard templates as a relative path starting at Standard Templates;
     * refresh checks this before currentFolder.
     */
    private File currentFile = null;
    /**
     * Holds none, a relative path built from a standard template's shown name, or a user
     * template's URI string; useFileSelection tells which of the last two applies.
     */
    private String selectedPath = "";
    private boolean useFileSelection = false;
    /**
     * Plain row colours recorded by captureColors and written back to every row before a new
     * highlight; both stay 0 until captureColors runs.
     */
    private int textColor = 0;
    private int backgroundColor = 0;

    /**
     * Rows share the host's listeners, carry their kind in the tag and show the text after two
     * spaces, which click handling trims off again. A selected row gets the theme highlight and is
     * given focus within the container.
     */
    private void addEntry(int drawableId, String text, String tag, boolean selected) {
        TextView item = new TextView(container.getContext());
        String name = "  " + text;

        item.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        item.setText(name);
        item.setOnClickListener(clickListener);
        item.setOnLongClickListener(longClickListener);
        item.setGravity(Gravity.CENTER_VERTICAL);

        if (tag != null)
            item.setTag(tag);

        // The int overload of addView takes a child index; MATCH_PARENT is -1, which appends the
        // row at the end.
        container.addView(item, LinearLayout.LayoutParams.MATCH_PARENT);

        if (selected) {
            MainActivity.styleTextViewFromTheme(item, container.getContext());
            container.requestChildFocus(item, item);
        }
    }

    private void clearEntries() {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Root view: two folder rows tagged standard and other, plus the none row, which is
     * highlighted when none is the stored choice; the title is cleared.
     */
    private void showRootEntries() {
        clearEntries();

        addEntry(R.drawable.ic_folder_open, container.getContext().getString(R.string.title_std_templates), "standard", false);
        addEntry(R.drawable.ic_folder_open, container.getContext().getString(R.string.title_other_templates), "other", false);

        boolean selected = selectedPath.equalsIgnoreCase("none");
        addEntry(R.drawable.ic_note_find, container.getContext().getString(R.string.title_none_templates), "none", selected);
        titleView.setText("");
    }

    /**
     * Picks the listing for the current position; when a listing reports failure, navigation
     * resets to the root instead of leaving a stale or empty list.
     */
    private void refresh() {
        if (container != null) {
            Context context = container.getContext();

            if (currentFolder == null && currentFile == null) {
                showRootEntries();
                return;
            }

            boolean ret = currentFile == null ? ensurePermissionAndList(context) : listFileSystem(context);
            if (!ret) {
                currentFolder = null;
                currentFile = null;
                showRootEntries();
            }
        }
    }

    /**
     * Returns true after launching the request so that refresh keeps the current folder; the
     * listing then happens in onPermissionResult.
     */
    private boolean ensurePermissionAndList(Context context) {
        if (CoordinateUtils.hasReadStoragePermission(context)) {
            return listFolder(context);
        }

        /* Request permission, then later, if successful, call listFolder() */

        permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        return true;
    }

    /**
     * Lists currentFolder with a parent row, then subfolders and .txt files sorted by name, with
     * files shown without their extension; the folder path goes to the title. An
     * UnsupportedOperationException from the DocumentFile calls yields false, which sends refresh
     * back to the root.
     */
    private boolean listFolder(Context context) {
        if (currentFolder == null) {
            return false;
        }

        try {
            DocumentFile[] entries = currentFolder.listFiles();

            titleView.setText(context.getString(R.string.title_browse_templates_path, File.separator, currentFolder.getUri().getPath()));

            clearEntries();

            addEntry(R.drawable.ic_folder, "..", "parent", false);

            if (entries.length > 0) {
                // Comparator.comparing needs API 24; older releases use an equivalent lambda.
                if (Build.VERSION.SDK_INT >= 24)
                   Arrays.sort(entries, Comparator.comparing(DocumentFile::getName));
                else
                    Arrays.sort(entries, (a, b) -> Objects.requireNonNull(a.getName()).compareTo(Objects.requireNonNull(b.getName())));

                for (DocumentFile currentEntry : entries) {
                    if (currentEntry.isDirectory()) {
                        addEntry(R.drawable.ic_folder_open, currentEntry.getName(), "folder", false);
                    } else if (currentEntry.isFile()) {
                        String entry = currentEntry.getName();

                        if (entry != null && entry.endsWith(".txt")) {
                            // A user template counts as selected only when its URI string equals
                            // the stored one exactly.
                            boolean selected = selectedPath.equals(currentEntry.getUri().toString());
                            // Strips the four characters of .txt from the shown name.
                            addEntry(R.drawable.ic_note_find, entry.substring(0, entry.length() - 4), "asset", selected);
                        }
                    }
                }
            }

            return true;
        } catch (UnsupportedOperationException ignored) {
            return false;
        }
    }

    /**
     * Shows currentFile in the title with the literal Standard Templates segment replaced by the
     * localized title. It then lists from the provider and the assets in the preferred order,
     * falling through to the second source when the first fails. Example: Standard
     * Templates/Letters becomes the localized title followed by /Letters.
     */
    private boolean listFileSystem(Context context) {
        boolean ret = false;
        boolean checkProviderFirst = isCheckProviderFirst(context);
        String path = "";

        if (currentFile != null) {
            path = currentFile.getPath();
            Matcher matcher = STANDARD_PATH_PATTERN.matcher(path);
            // quoteReplacement keeps any $ or backslash in the translated title from being read as
            // a group reference.
            path = matcher.replaceFirst(Matcher.quoteReplacement(context.getString(R.string.title_std_templates)));
        }

        titleView.setText(path);

        if (checkProviderFirst) {
            ret = listProvider(context);
            if (!ret)
                ret = listAssets(context);
        } else {
            ret = listAssets(context);
            if (!ret)
                ret = listProvider(context);
        }

        return ret;
    }

    @SuppressWarnings("UnknownNullness")
    private boolean listAssets(Context context) {
        boolean ret = true;
        AssetManager assetManager = context.getAssets();

        if (assetManager != null) {
            try {
                String[] assetPaths = assetManager.list(currentFile.getPath());
                if (assetPaths != null) {
                    Arrays.sort(assetPaths);

                    clearEntries();

                    addEntry(R.drawable.ic_folder, "..", "parent", false);

                    for (String assetName : assetPaths) {
                        File filePath = new File(currentFile, assetName);
                        String path = filePath.getPath();
                        String current = "";
                        try {
                            // Opening and closing only probes the entry; the descriptor itself is
                            // not used.
                            assetManager.openFd(path).close();
                        } catch (IOException e) {
                            current = e.toString();
                        }
                        // An entry that opens leaves current empty, which cannot end with a
                        // non-empty path, so that entry is treated as a file.
                        if (current.endsWith(path)) {
                            // If attempting to open leads to an exception that indicates
                            // the file is a folder, then add it as such
                            addEntry(R.drawable.ic_folder_open, assetName, "folder", false);
                        } else {
                            if (assetName.toLowerCase().endsWith(".txt")) {
                                // Standard selections are stored without the extension, so .txt is
                                // appended before comparing, ignoring case.
                                boolean selected = path.equalsIgnoreCase(selectedPath + ".txt");
                                addEntry(R.drawable.ic_note_find, assetName.substring(0, assetName.length() - 4), "asset", selected);
                            }
                        }
                    }
                } else {
                    ret = false;
                }
            } catch (IOException ignored) {
            }
        }

        return ret;
    }

    /**
     * Queries the templates content provider for the folder at currentFile, with the selection
     * text list. Each row gives a kind in column 0, either folder or template, and a name in
     * column 1. A null cursor or any RuntimeException returns false, so listFileSystem can try the
     * assets instead.
     */
    private boolean listProvider(Context context) {
        boolean ret = false;
        Cursor cur;
        ContentResolver crs;

        try {
            if ((crs = context.getContentResolver()) != null) {
                cur = crs.query(Uri.parse("content://com.prisavia.woad.woadtemplates/" + currentFile.getPath()), null, "list", null, null);
                if (cur != null) {
                    try {
                        ret = true;
                        clearEntries();

                        addEntry(R.drawable.ic_folder, "..", "parent", false);

                        while (cur.moveToNext()) {
                            if (cur.getString(0).equals("folder")) {
                                addEntry(R.drawable.ic_folder_open, cur.getString(1), "folder", false);
                            } else if (cur.getString(0).equals("template")) {
                                String templateName = cur.getString(1);
                                addEntry(R.drawable.ic_note_find, templateName, "asset", templateName.equalsIgnoreCase(selectedPath));
                            }
                        }
                    }
                    finally {
                        // Closed in finally so the cursor is released even if reading a row
                        // throws.
                        cur.close();
                    }
                }
            }
        } catch (RuntimeException ignored) {
            ret = false;
        }

        return ret;
    }

    /**
     * Handles a click on a template row: resets every row to the captured plain colours,
     * highlights the clicked row and stores its location. Standard templates store currentFile
     * plus the shown name, with useFileSelection true. User templates look up the name with .txt
     * appended and store that file's URI string, keeping the old selection if the lookup finds
     * nothing.
     */
    private boolean selectAsset(View item) {
        boolean ret = false;

        if (item instanceof TextView) {
            TextView assetItem = (TextView) item;
            String assetName = assetItem.getText().toString().trim();

            // Tags are compared by identity, which matches because addEntry only receives string
            // literals and Java interns those.
            if (assetItem.getTag() == "asset") {
                ret = true;

                // Remove "selection" from any current selected item
                for (int ii = 0; ii < container.getChildCount(); ++ii) {
                    View view = container.getChildAt(ii);
                    if (view instanceof TextView) {
                        TextView textView = (TextView)view;
                        textView.setBackgroundColor(backgroundColor);
                        textView.setTextColor(textColor);
                    }
                }

                // Set new "selection" on current clicked item
                MainActivity.styleTextViewFromTheme(assetItem, container.getContext());

                if (currentFile != null) {
                    useFileSelection = true;
                    File current = new File(currentFile, assetName);
                    selectedPath = current.getPath();
                } else if (currentFolder != null) {
                    DocumentFile current = currentFolder.findFile(assetName + ".txt");
                    if (current != null) {
                        useFileSelection = false;
                        selectedPath = current.getUri().toString();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Receives the permission result: when granted it lists currentFolder, otherwise it shows a
     * storage-permission warning.
     */
    private void onPermissionResult(Fragment fragment, Boolean isGranted) {
        if (isGranted) {
            Context context = fragment.getContext();

            if (context != null) {
                listFolder(context);
            }
        } else {
            // Tell the user that the storage permission was denied.

            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, MainActivity.getInstance().getString(R.string.app_storage_permission_denied), true, false);
        }
    }

    /**
     * Reads check_provider_first from the default shared preferences; the result is true when the
     * context or preferences are missing or the key was never saved.
     */
    public static boolean isCheckProviderFirst(Context context) {
        boolean ret = true;

        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref != null)
                ret = sharedPref.getBoolean("check_provider_first", true);
        }

        return ret;
    }

    /**
     * Writes the same key asynchronously through apply; a null preferences object is ignored.
     */
    public static void saveProviderFirst(SharedPreferences sharedPref, boolean checkProvider) {

        if (sharedPref != null) {
            sharedPref.edit().putBoolean("check_provider_first", checkProvider).apply();
        }
    }

    public boolean isUseFileSelection() {
        return useFileSelection;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    /**
     * Routes a row click by tag: none is selected at once, standard enters the asset tree, other
     * enters the user tree, parent and folder move up or down, and asset rows go to selectAsset.
     * Going up from Standard Templates yields a null parent, and going up from the user root
     * clears currentFolder, so both lead back to the root list.
     */
    public void onItemClick(View item) {
        String entry = ((TextView) item).getText().toString().trim();

        if (item.getTag() == "none") {
            useFileSelection = true;
            selectedPath = "none";
            MainActivity.styleTextViewFromTheme((TextView) item, container.getContext());
            return;
        }

        if (item.getTag() == "standard") {
            currentFile = new File("Standard Templates");
            refresh();
        } else if (item.getTag() == "other") {
            currentFolder = MessageTemplate.createSettings(item.getContext());

            refresh();
        } else if (item.getTag() == "parent") {
            if (currentFile != null) {
                currentFile = currentFile.getParentFile();
            } else if (currentFolder != null) {
                if (currentFolder.equals(MessageTemplate.createSettings(item.getContext()))) {
                    currentFolder = null;
                } else {
                    currentFolder = currentFolder.getParentFile();
                }
            }

            refresh();
        } else if (item.getTag() == "folder") {
            if (currentFile != null) {
                currentFile = new File(currentFile, entry);
            } else if (currentFolder != null) {
                // A name that cannot be found keeps the current folder, and refresh redraws that
                // folder.
                DocumentFile current = currentFolder.findFile(entry);
                if (current != null) {
                    currentFolder = current;
                }
            }

            refresh();
        } else if (item.getTag() == "asset") {
            selectAsset(item);
        }
   }

    /**
     * Processes the click first, then reports true for the none row once none is stored, or for
     * any template row while inside a folder.
     */
    public boolean isSelectedItem(View item) {
        onItemClick(item);

        if (selectedPath.equals("none")) {
            if (item.getTag().equals("none")) {
                return true;
            }
        } else {
            //noinspection SimplifiableIfStatement
            if ((currentFile != null || currentFolder != null) &&
                    item.getTag() == "asset") {
                return true;
            }
        }

        return false;
    }

    /**
     * AndroidX accepts activity-result registration only early in the fragment's lifecycle, so
     * this must run while the fragment is being created, before bindView can trigger a permission
     * request.
     */
    public void setup(Fragment fragment, View.OnClickListener onItemClickListener,
                      View.OnLongClickListener onItemLongClickListener) {
        clickListener = onItemClickListener;
        longClickListener = onItemLongClickListener;

        permissionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isAllowed -> onPermissionResult(fragment, isAllowed));
    }

    /**
     * Takes the plain colours from the first row, so it must follow a listing and come before any
     * highlight on that row. The background is kept only when it is a plain ColorDrawable.
     */
    public void captureColors() {
        TextView item = (TextView) container.getChildAt(0);

        if (item != null) {
            textColor = item.getCurrentTextColor();
            Drawable background = item.getBackground();
            if (background instanceof ColorDrawable)
                backgroundColor = ((ColorDrawable)background).getColor();
        }
    }

    /**
     * Attaches to a layout with container and title_text views, then reopens the folder that holds
     * the stored selection before the first refresh.
     */
    public void bindView(View view) {
        container = view.findViewById(R.id.container);
        titleView = view.findViewById(R.id.title_text);
        otherRoot = MessageTemplate.createSettings(view.getContext());

        // If a selection was made, then navigate to that location -- keep in mind the root folders
        // may have changed, between the stored location, and the current locations
        if (selectedPath != null) {
            if (useFileSelection) {
                // Example: Standard Templates/Letters/Thanks reopens Standard Templates/Letters,
                // while a stored none has no parent, so the root is shown.
                currentFile = new File(selectedPath).getParentFile();
            } else {
                List<String> savedParts = null;
                List<String> currentParts = null;

                Uri item = Uri.parse(selectedPath);

                // A file URI that still exists is compared by its path segments; for other
                // hierarchical URIs with the root's scheme, each last segment is split on the file
                // separator instead.
                if (new File(item.getPath()).exists()) {
                    Uri root = otherRoot.getUri();
                    if (new File(root.getPath()).exists()) {
                        savedParts = item.getPathSegments();
                        currentParts = root.getPathSegments();
                    }
                } else if (item.isHierarchical()) {
                    Uri root = otherRoot.getUri();
                    if (item.getScheme() != null && item.getScheme().equals(root.getScheme())) {
                        savedParts = Arrays.asList(Objects.requireNonNull(item.getLastPathSegment()).split(File.separator));
                        currentParts = Arrays.asList(Objects.requireNonNull(root.getLastPathSegment()).split(File.separator));
                    }
                }

                // The folder is rebuilt only when the root's parts are a prefix of the saved
                // parts. Example: root [A, B] and saved [A, B, C, T.txt] walk from otherRoot into
                // C, skipping the last part because it is the file itself. A part that cannot be
                // found leaves currentFolder null, which refresh shows as the root.
                if (savedParts != null && currentParts != null) {
                    if (currentParts.size() < savedParts.size()) {
                        int ii;

                        for (ii = 0; ii < currentParts.size(); ++ii) {
                            if (!savedParts.get(ii).equals(currentParts.get(ii))) {
                                break;
                            }
                        }

                        // Rebuild the folder path from the templates root...
                        if (ii >= currentParts.size()) {
                            currentFolder = otherRoot;
                            for (ii = currentParts.size(); ii < savedParts.size() - 1; ++ii) {
                                if (currentFolder != null)
                                    currentFolder = currentFolder.findFile(savedParts.get(ii));
                            }
                        }
                    }
                }
            }
        }

        refresh();
    }

    /**
     * Stores a selection without redrawing; bindView navigates to it the next time the view is
     * bound.
     */
    public void setSelection(String path, boolean isFileSelection) {
        selectedPath = path;
        useFileSelection = isFileSelection;
    }
}
