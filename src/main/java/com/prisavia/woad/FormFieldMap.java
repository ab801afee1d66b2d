package com.prisavia.woad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Map of prompted template variable names to their prompt fields.
 */
public class FormFieldMap extends LinkedHashMap<String, PromptField> {


    /**
     * Store the values entered in the dialog back into their prompt fields, then
     * dispatch or open the message.
     * @param layout scroll view layout (for finding field views)
     * @param dispatch true: dispatch the message, false: open it as a template
     * @param message message to send/edit
     * @param sendWhenReady passed on to the dispatch/open call
     * @param dialog dialog containing text edits
     * @param which which button clicked
     */
    private void saveFieldValues(LinearLayout layout,
                                 boolean dispatch,
                                 MessageWithAttachments message,
                                 boolean sendWhenReady,
                                 DialogInterface dialog,
                                 int which) {
        // Get the text from the views into the prompt fields, the views are tagged with the field name
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            // Views whose tag is not a key are skipped, which includes the untagged label
            // TextViews.
            PromptField field = get(view.getTag());
            if (field != null) {
                field.readFromView(view);
            }
        }
        if (dispatch) {
            message.dispatch(sendWhenReady);
        } else {
            message.openAsTemplate(sendWhenReady);
        }
    }

    /*
     * Cloning is not supported
     */
    @Override
    public final FormFieldMap clone() {
        // Always throws, so this map is never copied through clone.
        throw new AssertionError();
    }

    /**
     * Show a dialog with an edit view for each prompted field, so the user can set the
     * values before the message is dispatched or opened.
     *
     * @param message message to replace values in
     * @param dispatch true: dispatch the message, false: open it as a template
     * @param sendWhenReady passed on to the dispatch/open call
     */
    void showFieldDialog(MessageWithAttachments message, boolean dispatch, boolean sendWhenReady) {
        // Views are built with the application context, while the builder needs the activity
        // instance. getInstance() must not be null here.
        Context context = MainActivity.getInstance().getApplicationContext();
        LinearLayout view = new LinearLayout(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        // The fields go into a scroller view in the body
        ScrollView scrollView = new ScrollView(context);
        builder.setTitle(context.getString(R.string.edit_variable_values_title));
        builder.setNeutralButton(context.getString(R.string.edit_variable_values_back), (dialogInterface, button) -> {
            // Return to the message screen
            MainActivity.getInstance().navigateTo("message");
        });
        builder.setPositiveButton(context.getString(R.string.button_send), (dialogInterface, which) -> saveFieldValues(view, dispatch, message, sendWhenReady, dialogInterface, which));
        builder.setView(scrollView);
        // The dialog is built first so that its themed context supplies the text colour (white if
        // unresolved) and the padding.
        Dialog dialog = builder.create();
        // Get the theme colour for the text
        int primaryTextColour = MainActivity.resolveThemeColor(dialog.getContext(), android.R.attr.textColorPrimary, Color.WHITE);
        int sizeMargin = MainActivity.getThemeDimensionPixelSize(dialog.getContext(), R.attr.dialogPreferredPadding);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setVerticalScrollBarEnabled(true);
        view.setPadding(sizeMargin, sizeMargin, sizeMargin, sizeMargin);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(view);
        boolean addedFields = false;
        // Iterate through the fields
        Iterator<String> variableNames = keySet().iterator();
        while (variableNames.hasNext()) {
            String variableName = variableNames.next();
            PromptField field = get(variableName);
            if (field != null) {
                // Create the prompt's view and add it to our scroll view layout
                View entryView = field.createView(context, variableName, primaryTextColour);
                // A field without a view gets no label either, and it does not count as an added
                // field.
                if (entryView != null) {
                    TextView textView = new TextView(context);
                    textView.setText(field.getLabel());
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    textView.setTextColor(primaryTextColour);
                    textView.setPadding(textView.getPaddingLeft(), sizeMargin, textView.getPaddingRight(), textView.getPaddingBottom());
                    // We have a label and the entry view
                    view.addView(textView);
                    view.addView(entryView);
                    // Flag that the dialog has fields that the user should edit
                    addedFields = true;
                }
            }
        }
        // Only show the dialog if there is something to edit
        if (addedFields) {
            // Allow extra space for the keyboard to show
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                dialog.getWindow().setDecorFitsSystemWindows(true);
            } else {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            dialog.show();
        }
    }

    /**
     * Parse a prompt field and add it under the lower-cased variable name
     * @param preface variable name to prompt for
     * @param replace passed to the field parser
     * @param fields passed to the field parser
     * @return true if the field was parsed and added
     */
    boolean addField(String preface, int replace, int fields) {
        boolean result = false;
        PromptField field = new PromptField();
        if (field.parse(preface, replace, fields)) {
            // Lower-cased with the default locale. A name differing only in case replaces the
            // earlier field but keeps its original position.
            put(preface.toLowerCase(), field);
            result = true;
        }
        return result;
    }
}
