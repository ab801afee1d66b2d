/*
 * File-backed implementation of DocumentFile that maps each operation directly onto java.io.File
 * calls. Children from listFiles and files from createFile are wrapped with this instance as their
 * parent, so getParentFile walks back up the chain that produced them. Directory deletion empties
 * the tree depth-first through deleteContents before removing the directory itself.
 */
package app.documents;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

class RawDocumentFile extends DocumentFile {
    private File file;

    RawDocumentFile(DocumentFile parent, File file) {
        super(parent);
        this.file = file;
    }

    /**
     * Deletes all children recursively and logs each failure
     * @param fileOrDirectory is the folder whose contents to delete
     */
    private static boolean deleteContents(File fileOrDirectory) {
        // listFiles returns null for a plain file or on an I/O error, so the loop below is skipped
        // and the result stays true.
        File[] files = fileOrDirectory.listFiles();
        boolean success = true;

        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    // Subdirectories are emptied first because File.delete fails on a non-empty
                    // directory.
                    success &= deleteContents(child);
                }

                if (!child.delete()) {
                    Log.w("DocumentFile", "Failed to delete " + child);
                    success = false;
                }
            }
        }

        return success;
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        // Tack on extension when valid MIME type provided
        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

        if (extension != null) {
            // For example, "image/png" usually maps to "png", turning "photo" into "photo.png"; an
            // unknown type leaves the name as given.
            displayName += "." + extension;
        }

        File target = new File(file, displayName);

        try {
            // The boolean result is not checked, so an already existing file is still wrapped and
            // returned.
            target.createNewFile();

            return new RawDocumentFile(this, target);
        } catch (IOException e) {
            Log.w("DocumentFile", "Failed to createFile: " + e);
        }

        return null;
    }

    @Override
    public boolean delete() {
        // The emptying result is ignored; the return value comes only from deleting this file,
        // which fails if any child remained.
        deleteContents(file);

        return file.delete();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public DocumentFile[] listFiles() {
        ArrayList<DocumentFile> result = new ArrayList<DocumentFile>();
        File[] files = file.listFiles();

        // A null listing (not a directory, or a read error) yields an empty array rather than
        // null.
        if (files != null) {
            for (File child : files) {
                result.add(new RawDocumentFile(this, child));
            }
        }

        return result.toArray(new DocumentFile[result.size()]);
    }
}
