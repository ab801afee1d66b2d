package app.documents;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Represents a document as defined by the Storage Access Framework
 */
public abstract class DocumentFile {
    /**
     * Null for documents made by the static factories; children made by listFiles or createFile
     * point back to their creator.
     */
    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    /**
     * Create a {@link DocumentFile} that represents the given {@link File}.
     */
    public static DocumentFile fromFile(File file) {
        // The result has no parent, so getParentFile returns null even when the file has a parent
        // directory.
        return new RawDocumentFile(null, file);
    }

    /**
     * Create a {@link DocumentFile} that represents the given
     * {@link DocumentsContract} Uri.
     */
    public static DocumentFile fromSingleUri(Context context, Uri documentUri) {
        return new SingleUriDocumentFile(null, context, documentUri);
    }

    /**
     * Create a {@link DocumentFile} representing the filesystem tree rooted at
     * the given {@link DocumentsContract} Uri. This is only useful on devices
     * running {@link android.os.Build.VERSION_CODES#LOLLIPOP} or later, and will
     * return null when called on earlier platforms.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        // Tree document URIs need API 21, so earlier platforms get null and callers must handle
        // it.
        if (Build.VERSION.SDK_INT >= 21) {
            // The tree URI is turned into the URI of the tree's root document; the result wraps
            // that document, not the raw tree URI.
            String documentId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri dtu = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);

            return new TreeDocumentFile(null, context, dtu);
        } else {
            return null;
        }
    }

    /**
     * Create a new file document under this file (if supported).
     *
     * @param mimeType Mime type for the file document.
     * @param displayName Name of the file document.
     * @return File document representing the new file, or null if the underlying document provider
     *     failed to create the file document.
     * @throws UnsupportedOperationException if the underlying document provider does not support
     *     creating new file documents.
     */
    public abstract DocumentFile createFile(String mimeType, String displayName);

    /**
     * Return a Uri for this document.
     * @return Uri representing the underlying document.
     */
    public abstract Uri getUri();

    /**
     * Get the filename of this file.
     */
    public abstract String getName();

    /**
     * If an asset is a directory.
     * @return True if the asset is a directory. False otherwise.
     */
    public abstract boolean isDirectory();

    /**
     * If an asset is a file.
     * @return True if the asset is a file. False otherwise.
     */
    public abstract boolean isFile();

    /**
     * If an asset exists.
     * @return This asset exists.
     */
    public abstract boolean exists();

    /**
     * Checks if the asset can be read from.
     * @return True if the asset can be read.
     */
    public abstract boolean canRead();

    /**
     * Get a list of files under this directory.
     *
     * @return Array of files under this directory.
     */
    public abstract DocumentFile[] listFiles();

    /**
     * Delete a document.
     * @return True if the file was successfully deleted.
     */
    public abstract boolean delete();

    /**
     * Return the parent file of this document.
     *
     * @return Parent of this document, or null if this is the root document.
     */
    public DocumentFile getParentFile() {
        return parent;
    }

    /**
     * Search in a directory for a file with a given name.
     *
     * @param displayName Name of file to find.
     * @return File object representing the file with given displayName or null.
     */
    public DocumentFile findFile(String displayName) {
        // Linear scan that returns the first match in listFiles order. A null displayName throws
        // NullPointerException, a child with a null name never matches, and subclasses whose
        // listFiles throws make this throw too.
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }

        return null;
    }
}
