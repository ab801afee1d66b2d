package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import app.internal.Checks;

/**
 * A fragment that shows a given dialog and forwards cancel events to an optional listener.
 */
public class ErrorDialogFragment extends DialogFragment {

    // The dialog to be displayed
    private Dialog dialog;

    // An optional on cancel listener
    private DialogInterface.OnCancelListener cancelListener;

    // The fallback dialog
    private Dialog defaultDialog;

    /**
     * Creates a new instance with the given dialog and an optional cancel event listener.
     *
     * @param errorDialog        The dialog to display; must not be null.
     * @param cancelDialogListener The optional on cancel events listener.
     *
     * @return A new instance.
     */
    static public ErrorDialogFragment newInstance(Dialog errorDialog,
                                                  DialogInterface.OnCancelListener cancelDialogListener) {

        // Create the fragment
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();

        // Reject a null dialog and clear its dismiss and cancel listeners
        errorDialog = Checks.checkNotNull(errorDialog, "Cannot display null dialog");
        // Listeners already set on the dialog are removed. Cancel events are then reported only
        // through this fragment's onCancel.
        errorDialog.setOnCancelListener(null);
        errorDialog.setOnDismissListener(null);
        errorDialogFragment.dialog = errorDialog;

        // Save a reference to an optional cancel listener
        if (null != cancelDialogListener) {
            // A null listener leaves the field null, and onCancel checks for that.
            errorDialogFragment.cancelListener = cancelDialogListener;
        }

        return errorDialogFragment;
    }

    /**
     * Fires the provided cancel listener.
     *
     * @param dialog The dialog that was canceled through user interaction.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        // Call the designated on cancel callback
        if (null != cancelListener) {
            // The dialog argument is passed on unchanged.
            cancelListener.onCancel(dialog);
        }
    }

    /**
     * Creates and returns the designated dialog. If a dialog was specified when the instance was
     * created this dialog is returned, if not a default dialog that is not visible is returned.
     *
     * @param savedInstanceState The Bundle containing current or previous status of this fragment.
     *
     * @return A dialog for display or, if the {@link #newInstance(Dialog, DialogInterface
     *     .OnCancelListener)}
     * created dialog was not specified, an instance of INVISIBLE Dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog to return
        Dialog returnDialog;

        // Was a dialog set at creation?
        if (null != this.dialog) {
            // The same Dialog instance is returned every time onCreateDialog runs.
            returnDialog = this.dialog;

        // If not create a dialog that is not visible.
        } else {

            // This dialog should NOT be displayed
            this.setShowsDialog(false);

            // Has a default dialog been previously created?
            if (null == defaultDialog) {
                // Reached when no dialog was set, as for a fragment not made by newInstance.
                // setShowsDialog(false) keeps this placeholder from showing. It is built once and
                // then reused.
                defaultDialog = new AlertDialog.Builder(Checks.checkNotNull(getActivity())).create();
            }

            returnDialog = defaultDialog;
        }

        return returnDialog;
    }

    /**
     * Shows the dialog using the provided fragment manager and tag.
     *
     * @param manager               The fragment manager used to show the fragment.
     * @param requestedTag          The requested tag.
     */
    @Override
    public void show(FragmentManager manager, String requestedTag) {

        // Display the dialog through the super class
        super.show(manager, requestedTag);
    }
}
