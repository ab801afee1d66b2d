/*
 * Shows a dialog in which TemplatePicker lists message templates for the user to choose from.
 * Pressing OK, or long-pressing the item that is already selected, passes the chosen path to
 * MainActivity as the selected template and navigates to the "message_template" screen.
 */
package com.prisavia.woad;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prisavia.common.TemplatePicker;
import com.prisavia.preferences.PreferenceTemplate;

public class TemplateDialogFragment extends DialogFragment
        implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * One picker per dialog instance; it holds the selection that both OK and the long press read.
     */
    private final TemplatePicker helper = new TemplatePicker();

    public TemplateDialogFragment() {
    }

    /**
     * The dialog and button arguments are ignored; the picker's current path and file-selection
     * flag decide the template.
     */
    private void applyTemplate(final DialogInterface dialogInterface, final int button) {
        // Apply the selected template and open the template preference
        MainActivity.getInstance().setSelectedTemplate(
                PreferenceTemplate.withStoragePrefix(helper.getSelectedPath(), helper.isUseFileSelection()), true);
        MainActivity.getInstance().navigateTo("message_template");
    }

    public static TemplateDialogFragment newInstance() {
        return new TemplateDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        @SuppressLint("InflateParams") final View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_message_template, null);
        helper.setup(this, this, this);
        // The picker starts with an empty path selected.
        helper.setSelection("", true);
        helper.bindView(dialogView);
        helper.captureColors();
        builder.setTitle(R.string.message_downloads_template)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, this::applyTemplate)
                .setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> {
                } );
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        helper.onItemClick(view);
    }

    @Override
    public boolean onLongClick(View view) {
        // Only a long press on the item already selected applies the template; other long presses
        // are consumed without effect.
        if (helper.isSelectedItem(view)) {
            MainActivity.getInstance().setSelectedTemplate(
                    PreferenceTemplate.withStoragePrefix(helper.getSelectedPath(), helper.isUseFileSelection()), true);
            MainActivity.getInstance().navigateTo("message_template");
            // Unlike a dialog button, a long press does not close the dialog, so it is dismissed
            // here.
            dismiss();
        }
        return true;
    }
}
