/*
 * Starts printing of the view it was built with, through CoordinateUtils.printWebView, the first
 * time any page finishes loading. It then sets the pageLoaded array it shares with
 * exportWebViewPdf, so later load events print nothing.
 */
package com.prisavia.common;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PrintPageClient extends WebViewClient {

    final boolean[] pageLoaded;
    final WebView webView;
    final Context context;
    final String templateName;

    PrintPageClient(boolean[] pageLoaded, WebView webView, Context context, String templateName) {
        this.pageLoaded = pageLoaded;
        this.webView = webView;
        this.context = context;
        this.templateName = templateName;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!pageLoaded[0]) {
            CoordinateUtils.printWebView(this.webView, context, templateName);
            pageLoaded[0] = true;
        }
    }

}
