/*
 * Wraps one document Uri with no tree context. Queries go through DocumentFileUtils, and deletion
 * goes through DocumentsContract. Creating and listing children throw
 * UnsupportedOperationException, because a single document Uri gives no way to reach its children.
 */
package app.documents;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

class SingleUriDocumentFile extends DocumentFile {
    private Context context;
    private Uri uri;

    SingleUriDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean canRead() {
        return DocumentFileUtils.canRead(this.context, this.uri);
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete() {
        try {
            // Any exception from the provider, such as missing permission or an unsupported
            // delete, is swallowed and reported as false.
            return DocumentsContract.deleteDocument(this.context.getContentResolver(), this.uri);
        } catch (Exception e) {
            /* no op */
        }

        return false;
    }

    @Override
    public boolean exists() {
        return DocumentFileUtils.exists(this.context, this.uri);
    }

    @Override
    public String getName() {
        return DocumentFileUtils.getName(this.context, this.uri);
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public boolean isDirectory() {
        return DocumentFileUtils.isDirectory(this.context, this.uri);
    }

    @Override
    public boolean isFile() {
        return DocumentFileUtils.isFile(this.context, this.uri);
    }

    @Override
    public DocumentFile[] listFiles() {
        throw new UnsupportedOperationException();
    }
}
