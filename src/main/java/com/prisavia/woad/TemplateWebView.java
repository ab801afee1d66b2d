/*
 * A WebView that keeps a reference to the Bundle it last restored from or was given. The static
 * loadHtml writes an HTML string to a private app file and loads that file by its file URI.
 */
package com.prisavia.woad;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TemplateWebView extends WebView {

    private Bundle bundle = null;

    public TemplateWebView(Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false when the context is null or any IOException occurs; true only after loadUrl
     * has been called.
     */
    public static boolean loadHtml(final WebView webView, final Context context, final String body) {
        boolean result = false;
        if (context == null) return result;
        //
        // Save the text to a file
        //
        String filename = "intermediate.html";

        try {
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                File file = new File(context.getFilesDir(), filename);
                // getBytes uses the platform default charset.
                byte[] bytes = body.getBytes();
                outputStream.write(bytes);
                outputStream.flush();
                webView.loadUrl(file.toURI().toString());
                result = true;
            } finally {
                // Closing in finally releases the stream even when the write fails.
                outputStream.close();
            }
        } catch (final IOException ignored) {
        }
        return result;
    }

    // Restore the WebView instance state and hold onto the bundle passed in
    public void restoreBundle(final Bundle savedInstanceState) {
        restoreState(savedInstanceState);
        // Kept so getBundle returns the state this view was last restored from or given through
        // setBundle.
        bundle = savedInstanceState;
    }

    // Getter for the bundle data
    //
    public Bundle getBundle() {
        return bundle;
    }

    // Setter for the bundle
    //
    public void setBundle(final Bundle savedInstanceState) {
        bundle = savedInstanceState;
    }
}
