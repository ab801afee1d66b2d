package com.prisavia.woad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.service.WoADService;

import java.util.Date;

/**
 * This fragment handles displaying an active terminal session.
 */
public class TerminalSessionFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener {

    private SessionConfig session = null;
    private RecyclerView recyclerView = null;
    private TerminalLogAdapter logAdapter = null;
    private View rootView = null;
    private TerminalLogViewModel viewModel = null;
    /**
     * -1 means no session is known. closeSession, export and transmit all do nothing while it
     * holds.
     */
    private int sessionId = -1;

    /**
     * This passes the session id to the log repository, if a session
     * is known.
     *
     */
    private void closeSession()
        {
        if (sessionId != -1)
            MainActivity.getInstance().getTerminalLogLoader().clear(sessionId);
        }

    /**
     * This exports the log of the session, if a session is known.
     */
    private void showDeleteDialog()
        {
        if (sessionId != -1)
            (new TerminalLogExportTask(sessionId)).startExport(getContext());
        }

    /**
     * This responds to changes in the session. It is only done
     * while the View is active.
     *
     */
    private void bindSession(SessionConfig sc)
        {
        // Make sure the session is set. If loadSession hasn't been
        // called yet, the session value will be null.
        if (session == null)
            session = sc;

        if (sc != null)
            {
            // Verify the state of the menu commands
            TerminalFragment.updateMenu(this,sc,getMenu());

            // Update the status message in case it's already set
            TextView textView = rootView.findViewById(R.id.sessionState);
            if (textView != null)
                SessionAdapter.applyStateColor(textView,sc,false);
            }
        }

    /**
     * This handles the enter key being pressed. We will send the data
     * and clear the edit box.
     * @param view TextView that received the action
     * @param actionId The action that was requested
     * @param event The request
     * @return Whether the action was processed (true) or not (false)
     */
    private boolean onEditorAction(EditText editText, TextView view, int actionId, KeyEvent event) {
        // Starts true, so every action other than DONE is consumed. Only DONE returns false.
        boolean handled = true;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Save the edit field before hiding the keyboard
            sendInput(editText);

            // Make sure we hide the onscreen keyboard
            editText.performClick();

            // Do not have Android do any additional processing
            handled = false;
        }
        return handled;
    }

    /**
     * This handles the key being pressed.
     * @param view TextView that received the action
     * @param keyCode The action that was requested
     * @param keyEvent The request
     * @return Whether the action was processed (true) or not (false)
     */
    private boolean onKeyPressed(EditText editText, View view, int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        // Only key-up is acted on, so one Enter press sends once. The key-down is left unhandled.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Save the edit field before hiding the keyboard
                sendInput(editText);
                handled = true;
            }
        }
        return handled;
    }

    private void sendInput(EditText editText) {
        // Input is dropped while session is null, even if sessionId is set, as after recreation
        // before bindSession has run.
        if (session != null) {
            // A carriage return is always appended, so "ls" is sent as "ls\r" and an empty field
            // still sends a lone "\r". The field is cleared only when it held text.
            String value = editText.getText().toString();
            // Send the value to the protocol
            transmit(value + '\r');

            // Clear the edit text if we actually sent input
            if (!value.isEmpty()) {
                editText.setText("");
            }
        }
    }

    /**
     * This instructs the protocol to transmit the text to the
     * terminal.
     *
     */
    private void transmit(String text)
        {
        if (sessionId != -1)
            {
            Intent intent = new Intent(MainActivity.getInstance(),
                    WoADService.class);
            try {
                // The entry is stamped with the current time and flags 0, the value used for
                // transmitted text. sessionId is widened to long as the first argument.
                TerminalLogEntry entry = new TerminalLogEntry(sessionId,
                                                              text,
                                                              (new Date()).getTime(),
                                                              0);
                intent.putExtra("reason", "terminal");
                intent.putExtra("session", sessionId);
                intent.putExtra("action", "transmit");
                intent.putExtra("transmission", text);
                // If startService throws a SecurityException, the echo below is skipped as well,
                // so nothing is logged for text that was not handed over.
                MainActivity.getInstance().getApplicationContext().startService(intent);

                // Save the echo to the local database
                MainActivity.getInstance().getTerminalLogLoader().insert(entry);
                }
            catch (SecurityException ignored)
                {
                }
            }
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = getContext();

        // Inflate the layout for this fragment and setup the recycler view
        if (rootView == null) {
            // The view is kept across view recreation, so toolbar setup runs once. The
            // scroll-to-end check is restored from the view model, which outlives the view.
            rootView = inflater.inflate(R.layout.fragment_terminal_log, container, false);

            // Inflate the layout for this fragment and setup the action bar
            setupToolbar(
                    this, rootView, R.id.terminalLogToolbar, R.menu.menu_session_terminal_log);

            // Restore the scroll to end setting in the menu
            if (getMenu() != null)
                MenuFragmentBase.setMenuItemChecked(getMenu(),R.id.scrollToEnd,viewModel.isScrollToEnd());
        }

        recyclerView = rootView.findViewById(R.id.terminalLog);
        if (recyclerView != null)
            {
            // Now with the configuration set, create adapter
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setReverseLayout(false);
            layoutManager.setStackFromEnd(viewModel.isScrollToEnd());
            // A new adapter is built on every onCreateView, bound to the current sessionId.
            logAdapter = new TerminalLogAdapter(this, sessionId);

            // Lastly we connect them to the adapter
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(logAdapter);

            // Initialize the adapter.
            logAdapter.loadEntries();
            }

        // Setup the session display if possible
        if ((context != null) && (viewModel.getEntries() != null))
            {
            Observer<SessionConfig> observer = (bindingSession) -> { bindSession(bindingSession); };
            viewModel.getEntries().observe(getViewLifecycleOwner(), observer);
            }

        // Set the button to their proper state
        setMenuItemEnabledById(R.id.start,false);
        setMenuItemEnabledById(R.id.stop,false);

        // Configure the input field. Note that we have to handle both
        // key actions from both the onscreen keyboard and hardware.
        final TerminalSessionFragment fragment = this;
        if (rootView != null)
            {
            EditText editText = rootView.findViewById(R.id.editText);

            editText.setOnEditorActionListener(
                    (v, actionId, event) -> fragment.onEditorAction(editText, v, actionId, event));

            editText.setOnKeyListener((v, keyCode, event) -> fragment.onKeyPressed(editText, v, keyCode, event));
            }

        return rootView;
    }

    @Override
    public void onResume()
        {
        super.onResume();
        }

    /**
     * Save the session id in case the fragment needs to be recreated.
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        // Prefers the session's rowId, otherwise the current sessionId, which may be -1. onCreate
        // reads it back under "id".
        if (session != null)
            outState.putInt("id", session.rowId);
        else
            outState.putInt("id", sessionId);
        }

    @Override
    public boolean onMenuItemClick(MenuItem item)
        {
        if (item.getItemId() == R.id.start)
            {
            // User has requested to start the session
            if (session != null)
                {
                // Instruct the WoAD service to start the requested session. This
                // is in turn passed to the protocol to handle.
                MainActivity.getInstance().startTerminalSession(session);
                return true;
                }
            }
        else if (item.getItemId() == R.id.stop)
            {
            // User has requested to stop the session
            if (session != null)
                {
                MainActivity.getInstance().stopSession(session);
                return true;
                }
            }
        else if (item.getItemId() == R.id.back)
            {
            // Clears the log and leaves the console
            closeSession();
            MainActivity.getInstance().getSupportFragmentManager().popBackStack();
            return true;
            }
        else if (item.getItemId() == R.id.scrollToEnd)
            {
            // User has requested to scroll to ends
            RecyclerView.LayoutManager layoutManager =
                    recyclerView.getLayoutManager();
            // The new state is the inverse of the item's current one. The view model is updated
            // first so the setting survives recreation. Returns true whether or not the layout
            // manager is linear.
            boolean checked = !item.isChecked();

            // Update our model with the value
            viewModel.setScrollToEnd(checked);
            // Update the menu item as well
            item.setChecked(checked);
            // If we know what the layout manager is, set it.
            if (layoutManager instanceof LinearLayoutManager)
                ((LinearLayoutManager) layoutManager).setStackFromEnd(checked);
                return true;
            }
        else if (item.getItemId() == R.id.exportLog)
            {
            // User has requested to export the log
            showDeleteDialog();
            return true;
            }

        return false;
        }

    /**
     * This scrolls to the last entry when scroll to end is enabled.
     *
     */
    void scrollToBottom()
        {
        // Does nothing until the view model, recycler view and adapter all exist, so it can be
        // called at any point in the lifecycle.
        if (viewModel != null)
            if (viewModel.isScrollToEnd())
                if (recyclerView != null)
                    if (logAdapter != null)
                        if (logAdapter.getItemCount() > 3)
                            recyclerView.scrollToPosition(logAdapter.getItemCount() - 1);
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        // Create a view model onto the given fragment.
        super.onCreate(savedInstanceState);
        // Without saved state or a constructor session, loadEntries below receives -1.
        viewModel = (new ViewModelProvider(this)).get(TerminalLogViewModel.class);

        // If we have instance state information, restore the session id.
        if (savedInstanceState != null)
            sessionId = savedInstanceState.getInt("id");

        // Now that the basics are setup, associate the ViewModel with
        // the session id
        viewModel.loadEntries(sessionId);
        }

    /**
     * Used on recreation. onCreate then restores sessionId from the saved state.
     */
    public TerminalSessionFragment()
        {
        session = null;
        recyclerView = null;
        logAdapter = null;
        rootView = null;
        viewModel = null;
        sessionId = -1;
        }

    public TerminalSessionFragment(SessionConfig selected)
        {
        this();
        session = selected;
        // selected must not be null. Both session and sessionId are set from it, so they start in
        // agreement.
        this.sessionId = session.rowId;
        }
    }
