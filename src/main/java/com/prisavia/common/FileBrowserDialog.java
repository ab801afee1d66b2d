package com.prisavia.common;

import android.app.Activity;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A dialog that browses a folder: it lists the subfolders and the files with the chosen
 * extension. Picking a subfolder opens it, picking a file hands its Uri to the listener; closing
 * the dialog without a choice hands over null.
 */
public class FileBrowserDialog {
    public interface Listener {
        void onFileSelected(Uri uri);
    }

    private final Activity activity;
    private Listener listener = null;
    private String extension = null;
    private DocumentFile currentEntry = null;

    public FileBrowserDialog(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only files whose name ends in "." and this extension (any case) are listed.
     */
    public void setExtensionFilter(String extension) {
        this.extension = extension;
    }

    public void setCurrentEntry(DocumentFile entry) {
        this.currentEntry = entry;
    }

    public void show() {
        if (activity == null || currentEntry == null)
            return;
        final List<DocumentFile> entries = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        DocumentFile parent = currentEntry.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add("..");
        }
        DocumentFile[] children = currentEntry.listFiles();
        Arrays.sort(children, Comparator.comparing(f -> String.valueOf(f.getName())));
        for (DocumentFile child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                entries.add(child);
                names.add(name + "/");
            } else if (extension == null || (name != null
                    && name.toLowerCase(Locale.US).endsWith("." + extension.toLowerCase(Locale.US)))) {
                entries.add(child);
                names.add(name);
            }
        }
        final boolean[] answered = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentEntry.getName());
        builder.setItems(names.toArray(new CharSequence[0]), (dialog, which) -> {
            answered[0] = true;
            DocumentFile chosen = entries.get(which);
            if (chosen.isDirectory()) {
                currentEntry = chosen;
                show();
            } else if (listener != null) {
                listener.onFileSelected(chosen.getUri());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setOnDismissListener(dialog -> {
            if (!answered[0] && listener != null)
                listener.onFileSelected(null);
        });
        builder.show();
    }
}
