package com.prisavia.woad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.prisavia.common.FileBrowserDialog;

import app.settings.NmeaSource;

/**
 * Adds a file from the app's storage folder to a message: a file browser opens on that folder,
 * and the file picked is attached as if it had come back from the system's file picker.
 */
public class AddAttachmentDialog {
    private final MessageWithAttachments message;

    AddAttachmentDialog(MessageWithAttachments message) {
        this.message = message;
    }

    public void show(Context context) {
        if (context == null || message == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DocumentFile folder = new NmeaSource().getSelectedStorage(context, prefs);
        if (folder != null && folder.exists()) {
            FileBrowserDialog browser = new FileBrowserDialog(MainActivity.getInstance());
            browser.setListener(uri -> {
                // Closing the browser without a choice attaches nothing.
                if (uri != null)
                    message.attachFromIntent(new Intent().setData(uri));
            });
            browser.setCurrentEntry(folder);
            browser.show();
        }
    }
}
