package com.prisavia.woad;

import androidx.documentfile.provider.DocumentFile;

import app.settings.NmeaSource;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;

/**
 * Handle getting a file ready to use for importing stuff. The client decides
 * how to read the file contents.
 */
abstract class FileImportTask implements Runnable {
    /**
     * Both are set in startImport before the reader thread starts, so run() on that thread sees
     * them.
     */
    private DocumentFile document = null;
    private String path = null;

    /**
     * @return document reference for use in reading from file
     */
    public DocumentFile getDocument() { return document; }

    /**
     * @return path of the file to import
     */
    public String getPath() { return path; }
    //==============
    // Client methods

    /**
     * Used to start the flow to import from a file.
     * @param ctx context to use for picking the file
     */
    public void startImport(Context ctx) {
        // A null context does nothing and shows no message.
        if (ctx != null) {
            NmeaSource picker = new NmeaSource();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            DocumentFile readFile;
            // The document and path are stored before start(), so the new thread is guaranteed to
            // see them.
            if ((readFile = picker.getSelectedStorage(ctx, prefs)) != null) {
                setDocument(readFile);
                setPath(readFile.getUri().getPath());
                Thread readThread = new Thread(this);
                // The name comes from the subclass and helps tell reader threads apart.
                readThread.setName(getThreadName());
                readThread.start();
            } else
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, MainActivity.getInstance().getString(R.string.error_no_find_file, path), true, true);
        }
    }

    //=============
    // Local methods

    /**
     * Set a reference to the document. This is the file we want to import.
     * @param file document that can be read
     */
    public void setDocument(DocumentFile file) { this.document = file; }

    /**
     * @param path_ path of the file to import
     */
    public void setPath(String path_) { this.path = path_; }
    //=============
    // Abstract methods

    /**
     * @return name of this reader, displayed for debug mainly
     */
    public abstract String getThreadName();
}
