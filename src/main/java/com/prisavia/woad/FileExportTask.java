package com.prisavia.woad;

import androidx.documentfile.provider.DocumentFile;

import app.settings.NmeaSource;
import app.settings.StoragePreferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Handle getting a file and stream ready to use for exporting stuff. The client decides
 * what file contents to write.
 */
abstract class FileExportTask implements Runnable {
    /**
     * Both are set in startExport before the writer thread starts, so run() on that thread sees
     * them.
     */
    private FileOutputStream stream = null;
    private String fileName = null;

    /**
     * @return output stream for use in writing to file
     */
    public FileOutputStream getStream() { return stream; }

    /**
     * @return name of file attached to the output stream
     */
    public String getFileName() { return fileName; }
    //==============
    // Client methods

    /**
     * Used to start the flow to export to a file.
     * @param ctx context to use for creating the output stream
     */
    public void startExport(Context ctx) {
        // A null context does nothing and shows no message.
        if (ctx != null) {
            StoragePreferences picker = new NmeaSource();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            DocumentFile dir = picker.getSelectedStorage(ctx, prefs);
            DocumentFile writeFile;
            if (dir != null) {
                // The file is created in the directory the picker returns, using the subclass's
                // MIME type and default file name.
                writeFile = dir.createFile(getMimeType(), getDefaultFileName());
                if (writeFile != null) {
                    try {
                        // The writer thread starts only if a stream comes back. An unopenable file
                        // shows an error instead.
                        setStream((FileOutputStream) ctx.getContentResolver().openOutputStream(writeFile.getUri()));
                        if (stream != null) {
                            setFileName(writeFile.getUri().getPath());
                            // run() executes on this new thread. Subclasses write to the stream
                            // there and close it.
                            Thread writeThread = new Thread(this);
                            writeThread.setName(getThreadName());
                            writeThread.start();
                        }
                    } catch (FileNotFoundException fnfe) {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                                MainActivity.getInstance().getString(R.string.error_no_write_file, writeFile.getUri().getPath(), fnfe.getMessage()),
                                true, true);
                    }
                } else
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, MainActivity.getInstance().getString(R.string.error_no_find_file, fileName), true, true);
            } else
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, MainActivity.getInstance().getString(R.string.error_no_find_file, fileName), true, true);
        }
    }

    //=============
    // Local methods

    /**
     *
     * @param stream output stream to use when writing to file
     */
    public void setStream(FileOutputStream stream) { this.stream = stream; }

    /**
     * @param fileName name of file attached to output stream
     */
    public void setFileName(String fileName) { this.fileName = fileName; }
    //=============
    // Abstract methods

    /**
     * @return name of this writer, displayed for debug mainly
     */
    public abstract String getThreadName();

    /**
     * @return the mime type for the file to be written. Using "*\/*" means any type may
     * be selected by the user; use something more specific like "text/xml" or "application/pdf"
     * for a specific file type
     */
    public abstract String getMimeType();

    /**
     * @return name for the default file
     */
    public abstract String getDefaultFileName();
}
