package com.prisavia.woad;

import android.webkit.WebView;

/**
 * WebViewClient class for use with an embedded WebView that is used to display or
 * edit a message.
 */
public class FormWebViewClient extends BaseFormWebViewClient {

    /**
     * Create the client.
     * @param host webview chrome handler host
     */
    public FormWebViewClient(WebViewChromeHandler host) {
        super(host);
    }

    /**
     * Only delegates to the base class, so page handling matches BaseFormWebViewClient exactly.
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
    }

}
