/*
 * Document inside a Storage Access Framework tree, addressed by a Uri built from the tree Uri.
 * Attribute queries go through DocumentFileUtils. Creation, deletion and child listing go through
 * DocumentsContract and the content resolver. Every child or created document is built under the
 * same tree and gets this instance as its parent, so the result can be listed and navigated
 * further. Provider failures become null, false or an empty array rather than exceptions.
 */
package app.documents;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.ArrayList;

import util.IoUtils;

class TreeDocumentFile extends DocumentFile {
    private Context context;
    private Uri uri;

    TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    /**
     * Closes the given object quietly; runtime exceptions are still thrown
     */
    private static void closeQuietly(AutoCloseable closeable) {
        // A null cursor, as left when the query threw, is skipped. Checked exceptions from closing
        // are dropped, but runtime exceptions still propagate.
        if (closeable != null) {
            try {
                IoUtils.close(closeable);
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    private static Uri createDocument(Context context, Uri self, String mimeType, String displayName) {
        try {
            // Any failure, including a provider that cannot create documents, is turned into null
            // so createFile can report it.
            return DocumentsContract.createDocument(context.getContentResolver(), self, mimeType, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean canRead() {
        return DocumentFileUtils.canRead(this.context, this.uri);
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        Uri result = createDocument(this.context, this.uri, mimeType, displayName);

        if (result != null) {
            // The new document shares this context and records this instance as its parent.
            return new TreeDocumentFile(this, context, result);
        } else {
            return null;
        }
    }

    @Override
    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(this.context.getContentResolver(), this.uri);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean exists() {
        return DocumentFileUtils.exists(context, uri);
    }

    @Override
    public String getName() {
        return DocumentFileUtils.getName(context, uri);
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public boolean isDirectory() {
        return DocumentFileUtils.isDirectory(context, uri);
    }

    @Override
    public boolean isFile() {
        return DocumentFileUtils.isFile(context, uri);
    }

    @Override
    public DocumentFile[] listFiles() {
        ContentResolver resolver = context.getContentResolver();
        // The children Uri is derived from this document's own ID within the tree, so the query
        // lists this directory's direct children.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri));
        ArrayList<Uri> results = new ArrayList<>();
        Cursor c = null;

        try {
            // Only the document ID column is requested, because each child Uri is rebuilt from its
            // ID.
            c = resolver.query(childrenUri, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
            }, null, null, null);

            // If the resolver returns a null cursor, this call throws, and the catch below logs
            // it, leaving the results empty.
            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                // Each child Uri is built under the same tree Uri, so the child can be queried and
                // listed like this one.
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                results.add(documentUri);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            closeQuietly(c);
        }

        // If the query fails partway, the Uris collected before the failure are still returned.
        Uri[] result = results.toArray(new Uri[results.size()]);
        DocumentFile[] resultFiles = new DocumentFile[result.length];

        for (int i = 0; i < result.length; i++) {
            resultFiles[i] = new TreeDocumentFile(this, context, result[i]);
        }

        return resultFiles;
    }
}
