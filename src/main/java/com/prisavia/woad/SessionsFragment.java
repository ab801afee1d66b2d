package com.prisavia.woad;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.TableTitleRow;
import com.prisavia.service.ModemRegistry;
import com.prisavia.service.WoADService;

import protocol.SessionProtocol;

import java.util.Date;
import java.util.List;

/**
 * Sortable table of all sessions. The sort column and direction live in the view model from
 * getContactViewModel.
 */
public class SessionsFragment extends TitleRowDragFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * The view model that holds session information we want to interact with
     */
    private SessionViewModel sessionService;

    /**
     * The adapter to handle the sessions table contents (SessionAdapter)
     */
    private SessionAdapter sessionAdapter;

    /**
     * The 'root' or top view for this fragment.
     */
    private View rootView;

    /**
     * Constructor.
     */
    public SessionsFragment() {
        super();
        sessionService = null;
        sessionAdapter = null;
        rootView = null;
    }

    /**
     * Open the given session in a session fragment, if a handler exists
     * for its protocol and the session is enabled.
     *
     * @param currentSession The session handler
     * @return true if the session was opened, false otherwise
     */
    public static boolean openSession(@NonNull SessionConfig currentSession) {
        // Returns false without opening anything when no handler exists for the protocol or the
        // session is disabled. The session opens as not new, so it is saved only after an edit.
        SessionProtocol handler = ModemRegistry.findHandler(currentSession.protocol);
        if ((handler == null) || (!currentSession.enabled)) return false;
        MainActivity activity = MainActivity.getInstance();
        SessionFragment sessionFragment = new SessionFragment(currentSession,false);
        activity.pushFragment(sessionFragment, null);
        return true;
    }

    private void showHelpDialog() {

        // Exports all sessions.
        SessionsWriter contactWriter = new SessionsWriter();
        contactWriter.startExport(this.getContext());
    }

    /**
     * Return the currently selected session (in the table).
     *
     * @return Selected session, or null
     */
    @Nullable
    private static SessionConfig getSelectedSession() {

        // Get a handle to the SessionViewModel for the Sessions view
        SessionConfig selected = null;
        // -1 means no row is selected. The lookup uses the current LiveData snapshot, so it
        // returns null if the list has not loaded or the selected row is gone.
        int rowId = MainActivity.getInstance().getContactViewModel().getSelectedId();
        if (rowId != -1) {
            // get the dataset from repository ...
            List<SessionChannelPair> sessions = (List<SessionChannelPair>) MainActivity.getInstance().getSessionStore().getSessions().getValue();
            if (sessions != null) {
                for (SessionChannelPair session : sessions) {
                    if (session.session.rowId == rowId) {
                        selected = session.session;
                        break;
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Reload the session list in the adapter.
     */
    private void refreshAdapter() {
        sessionAdapter.loadSessions();
    }

    @Override
    protected void onColumnSelected(int columnId) {
        sessionService.setSortColumn(columnId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TableTitleRow titleRow;

        rootView = inflater.inflate(R.layout.view_recyclerview, container, false);

        // Apply a menu to the toolbar, and a title ...
        setupToolbar(this, rootView, R.id.toolbar_main, R.menu.menu_main_sessions);

        // Set a title row (interconnected with the adapter)
        titleRow = rootView.findViewById(R.id.title_row);
        this.setTitleRow(titleRow);

        // Define how the title row looks ...
        if (this.getTitleRow() != null) {
            this.setupTitleRow();
            this.restoreColumnLayout();
        }

        // Access the scroll view and recycler view...
        this.setScrollView((HorizontalScrollView) rootView.findViewById(R.id.horizontal));
        this.setRecyclerView((RecyclerView) rootView.findViewById(R.id.recyclerView));

        // Set up the recycler view with its layout manager and adapter
        if (this.getRecyclerView() != null) {
            LinearLayoutManager manager = new LinearLayoutManager(this.getActivity());
            manager.setReverseLayout(false);

            sessionAdapter = new SessionAdapter(this, getMenu());
            // The load runs after onCreateView returns, by which time the adapter is already
            // attached below.
            rootView.post(()->this.refreshAdapter());  // <-- deferred on UI-thread

            this.getRecyclerView().setHasFixedSize(false);
            this.getRecyclerView().setLayoutManager(manager);

            // Populate the session list inside the adapter ...
            this.getRecyclerView().setAdapter(sessionAdapter);
        }

        // Retrieve a handle to the SessionViewModel, now, and disable
        // menu actions that can only be functional in certain conditions.
        sessionService = MainActivity.getInstance().getContactViewModel();
        // onColumnSelected, isAscending, getSelectedId and onSelectedClicked all dereference
        // sessionService, so it must be set before any of them run.
        disableActions();

        // Enable the add, refresh and file menu items
        // if we are using Android 4.4 (KitKat) or earlier
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setMenuItemEnabledById(R.id.action_add_new, true);
            setMenuItemEnabledById(R.id.action_refresh_rmschannels, true);
            setMenuItemEnabledById(R.id.action_overflow_file, true);
        }

        // Set the sort columns and columns widths ..
        updateIndicators();

        return rootView;
    }

    @Override
    protected void applyHeaderStyle(@NonNull TextView textView) {
        if (textView.getId() == R.id.column_session_state_since) {
            // Width of one "M" plus today's formatted local date, so the date column fits a full
            // date with a one-character margin.
            String permReference = "M" + DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE);
            float permanentWidth = textView.getPaint().measureText(permReference);
            textView.setWidth((int) permanentWidth);
        } else if (textView.getId() == R.id.column_session_autostart) {
            // Fix the width of the column ...
            String permReference = "MMMMM";
            // Fixed at the width of five "M" characters, whatever the content.
            float permanentWidth = textView.getPaint().measureText(permReference);
            textView.setWidth((int) permanentWidth);
        }
    }

    @Override
    protected void refreshTitleRow() {
        sessionAdapter.sortAndRefresh();
    }

    @Override
    protected void onSelectedClicked() {
        // Notify our view model that it will toggle sort order of the sort column
        sessionService.toggleSortAscending();
    }

    /**
     * Disable actions in the sessions menu.
     */
    public void disableActions() {
        // These need a selected session, so they start disabled.
        setMenuItemEnabledById(R.id.action_start, false);
        setMenuItemEnabledById(R.id.action_stop, false);
        setMenuItemEnabledById(R.id.action_edit, false);
        setMenuItemEnabledById(R.id.action_delete_inline, false);
        setMenuItemEnabledById(R.id.action_duplicate_inline, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get latest session contents
        sessionAdapter.loadSessions();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.action_start) {
            SessionConfig session = getSelectedSession();
            if (session != null) {
                MainActivity.getInstance().startSession(session);
            }
            return true;
        }

        if (item.getItemId() == R.id.action_stop) {
            SessionConfig session = getSelectedSession();
            if (session != null) {
                MainActivity.getInstance().stopSession(session);
            }
            return true;
        }

        if (item.getItemId() == R.id.action_edit) {
            SessionConfig session = getSelectedSession();
            if (session != null) {
                openSession(session);
            }
            return true;
        }

        if (item.getItemId() == R.id.action_add_new) {
            // The new empty session is stored at once and opened as new, so leaving the editor
            // saves it even if nothing was changed.
            MainActivity.getInstance().getDrawerLayout().openDrawer(GravityCompat.START, true);
            SessionConfig session = new SessionConfig();
            MainActivity.getInstance().getSessionStore().addSession(session);
            SessionFragment sessionFragment = new SessionFragment(session, true);
            MainActivity.getInstance().pushFragment(sessionFragment, null);
            return true;
        }

        if (item.getItemId() == R.id.action_duplicate_inline) {
            SessionConfig session = getSelectedSession();
            if (session != null) {
                // Create a new SessionConfig from the existing one, the
                // row id is reset so it is stored as a new session
                SessionConfig newSession = new SessionConfig(session);
                String newName;
                if (getContext() != null) {
                    newName = getContext().getString(R.string.session_duplicate_name, session.name);
                } else {
                    // Used only without a context; for example, "Home" becomes "Home - Copy".
                    newName = String.format("%1$s - Copy", session.name);
                }

                newSession.rowId = 0;
                newSession.name = newName;
                MainActivity.getInstance().getSessionStore().addSession(newSession);
            }
            return true;
        }

        if (item.getItemId() == R.id.action_delete_inline) {
            SessionConfig session = getSelectedSession();
            if (session != null) {
                // Only a STOPPED session is deleted. In any other state the click just stops it,
                // and a second click after it stops deletes it.
                if (session.state == SessionConfig.SessionState.STOPPED) {
                    MainActivity.getInstance().getSessionStore().removeSession(session);
                    // Clears the selection so that start, edit and delete stay disabled until a
                    // new row is chosen.
                    MainActivity.getInstance().getContactViewModel().clearSelectedId();
                    disableActions();
                    sessionAdapter.sortAndRefresh();
                } else {
                    MainActivity.getInstance().stopSession(session);
                }
            }
            return true;
        }

        if (item.getItemId() == R.id.action_refresh_rmschannels) {
            // Asks the service for a refresh, tagged with reason "sessions". A SecurityException
            // from startService is ignored.
            Intent serviceIntent = new Intent(MainActivity.getInstance(), WoADService.class);
            try {
                serviceIntent.putExtra("reason", "sessions");
                serviceIntent.putExtra("action", "refresh");
                MainActivity.getInstance().getApplicationContext().startService(serviceIntent);
            } catch (SecurityException e) {
                // no op
            }
            return true;
        }

        if (item.getItemId() == R.id.action_overflow_file) {
            // Show the sessions export controls
            this.showHelpDialog();
            return true;
        }

        return false;
    }

    /**
     * Return a settings key for this fragment, used along with settings to record the last
     * chosen sort column and direction.
     *
     * @return The key used in defaults storage for this fragment
     */
    @Override
    public String getSettingsKey() {
        // Stored sort settings are looked up under this key, so changing it loses them.
        return "SSN";
    }

    /**
     * Get the currently set sort direction from the SessionViewModel.
     *
     * @return true if sort is ascending, false otherwise
     */
    @Override
    protected boolean isAscending() {
        return sessionService.isSortAscending();
    }

    /**
     * Get the currently set sort column from the SessionViewModel.
     *
     * @return the current selected sort column
     */
    @Override
    protected int getSelectedId() {
        return sessionService.getSortColumn();
    }
}
