/*
 * Shows one message's HTML page in a WebView under a toolbar menu. newInstance keeps the page, the
 * message and an export file name in plain fields. onCreateView uses those fields to set up the
 * WebView and load the page, and the menu handler uses them again later. Scripts in the page may
 * run and read files, and ConfirmingChromeClient answers every confirm() dialog they raise with
 * yes.
 */
package com.prisavia.woad;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class MessageViewFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener {
    //region Fields
    public MessageViewFragment() {
    }
    public static class ConfirmingChromeClient extends WebChromeClient {
        @Override
        public boolean onJsConfirm(final WebView webView, final String url, final String message, final JsResult result) {
            // Accept every confirm() dialog without asking the user
            result.confirm();
            // Returning true tells the WebView the dialog has been dealt with, so no system dialog
            // appears and the page's confirm() call gets true.
            return true;
        }
    }

    private TemplateWebView webView = null;
    /**
     * These three are set only by newInstance and are not stored in the fragment's arguments, so a
     * fragment the system re-creates starts with all of them null.
     */
    private MessageWithAttachments message = null;
    private String html = null;
    private String fileName = null;
    //endregion

    //region Fragment View
    public static MessageViewFragment newInstance(final String html, final MessageWithAttachments message, final String fileName) {
        MessageViewFragment f = new MessageViewFragment();
        f.html = html;
        f.message = message;
        f.fileName = fileName;
        return f;
    }

    @Override
    public View onCreateView(
        @NonNull final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_message_view, container, false);
        setupToolbar(this, view, R.id.message_toolbar, R.menu.message_menu);

        // This stays null if the layout has no view with this id; then no settings or page are
        // applied, and the share action is passed null.
        webView = view.findViewById(R.id.webView);
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            if (settings != null) {
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                applyForceDark(settings);
            }
            webView.computeScroll();
            BaseFormWebViewClient webViewClient = new CheckboxDisablingWebClient(null);
            webViewClient.setMessage(message);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new ConfirmingChromeClient());
            // A screen the system re-created has lost the page that newInstance handed in
            if (html == null) html = "";
            // Fall back to loading the html directly when the template view did not load it
            if (!TemplateWebView.loadHtml(webView, getContext(), html)) {
                // Base64 keeps characters such as '#' and '%' in the markup from being read as URL
                // syntax by loadData.
                webView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //endregion

    //region Menus
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        if (itemId == R.id.view_export) {
            // view_export only closes this screen, by popping the top entry of the activity's back
            // stack.
            MainActivity.getInstance().getSupportFragmentManager().popBackStack();
            handled = true;
        } else if (itemId == R.id.view_share) {
            // view_share renders the current WebView to a PDF, passing the file name and page HTML
            // that were set by newInstance.
            com.prisavia.common.CoordinateUtils.exportWebViewPdf(webView, getContext(), fileName, html);
            handled = true;
        }
        // Unknown item ids return false, so the click can be handled elsewhere.
        return handled;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //endregion
}
