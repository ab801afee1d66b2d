/*
 * Shows a message's HTML form template in a WebView so the user can fill it in, then send it,
 * reset it, export it as PDF or leave from the toolbar menu. newInstance copies the template body
 * and form name out of the message, and onCreateView either loads that HTML or restores saved
 * WebView data. Saving state writes page, name, message and a webview flag into the Bundle, and
 * also submits the form once with validation and dialogs switched off. Downloads from the page are
 * turned into a script that runs in the page and hands data to the bridge registered as WoAD.
 */
package com.prisavia.woad;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.appcompat.widget.Toolbar;

import com.prisavia.common.CoordinateUtils;

/**
 * Viewing and editing an HTML message template
 */
public class MessageTemplateNewFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener {

    private TemplateWebView webView = null;
    private FormWebViewClient webViewClient = null;
    private WebViewChromeHandler chromeClient = null;
    private MessageWithAttachments message = null;
    private String page = null;
    private String name = null;

    private void handleDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The download URL and the chrome client's last prompt result are built into a script, and
        // loading it runs it inside the current page rather than fetching the URL natively.
        String script = BlobDownloadBridge.buildBlobScript(url, chromeClient.getPromptResult());
        webView.loadUrl(script);
    }

    private void loadContent() {
        // When the helper reports that it handled the page, the fallback below is skipped.
        if (TemplateWebView.loadHtml(webView, getContext(), page))
            return;
        // Base64 encoding keeps characters such as '#' or '%' in the HTML from being read as part
        // of the data URL.
        webView.loadData(Base64.encodeToString(page.getBytes(), Base64.NO_PADDING), "text/html", "base64");
    }

    /**
     * The message and its template are dereferenced here, so neither may be null.
     */
    public static MessageTemplateNewFragment newInstance(MessageWithAttachments message) {
        MessageTemplateNewFragment f = new MessageTemplateNewFragment();
        f.message = message;
        f.page = message.message.getTemplate().getBodyText().toString();
        f.name = message.message.getTemplate().getFormName();
        return f;
    }

    // stores the state and submits the form once with validation and dialogs turned off
    private void saveState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putString("page", page);
        outState.putString("name", name);
        outState.putParcelable("message", message);
        if (webView != null) {
            // A flag of 1 makes onCreateView restore the saved bundle data instead of reloading
            // the page HTML.
            outState.putInt("webview", 1);
            webView.saveState(outState); // saves history (!)
            webView.setBundle(outState); // saves our own "bundle" data
            // Setting formnovalidate on every submit button lets the click below submit even when
            // required fields are empty.
            final String noChecks = "var buttons = document.querySelectorAll(\"input[type='submit']\"); " +
                    "for (var i = 0; i < buttons.length; i++) { buttons[i].setAttribute(\"formnovalidate\", true); }";
            BaseFormWebViewClient.runJavascript(webView, noChecks);
            // only the first button is clicked
            chromeClient.setDialogsEnabled(false);
            // Dialogs are turned off just before this click, so the submit triggered while saving
            // shows no prompts.
            final String clickButton = "var button = document.querySelector(\"input[type='submit']\"); button.click();";
            BaseFormWebViewClient.runJavascript(webView, clickButton);
            // The attribute is removed again so that a later Send from the menu validates the
            // form.
            final String restoreChecks = "var buttons = document.querySelectorAll(\"input[type='submit']\"); " +
                    "for (var i = 0; i < buttons.length; i++) { buttons[i].removeAttribute(\"formnovalidate\"); }";
            BaseFormWebViewClient.runJavascript(webView, restoreChecks);
        } else {
            // A flag of 0 makes the next onCreateView load the page from page.
            outState.putInt("webview", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message_template, container, false);
        // toolbar
        setupToolbar(this, view, R.id.messageTemplate, R.menu.cancel_send);
        // look for the child we need
        webView = view.findViewById(R.id.messageTemplate_webView);
        if (webView != null) {
            // The chrome client gets the form name, and the WebView client below wraps it and
            // receives the message.
            chromeClient = new WebViewChromeHandler(getContext(), name);
            // FormWebViewClient is our own WebViewClient
            webViewClient = new FormWebViewClient(chromeClient);
            webViewClient.setMessage(message);
            // A scale of 0 leaves the initial zoom to the WebView default.
            webView.setInitialScale(0);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            webView.setPadding(0, 0, 0, 0);
            webView.setScrollbarFadingEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setWebViewClient(webViewClient);
            // do NOT change this name: the injected download script calls it
            webView.addJavascriptInterface(new BlobDownloadBridge(getContext(), webView), "WoAD");
            webView.requestFocus();
            // Every download request goes to handleDownload, which turns it into script run in the
            // page.
            webView.setDownloadListener(((url, userAgent, contentDisposition, mimeType, contentLength) ->
                    MessageTemplateNewFragment.this.handleDownload(url, userAgent, contentDisposition, mimeType, contentLength)));
            WebSettings webSettings = webView.getSettings();
            if (webSettings != null) {
                webSettings.setAllowFileAccess(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setJavaScriptEnabled(true); // allows us to execute the clicking of the button
                webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NORMAL);
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setSupportZoom(true);
                webSettings.setUseWideViewPort(false);
                applyForceDark(webSettings);
            }
            webView.setWebChromeClient(chromeClient);
            // did we actually save the web view state last time we were here?
            if ((savedInstanceState != null) && (savedInstanceState.getInt("webview") != 0)) {
                // In this branch the page is not reloaded from page; only the fragment's own
                // bundle data is put back.
                webView.restoreBundle(savedInstanceState); // restore our own "bundle" data
            } else {
                // Reached on first creation, or when the last save had no WebView.
                loadContent();
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving state here also submits the form in the page, as a side effect of saveState.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    // Handle action bar menu item clicks here.

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_send) {
            if (webView != null) {
                // we can now allow the dialogs to appear
                chromeClient.setDialogsEnabled(true);
                // Dialogs and form submit are both enabled before the click, so this submit runs
                // as a real send, unlike the silent one made while saving.
                webViewClient.enableFormSubmit();
                // simulate button "click" to send
                final String clickButton = "var button = document.querySelector(\"input[type='submit']\"); button.click();";
                BaseFormWebViewClient.runJavascript(webView, clickButton);
            }
            return true;
        } else if (id == R.id.menu_reset) {
            if (webView != null) {
                // Returns every form to its initial values without reloading the page.
                final String resetForms = "var forms = document.querySelectorAll(\"form\"); " +
                        "for(var i=0; i<forms.length; i++) { forms[i].reset(); }";
                BaseFormWebViewClient.runJavascript(webView, resetForms);
            }
            return true;
        } else if (id == R.id.menu_export_pdf) {
            Bundle bundle = new Bundle();
            // The Bundle is only a scratch target: saveState is called for its side effect of
            // submitting the form, and the Bundle is then dropped.
            saveState(bundle);
            CoordinateUtils.exportWebViewPdf(webView, getContext(), name, page);
        } else if (id == R.id.menu_exit) {
            // ignore any changes and leave this fragment
            MainActivity.getInstance().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state, the fields set by newInstance stay as they are.
        if (savedInstanceState != null) {
            // restore state taken during saveState
            page = savedInstanceState.getString("page");
            name = savedInstanceState.getString("name");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The class loader is set so the Bundle can rebuild the MessageWithAttachments
                // Parcelable.
                savedInstanceState.setClassLoader(MessageWithAttachments.class.getClassLoader());
                message = savedInstanceState.getParcelable("message", MessageWithAttachments.class);
            } else {
                // Before Android 13 only the untyped getParcelable is available.
                message = savedInstanceState.getParcelable("message");
            }
        }
    }

}
