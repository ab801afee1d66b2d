/*
 * Shows a preference dialog that lets the user move down into and back up through readable folders
 * below a root directory, and on confirmation writes the chosen folder's path into the preference
 * it was opened for. newInstance stores the preference key and root path as arguments, and
 * onCreate rebuilds the root from them after the framework recreates the dialog.
 * onCreateDialogView binds the list and header views and may start at a previously saved folder.
 * onStart disables the positive button before refreshList fills the list. Each list click moves
 * currentDir and rebuilds the list, and a positive close passes currentDir to applySelection.
 */
package app.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.PreferenceFolderSelectionSubdirectory;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.io.File;
import java.util.Arrays;

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public class FolderPickerDialog extends PreferenceDialogFragmentCompat implements View.OnClickListener
    {
    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

        private FolderPickerDialog(File root, File current) {
            super();

            rootDir = root;
            currentDir = current;
            layout = null;
            textView = null;
            padding = 0;
            positive = null;

            if (current == null) {
                currentDir = rootDir;
            }
            // Registration has to happen before the fragment is created, which the constructor
            // guarantees; permission results are routed to handlePermissionResult.
            permissionRequest = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    result -> handlePermissionResult(result));
        }

        /**
         * Public no-argument constructor used when the framework recreates the dialog; both
         * directories start null here and onCreate restores them from the arguments.
         */
        public FolderPickerDialog() {
            this(null, null);
        }

        private void addEntry(LinearLayout layout, int id, String display, String tag,
                              boolean scroll) {
            // The two-space prefix only indents the label away from its icon; onClick trims it off
            // again to recover the bare folder name.
            String pad = "  ";
            TextView v = new TextView(layout.getContext());
            v.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
            v.setText(pad + display);
            v.setOnClickListener(this);
            v.setGravity(Gravity.CENTER_VERTICAL);
            if (tag != null) {
                v.setTag(tag);
            }
            // Append at the end of the list.
            layout.addView(v, -1);
            if (scroll) {
                MainActivity.styleTextViewFromTheme(v, this.layout.getContext());
                layout.requestChildFocus(v, v);
            }
        }

        private void clearEntries() {
            if (layout != null) {
                layout.removeAllViews();
            }
        }

        private void refreshList() {
            if (layout == null || layout.getContext() == null) {
                return;
            }

            // A vanished or unreadable folder, or a null one after stepping above the filesystem
            // root, leaves the previous list and header on screen.
            if ((currentDir == null) || (! currentDir.exists()) || (! currentDir.canRead())) {
                return;
            }

            // listFiles returns null on an I/O error; the header and list then stay as they were,
            // but the positive button below is still enabled.
            File[] children = currentDir.listFiles();
            if (children != null) {
                textView.setText(currentDir.getAbsolutePath());
                textView.setPadding(padding, padding, padding, padding);

                // File ordering compares pathnames, case-sensitively on Android, so "Beta" sorts
                // before "alpha".
                Arrays.sort(children);
                clearEntries();

                // The ".." entry appears everywhere except at rootDir itself, so the list offers
                // no way above the root.
                if (! currentDir.equals(rootDir)) {
                    addEntry(layout, R.drawable.document_open, "..", "parent", false);
                }
                for (File child : children) {
                    if (child.isDirectory() && child.canRead()) {
                        addEntry(layout, R.drawable.folder_closed, child.getName(), "folder", false);
                    }
                }
            }

            // onStart disabled the button; it is enabled once a readable folder has been reached,
            // so Select cannot confirm before a listing was attempted.
            if (positive != null) {
                positive.setEnabled(true);
            }
        }

        private void handlePermissionResult(Boolean result) {
            if (result) {
                if (getContext() != null) {
                    refreshList();
                }
            } else {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                        MainActivity.getInstance().getString(R.string.permission_denied_storage_read),
                        true, false);
            }
        }

        /**
         * The key is stored under "key" and the root path under "root". A null key is not stored.
         */
        public static FolderPickerDialog newInstance(String key, File root) {
            FolderPickerDialog dialog;

            dialog = new FolderPickerDialog(root, null);
            Bundle args = new Bundle(2);
            // The base preference dialog finds its DialogPreference through the "key" argument, so
            // getPreference and applySelection depend on it.
            if (key != null) {
                args.putString("key", key);
            }
            if (root != null) {
                args.putString("root", root.getPath());
            }
            dialog.setArguments(args);
            return(dialog);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            // Only a dialog recreated through the no-argument constructor has a null root here; it
            // restarts at the root, not at the folder it last showed.
            if (rootDir == null && args != null && args.getString("root") != null) {
                rootDir = new File(args.getString("root"));
                currentDir = rootDir;
            }
        }

        private void applySelection() {
            DialogPreference pref;

            if (getContext() != null && currentDir != null) {
                pref = getPreference();
                if (pref instanceof PreferenceFolderSelectionSubdirectory) {
                    ((PreferenceFolderSelectionSubdirectory)pref).setSubdirectory(
                            Uri.fromFile(currentDir).getPath());
                }
            }
        }

        @Override
        public void onStart() {
            // The base onStart shows the dialog, and its buttons exist only from then on, so the
            // lookup must follow this call.
            super.onStart();
            AlertDialog  dialog;

            dialog = (AlertDialog)getDialog();
            if (dialog != null) {
                positive = dialog.getButton(android.app.Dialog.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setEnabled(false);
                }
            }
            refreshList();
        }

        @Override
        protected View onCreateDialogView(Context context) {
            View v;

            v = super.onCreateDialogView(context);
            if (v != null) {
                layout = v.findViewById(R.id.browser_list);
                textView = v.findViewById(R.id.current_dir);
                if (textView != null) {
                    MainActivity.styleTextViewFromTheme(textView, layout.getContext());
                    textView.setPadding(0, 0, 0, 0);
                    padding = textView.getLineHeight() / 2;
                }

                DialogPreference pref = getPreference();
                if (pref instanceof PreferenceFolderSelectionSubdirectory) {
                    String savedDir = ((PreferenceFolderSelectionSubdirectory)pref).getSubdirectory();
                    // A saved folder is reused only when its path string begins with the root
                    // path, e.g. root /data/x and saved /data/x/in; otherwise browsing starts
                    // where onCreate or the constructor placed it.
                    if (savedDir != null && (savedDir.startsWith(rootDir.getPath()))) {
                        currentDir = new File(savedDir);
                    }
                }
            }

            return(v);
        }

        @Override
        public void onDialogClosed(boolean positive) {
            if (positive) {
                applySelection();
            }
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            // Replaces the positive label with R.string.select; passing this selects the base
            // class's button handler, which records the press so onDialogClosed receives true.
            builder.setPositiveButton(R.string.select, this);
            super.onPrepareDialogBuilder(builder);
        }

        @Override
        public void onClick(View v) {
            // Every entry built by addEntry carries one of these two tags. Going up from the
            // filesystem root gives a null folder, which refreshList then ignores.
            if (v.getTag().toString().equals("parent")) {
                if (currentDir != null) {
                    currentDir = currentDir.getParentFile();
                }
            } else if (v.getTag().toString().equals("folder")) {
                String path = ((TextView) v).getText().toString().trim();
                File newDir = new File(currentDir, path);
                currentDir = newDir;
            }
            refreshList();
        }

        private final ActivityResultLauncher<String> permissionRequest;

        private File rootDir;
        private File currentDir;
        private LinearLayout layout;
        private TextView textView;
        private int padding;
        private Button positive;
    }
