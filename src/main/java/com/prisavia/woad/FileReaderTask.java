/*
 * Opens a document URI through the content resolver and, once a stream is open, starts a new
 * thread that runs this task's run method, which subclasses supply along with the thread name.
 * openUri must finish its work first: it stores the stream and path before the thread starts, so
 * run can read the stream through getStream. Each failure to resolve or open the URI shows an
 * error message instead, and a null context does nothing at all.
 */
package com.prisavia.woad;

import android.content.Context;
import android.net.Uri;

import com.prisavia.common.SeverityLevel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

// 
// #--------------------------------#
// | OVERVIEW                       |
// #--------------------------------#
// This class opens a file given by its URI and reads it on its own thread.
//
abstract class FileReaderTask implements Runnable {
	/**
	 * Null until openUri opens the URI; it is set before the reader thread starts.
	 */
	private FileInputStream stream;
    private String path;

    FileReaderTask() {
        stream = null; path = null;
    }

    public abstract String getThreadName();

    public FileInputStream getStream() { return(stream); }

    public void openUri(Uri sourceUri, Context context) {
        if (context != null) {
            final androidx.documentfile.provider.DocumentFile docFromUri =
                    androidx.documentfile.provider.DocumentFile.fromSingleUri(context, sourceUri);

            if (docFromUri != null) {
                try {
                    setStream((FileInputStream) context.getContentResolver().openInputStream(docFromUri.getUri()));
                    // A null stream from the content resolver is reported as a missing file with
                    // no detail text.
                    if (stream != null) {
                        setPath(docFromUri.getUri().getPath());

                        // Read the file on a separate thread to free up the calling thread
                        Thread tThread = new Thread(this);

                        tThread.setName(getThreadName());
                        // The new thread runs this object's run method, and stream and path are
                        // already set at this point.
                        tThread.start();
                    } else {
                        MainActivity.showMessage(
                                SeverityLevel.SEVERITY_LEVEL_ERROR,
                                MainActivity.getInstance().getString(R.string.failFindFileMsg, sourceUri.getPath(), null),
                                true, true);
                    }
                } catch (FileNotFoundException fileNotFound) {
                    // The exception's message fills the detail argument that the other error paths
                    // leave null.
                    MainActivity.showMessage(
                            SeverityLevel.SEVERITY_LEVEL_ERROR,
                            MainActivity.getInstance().getString(R.string.failFindFileMsg, sourceUri.getPath(), fileNotFound.getMessage()),
                            true, true);
                }
            } else {
                MainActivity.showMessage(
                        SeverityLevel.SEVERITY_LEVEL_ERROR,
                        MainActivity.getInstance().getString(R.string.failFindFileMsg, sourceUri.getPath(), null),
                        true, true);
            }
        }
    }

    public void setStream(FileInputStream fileInputStream) {
        stream = fileInputStream;
    }

    public void setPath(String targetPath) {
        path = targetPath;
    }
}
