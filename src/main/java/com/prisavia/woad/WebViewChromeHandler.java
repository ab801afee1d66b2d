/*
 * Handles the browser-side callbacks of a WebView showing a page from sourceUrl. Each distinct
 * JavaScript console message is reported once, a few known alerts and every confirm are accepted
 * without asking, and prompts appear in a native text dialog. File inputs are answered through the
 * app's file browser, opened at the storage location chosen in preferences. Turning dialogsEnabled
 * off makes alerts and prompts non-interactive. The last text entered at a prompt stays readable
 * through getPromptResult. A pending file callback is held in fileCallback until a file is chosen
 * or a newer chooser request replaces it.
 */
package com.prisavia.woad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.prisavia.common.FileBrowserDialog;
import app.settings.FormDataFragment;
import com.prisavia.common.SeverityLevel;

import java.util.ArrayList;
import java.util.List;

public class WebViewChromeHandler extends WebChromeClient {
    /**
     * Static, so it is shared by every handler, and it is only ever added to: a message already
     * shown from any instance is not shown again while the process lives.
     */
    private static final List loggedMessages = new ArrayList<String>(10);
    private final Context context;
    private ValueCallback fileCallback = null;
    /**
     * While false, alerts are confirmed and prompts are cancelled without showing anything.
     */
    private boolean dialogsEnabled = true;
    private final String sourceUrl;
    /**
     * Holds the text from the last prompt answered with OK; a later cancelled prompt leaves it
     * unchanged.
     */
    private String promptResult = null;

    public WebViewChromeHandler(Context context, String sourceUrl) {
        super();
        this.context = context;
        this.sourceUrl = sourceUrl;
    }

    public String getPromptResult() {
        return promptResult;
    }

    public void setDialogsEnabled(boolean enabled) {
        dialogsEnabled = enabled;
    }

    public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
        if (context != null) {
            // The message is built from the source URL, the script line and the text, so the same
            // text coming from another line counts as a separate message.
            String message = context.getString(R.string.template_javascript_message, sourceUrl, consoleMessage.lineNumber(), consoleMessage.message());
            if (!loggedMessages.contains(message)) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, message, false, true);
                loggedMessages.add(message);
            }
        }
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * With dialogs on, an alert starting with one of the three fixed phrases is confirmed
     * silently, and any other alert returns false so the WebView's default handling applies. With
     * dialogs off, every alert is confirmed without being shown.
     */
    public boolean onJsAlert(@NonNull WebView view, @NonNull String url, @NonNull String message, @NonNull JsResult result) {
        if (dialogsEnabled) {
            if (message.startsWith("To complete your form submission") ||
                    message.startsWith("To send the Disaster Receipt Form") ||
                    message.startsWith("Para completar el envio del formato")) {
                result.confirm();
                return true;
            }
            return false;
        } else {
            result.confirm();
            return true;
        }
    }

    /**
     * Every confirm is answered OK whether or not dialogs are enabled, so the page's confirm()
     * returns true.
     */
    public boolean onJsConfirm(@NonNull WebView view, @NonNull String url, @NonNull String message, @NonNull JsResult result) {
        result.confirm();
        return true;
    }

    /**
     * The text is stored before the result is confirmed, so getPromptResult matches what the page
     * received.
     */
    private void onPromptConfirmed(@NonNull final EditText editText, @NonNull final JsPromptResult jsresult, DialogInterface dialog, int id) {
        promptResult = editText.getText().toString();
        jsresult.confirm(promptResult);
    }

    public boolean onJsPrompt(@NonNull WebView view, @NonNull String url, @NonNull String message, @Nullable String defaultValue, @NonNull JsPromptResult result) {
        if (dialogsEnabled) {
            // The dialog is built on the activity instance rather than on the constructor's
            // context.
            Context context = MainActivity.getInstance();
            if (context != null) {
                final EditText editText = new EditText(context);
                // for create padding on left and right
                int padding = 18;
                try {
                    // density is important for different Android devices with high or low pixel density
                    float density = context.getResources().getDisplayMetrics().density;
                    // Converts 18 dp to pixels, rounding to nearest: a density of 2.0 gives 36.5,
                    // truncated to 36, and 2.625 gives 47.75, truncated to 47. If the metrics
                    // can't be read, 18 raw pixels are used.
                    padding = (int) (18 * density + 0.5f);
                } catch (IllegalStateException ise) {
                    // keep the default padding
                }
                // Single-line plain text with no suggestion bar.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText.setPadding(padding, editText.getPaddingTop(), padding, editText.getPaddingBottom());
                editText.setText(defaultValue);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("");
                builder.setView(editText);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, (dialog, i) -> onPromptConfirmed(editText, result, dialog, i));
                // Cancel, Back and dismissal all cancel the result, so the page's script is still
                // answered when the user doesn't press OK.
                builder.setNegativeButton(android.R.string.cancel, (dialog, i) -> result.cancel());
                builder.setOnCancelListener(dialog -> result.cancel());
                builder.setOnDismissListener(dialog -> result.cancel());
                builder.show();
            } else {
                // Without an activity no dialog can be shown, so the prompt is cancelled and the
                // page's prompt() gets null.
                result.cancel();
            }
            return true;
        } else {
            result.cancel();
            return true;
        }
    }

    /**
     * Delivers the chosen file as a one-element array, or null when nothing was chosen, then drops
     * the callback so it is not answered twice.
     */
    private void onFileChosen(Uri file) {
        if (file != null) {
            fileCallback.onReceiveValue(new Uri[]{file});
        } else {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = null;
    }

    /**
     * The chooser only opens when the storage location from preferences exists; otherwise it
     * returns false and leaves the request to the WebView. A still-pending earlier callback is
     * answered with null before it is replaced, so no request is left without an answer. The
     * browser lists only "txt" files and starts at the stored location, and returning true commits
     * this handler to calling the callback later through onFileChosen.
     */
    public boolean onShowFileChooser(WebView view, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
        if (filePathCallback != null && context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            FormDataFragment builder = new FormDataFragment();
            DocumentFile ref = builder.getSelectedStorage(context, prefs);
            if (ref.exists()) {
                FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(MainActivity.getInstance());
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                fileBrowserDialog.setListener((Uri file) -> onFileChosen(file));
                fileBrowserDialog.setExtensionFilter("txt");
                fileBrowserDialog.setCurrentEntry(ref);
                fileBrowserDialog.show();
                return true;
            }
        }
        return false;
    }
}
