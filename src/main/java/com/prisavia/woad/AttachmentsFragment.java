/*
 * Shows the attachments of one message as a sortable list whose column widths follow the view
 * width, with toolbar actions to add, open, share and transfer attachments. The sort column,
 * direction and selected entry live in the AttachmentListState taken from MainActivity, which the
 * base-class hooks read and write. AttachmentAdapter holds the rows and reloads them on every
 * resume. The message comes from the constructor or, after recreation, from the saved-instance
 * bundle. Picking a file goes through a storage-permission check, then the system picker launcher,
 * then handleAttachmentResult.
 */
package com.prisavia.woad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

public class AttachmentsFragment
    extends TitleRowDragFragment
    implements Toolbar.OnMenuItemClickListener {

    // the appropriate message is passed in the constructor
    private MessageWithAttachments message;
    private AttachmentAdapter attachmentAdapter;
    private ActivityResultLauncher<Intent> attachmentLauncher = null;
    private ActivityResultLauncher<String> permissionLauncher = null;
    private AttachmentListState attachmentViewModel = null;

    /**
     * Null until onCreateView inflates the layout; scheduleColumnAdjust dereferences it, so it
     * must not run any earlier.
     */
    View rootView;

    /**
     * Android uses the no-argument constructor when it recreates the fragment; message stays null
     * here and is filled from the saved bundle in onCreate.
     */
    public AttachmentsFragment() {
        message = null;
        attachmentAdapter = null;
        rootView = null;
    }

    AttachmentsFragment(MessageWithAttachments messageWithAttachments) {
        message = messageWithAttachments;
        attachmentAdapter = null;
        rootView = null;
    }

    /**
     * The sort hooks read attachmentViewModel, which is only assigned in onCreateView, so they
     * need the view to exist first.
     */
    @Override
    protected boolean isAscending() {
        return attachmentViewModel.isAscending();
    }

    @Override
    protected int getSelectedId() {
        return attachmentViewModel.getSortColumn();
    }

    @Override
    protected void onColumnSelected(int columnId) {
        // note the resource id for the nominal selected column
        attachmentViewModel.setSortColumn(columnId);
    }

    @Override
    protected void applyHeaderStyle(TextView textView) {
        // intentional no-op
    }

    @Override
    protected void onSelectedClicked() {
        attachmentViewModel.toggleSelection();
    }

    @Override
    protected void refreshTitleRow() {
        // sort and refresh the list view
        attachmentAdapter.sortAndRefresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if there is an exisiting instance, get the original message so this
        //  fragment updates properly to screen rotation
        if (savedInstanceState != null) {
            // On API 33 and later the typed getParcelable overload is used, with the class loader
            // set first so the bundle can unparcel MessageWithAttachments. Both branches assign,
            // so a bundle without a "message" entry leaves message null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.setClassLoader(MessageWithAttachments.class.getClassLoader());
                message = savedInstanceState.getParcelable(
                        "message",
                        MessageWithAttachments.class
                );
            } else {
                message = savedInstanceState.getParcelable("message");
            }
        }

        // Both launchers are registered in onCreate because registerForActivityResult must be
        // called while the fragment is being created; a later call throws.
        attachmentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleAttachmentResult(result)
        );
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> onPermissionResult(granted)
        );

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_attachments, container, false);

        // get the 'shared' attachment ViewModel from the MainActivity
        attachmentViewModel = MainActivity.getInstance().getAttachmentListState();

        // set up our toolbar/menu
        setupToolbar(this, rootView, R.id.attachments_top_toolbar, R.menu.attachments_menu);

        // get the horizontal scroll view
        setScrollView(rootView.findViewById(R.id.attachment_title_row_scroll));

        // get the recycler view and configure the adapter
        setRecyclerView(rootView.findViewById(R.id.attachments_list));

        // The adapter exists only when the recycler view is found; onResume, refreshTitleRow and
        // refreshAdapter all use it.
        if (getRecyclerView() != null) {
            // create a layout manager for the recycler view
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setReverseLayout(false);

            // create adapter for the recycler view
            attachmentAdapter = new AttachmentAdapter(this,
                    getMenu(),
                    getContext()
            );
            attachmentAdapter.setMessage(message);

            getRecyclerView().setHasFixedSize(false);

            // setup the linear layout manager and attach the adapter
            getRecyclerView().setLayoutManager(linearLayoutManager);
            getRecyclerView().setAdapter(attachmentAdapter);
        }

        // set up the title row
        setTitleRow(rootView.findViewById(R.id.title_row));
        if (getTitleRow() != null) {
            setupTitleRow();
            restoreColumnLayout();
        }

        // disable the menu items that act on a selected attachment
        setMenuItemEnabledById(R.id.idMnuOnAttachmentOpen, false);
        setMenuItemEnabledById(R.id.idMnuOnAttachmentShare, false);
        setMenuItemEnabledById(R.id.idMnuOnAttachmentTransfer, false);

        // if the message has no attachments, disable the matching menu item
        if (message != null && !message.hasAttachments()) {
            setMenuItemEnabledById(R.id.idMnuAttachmentsAdd, false);
        }

        scheduleColumnAdjust();

        return rootView;

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        // The width and height are captured before the change takes effect. The listener then
        // waits for a layout pass at a different size, for example 1080×1920 becoming 1920×1080
        // after rotation, reschedules the column adjustment and removes itself. A layout pass at
        // the old size leaves it registered for the next pass.
        if (rootView != null) {

            // get the screen height/width
            int rootViewHeight = rootView.getHeight();
            int rootViewWidth   = rootView.getWidth();

            // readjust the columns once the layout size has changed
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            if (observer != null) {
                observer.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() { @Override
                        public void onGlobalLayout() {
                            if ((rootView.getHeight() != rootViewHeight ||
                                    rootView.getWidth() != rootViewWidth)) {

                                scheduleColumnAdjust();
                                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            }
                        }
                        });
            }
        }

        // call super last
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // only enable this menu option for outbound messages that are not held
        if (getMenu() != null && message != null) {
            // getMenu() can be null here; in that case the transfer item keeps the state set in
            // onCreateView.
            setMenuItemEnabledById(R.id.idMnuAttachmentsTransfer, (message.message.isOutbound()) && (!message.message.isHeld()));
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Saving message under "message" is what lets onCreate restore it when the fragment is
        // recreated, for example after rotation.
        super.onSaveInstanceState(outState);

        // for screen rotation
        outState.putParcelable("message", message);

    }

    @Override
    public void onResume() {

        // Because loadAttachments runs on every resume, attachments added while another screen was
        // shown appear on return.
        super.onResume();

        // reload the attachments each time the screen is shown
        attachmentAdapter.loadAttachments();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    //region utility

    void scheduleColumnAdjust() {
        // Posted so the adjustment runs after layout, when rootView.getWidth() returns the
        // measured width rather than 0.
        rootView.post(this::adjustColumnWidths); }

    /**
     * Sets the name and size columns to three quarters and one quarter of the root width, updates
     * the sort indicators, then posts a full adapter rebind so the rows redraw after the new
     * widths are applied.
     */
    private void adjustColumnWidths() {

        if (rootView != null) {

            TextView nameView = rootView.findViewById(R.id.attachment_column_name);
            TextView sizeView = rootView.findViewById(R.id.attachment_column_size);
            // Example: a 1080 px wide view gives the name column 810 px and the size column 270
            // px. With 1001 px, integer division gives 750 and 250, so one pixel is left
            // unassigned.
            int screenWidth = rootView.getWidth();
            if (nameView != null && sizeView != null) {
                nameView.setWidth(screenWidth * 3 / 4);
                sizeView.setWidth(screenWidth / 4);
            }

            // update the state of the sort direction indicators
            updateIndicators();

            // update the adapter
            rootView.post(() -> refreshAdapter());

        }

    }

    private void refreshAdapter() {

        attachmentAdapter.notifyDataSetChanged();

    }

    @Override
    public String getSettingsKey() {
        return "ATT";
    }

    //endregion

    private void showAddDialog() {
        AddAttachmentDialog dialog = new AddAttachmentDialog(message);
        dialog.show(getContext());
    }

    private void showShareDialog() {
        // With no selected entry (null) the share action does nothing.
        AttachmentEntry attachment = MainActivity.getInstance().getAttachmentListState().getSelectedEntry();
        if (attachment != null) {
            new AttachmentExportTask(attachment).startExport(getContext());
        }
    }

    // handle the result of picking an attachment
    private void handleAttachmentResult(ActivityResult result) {
        // A cancelled picker is ignored, and so is a result that arrives while message is null.
        // Add is re-enabled only when attachFromIntent returns true.
        if (result.getResultCode() == Activity.RESULT_OK && message != null) {
            if (message.attachFromIntent(result.getData())) {
                setMenuItemEnabledById(R.id.idMnuAttachmentsAdd, true);
            }
        }
    }

    // handle the "Android permission for attachments" request result
    private void onPermissionResult(boolean isGranted) {
        // A denied permission does nothing. A granted one continues the same picker flow that
        // onMenuItemClick starts when the permission is already held.
        if (isGranted) {
            message.pickAttachment(this, attachmentLauncher);
        }
    }

    // handle clicks to the "top level" buttons in the ActionBar overflow
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        int i = menuItem.getItemId();

        if (i == R.id.idMnuAttachmentsTransfer) {
            // If read-storage permission is already held, the picker opens directly. Otherwise the
            // permission request is launched, and onPermissionResult opens the picker when it is
            // granted.
            if (com.prisavia.common.CoordinateUtils.hasReadStoragePermission(getContext())) {
                message.pickAttachment(this, attachmentLauncher);
            } else {
                permissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            return true;
        }

        if (i == R.id.idMnuOnAttachmentTransfer) {
            // Only outbound messages are acted on, and an id of -1 is treated as no selection. The
            // selection is cleared before recordTransfer, so all three selection-based items are
            // disabled. Add is disabled as well if the message then has no attachments.
            if (message.message.isOutbound()) {

                long id = MainActivity.getInstance().getAttachmentListState().getSelectedId();
                if (id != -1) {
                    MainActivity.getInstance().getAttachmentListState().clearSelection();
                    message.recordTransfer(id);
                    setMenuItemEnabledById(R.id.idMnuOnAttachmentOpen, false);
                    setMenuItemEnabledById(R.id.idMnuOnAttachmentShare, false);
                    setMenuItemEnabledById(R.id.idMnuOnAttachmentTransfer, false);
                    if (!message.hasAttachments()) {
                        setMenuItemEnabledById(R.id.idMnuAttachmentsAdd, false);
                    }
                }

            }
            return true;
        }

        if (i == R.id.idMnuOnAttachmentOpen) {
            AttachmentEntry attachment = MainActivity.getInstance().getAttachmentListState().getSelectedEntry();
            if (attachment != null) {
                attachment.openAttachment();
            }
            return true;
        }

        if (i == R.id.idMnuOnAttachmentShare) {
            showShareDialog();
            return true;
        }

        if (i == R.id.idMnuAttachmentsAdd) {
            showAddDialog();
            return true;
        }

        // Unknown item ids return false, leaving the click unhandled.
        return false;
    }

}
