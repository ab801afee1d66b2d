/*
 * Once any loaded page other than about:blank finishes, runs a script that disables every checkbox
 * input, then passes the event on to the base client.
 */
package com.prisavia.woad;

import android.webkit.WebView;

public class CheckboxDisablingWebClient extends BaseFormWebViewClient {
    public CheckboxDisablingWebClient(WebViewChromeHandler chrome_handler) {
        super(chrome_handler);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // The blank page is matched case-insensitively and gets no script.
        if (!url.equalsIgnoreCase("about:blank")) {
            runJavascript(
                    webView,
                    "var checkboxes = document.querySelectorAll(\"input[type='checkbox']\"); " +
                            "checkboxes.forEach(function(checkbox) { " +
                            "checkbox.disabled = true; " +
                            "})"
            );
        }
        super.onPageFinished(webView, url);
    }
}
