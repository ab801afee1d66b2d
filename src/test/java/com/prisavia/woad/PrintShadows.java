package com.prisavia.woad;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadows for the print and PDF jobs. Robolectric's WebView provider leaves saveWebArchive
 * and createPrintDocumentAdapter empty, and a WebView the code makes for itself is out of a test's
 * reach: PrintingWebView hands the archive callback its file name at once, gives a print adapter,
 * keeps the last WebView given a client and restores nothing from a null state. RecordingPrintManager
 * keeps the print call's job name and adapter in place of the system print dialog.
 */
final class PrintShadows {
    private PrintShadows() {
    }

    static void reset() {
        PrintingWebView.last = null;
        RecordingPrintManager.jobName = null;
        RecordingPrintManager.adapter = null;
    }

    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        static WebView last;
        @RealObject
        private WebView real;

        @Override
        @Implementation
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            last = real;
        }

        // A null state restores nothing, as on a device (Robolectric's shadow would throw).
        @Override
        @Implementation
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }

        @Implementation
        protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
            callback.onReceiveValue(basename);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                     CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                    CancellationSignal signal, WriteResultCallback callback) {
                }
            };
        }
    }

    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            adapter = documentAdapter;
            return null;
        }
    }
}
