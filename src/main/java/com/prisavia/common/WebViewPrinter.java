package com.prisavia.common;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Prints an HTML page: the page is loaded into a WebView of its own, and once it has loaded, the
 * system print dialog is opened for it under the document name.
 */
public class WebViewPrinter {
    // Held until printing starts, so the view is not collected while the page loads.
    private WebView webView = null;

    public void print(Context context, String html, String documentName) {
        if (context == null || html == null)
            return;
        WebView view = new WebView(context);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView page, String url) {
                PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                if (printManager != null)
                    printManager.print(documentName, page.createPrintDocumentAdapter(documentName),
                            new PrintAttributes.Builder().build());
                webView = null;
            }
        });
        webView = view;
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
