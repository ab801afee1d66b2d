/*
 * Copies content named by a Uri into a local file path, and finds files that sit next to a given
 * file. copyFromUri opens the Uri through the main activity's content resolver, or falls back to
 * reading the Uri's path as a plain file. It hands the stream to copyToFile, which opens the
 * destination and lets copyStream move the bytes over file channels and fill a CopyResult.
 * openSiblingStream resolves the base name either as a file path or as a document Uri, and returns
 * an open stream for a sibling matched by name, or null. The copy path relies on
 * MainActivity.getInstance() returning the running activity.
 */
package com.prisavia.common;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.prisavia.woad.MainActivity;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import com.prisavia.woad.R;

public abstract class ContentFileUtils {

    public static CopyResult copyFromUri(final Uri uri, final String fileName) {
        // Starts as incomplete with zero bytes, which is what callers get back when every attempt
        // fails.
        CopyResult copyResult = new CopyResult();
        try {
            final ContentResolver resolver = MainActivity.getInstance().getApplicationContext().getContentResolver();
            FileInputStream inputStream = (FileInputStream)resolver.openInputStream(uri);
            copyResult = copyToFile(inputStream, fileName);
        } catch (FileNotFoundException e) {
            // Fallback for Uris whose path is a real filesystem path that the resolver could not
            // open.
            final File file = new File(uri.getPath());
            try {
                final FileInputStream inputStream = new FileInputStream(file);
                copyResult = copyToFile(inputStream, fileName);
            } catch (FileNotFoundException eInner) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        MainActivity.getInstance().getString(R.string.error_copy_file_reason, fileName, eInner.getMessage()), true, true);
            }
        }
        return copyResult;
    }

    /**
     * Copies the whole input by one channel transfer from offset 0; an IOException leaves the
     * result incomplete with zero bytes and shows nothing to the user.
     */
    private static CopyResult copyStream(final FileInputStream inputStream, final FileOutputStream outputStream, final String fileName) {
        CopyResult copyResult = new CopyResult();
        if (null != outputStream) {
            try (FileChannel inputChannel = inputStream.getChannel();
                 FileChannel outputChannel = outputStream.getChannel()) {
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                // Flushed and closed here so the data is written out before success is recorded;
                // the try block closes both channels again when it exits.
                outputStream.flush();
                outputStream.close();
                // Records the source channel's size as the byte count.
                copyResult.setBytesCopied(inputChannel.size());
                copyResult.setComplete(true);
            } catch (IOException e) {
                // NOP
            }
        } else {
            // Tell the user that the file could not be copied.
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, MainActivity.getInstance().getString(R.string.error_copy_file, fileName), true, true);
        }
        return copyResult;
    }

    /**
     * A null input yields the default incomplete result; the FileOutputStream constructor creates
     * or truncates the destination and throws FileNotFoundException if it cannot be opened, which
     * propagates to copyFromUri.
     */
    private static CopyResult copyToFile(final FileInputStream inputStream, final String fileName) throws FileNotFoundException {
        CopyResult copyResult = new CopyResult();
        if (null != inputStream) {
            final FileOutputStream outputStream = new FileOutputStream(fileName);
            copyResult = copyStream(inputStream, outputStream, fileName);
        }
        return copyResult;
    }

    /**
     * Returns an open stream for siblingFileName in the same directory as baseFileName, or null
     * when nothing matches or opening fails; the caller owns the returned stream and must close
     * it.
     */
    public static InputStream openSiblingStream(final Context context, final String baseFileName, final String siblingFileName) {
        InputStream inputStream = null;
        final Uri baseUri = Uri.parse(baseFileName);
        if (null != baseUri) {
            if (baseUri.getScheme().equals("file")) {
                final File baseFile = new File(baseUri.getPath());
                final File baseDirectory = baseFile.getParentFile();
                if (null != baseDirectory) {
                    // First try the easy way.
                    final File siblingFile = new File(baseDirectory, siblingFileName);
                    if (siblingFile.exists()) {
                        try {
                            inputStream = new FileInputStream(siblingFile);
                        } catch (FileNotFoundException ignored) {
                            // We are already set to return null if we run into this.
                        }
                    }
                    // If this didn't work try a brute-force search.
                    if (null == inputStream) {
                        // Case-insensitive scan, so asking for readme.txt finds README.TXT; a
                        // match that cannot be opened is skipped and the scan goes on.
                        final File[] files = baseDirectory.listFiles();
                        if (null != files) {
                            for (final File f : files) {
                                if (f.getName().equalsIgnoreCase(siblingFileName)) {
                                    try {
                                        inputStream = new FileInputStream(f);
                                        break;
                                    } catch (FileNotFoundException ignored) {
                                        // We are already set to return null if we run into this.
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (baseUri.isHierarchical()) {
                // Handle hierarchical Uris through the document API.
                DocumentFile baseFile = DocumentFile.fromSingleUri(context, baseUri);
                if (null != baseFile) {
                    DocumentFile baseDirectory = baseFile.getParentFile();
                    // The tree-Uri fallback below is only attempted on API 21 and above.
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (null == baseDirectory) {
                            // Without a parent, derive the directory from the original path string
                            // and open it as a tree Uri instead of a single Uri.
                            final List<String> segments = Arrays.asList(baseUri.getLastPathSegment().split(File.separator));
                            if (!segments.isEmpty()) {
                                final String finalSegment = segments.get(segments.size()-1);
                                int pos = baseFileName.lastIndexOf(finalSegment);
                                // Retry with the encoded name because the string may hold it
                                // percent-encoded, e.g. my file.txt appears as my%20file.txt.
                                if (-1 == pos) pos = baseFileName.lastIndexOf(Uri.encode(finalSegment));
                                if (-1 != pos) baseDirectory = DocumentFile.fromTreeUri(context, Uri.parse(baseFileName.substring(0, pos)));
                            }
                        }
                    }

                    if (null != baseDirectory) {
                        // Search the directory for a file with a matching name, ignoring case.
                        for (final DocumentFile siblingFile : baseDirectory.listFiles()) {
                            if (siblingFile.isFile() && siblingFileName.equalsIgnoreCase(siblingFile.getName())) {
                                final ContentResolver resolver = context.getContentResolver();
                                try {
                                    inputStream = resolver.openInputStream(siblingFile.getUri());
                                } catch (FileNotFoundException ignored) {
                                    // We are already set to return null if we run into this.
                                }
                                // Stops at the first matching name even when opening it failed, so
                                // a later match is never tried.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return inputStream;
    }
}
