package com.prisavia.woad;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.service.WoADService;
import com.prisavia.service.ModemRegistry;

import protocol.SessionProtocol;

import java.util.Date;
import java.util.List;

/**
 * This class handles displaying a list of terminals that are
 * configured for use by the application.
 */
public class TerminalsFragment extends TitleRowDragFragment implements Toolbar.OnMenuItemClickListener
    {
    /**
     * The view model holding the sort settings and the selection.
     */
    private TerminalSortViewModel selection = null;

    /**
     * The recycler view adapter for the entries in List View.
     */
    private TerminalListAdapter adapter = null;

    /**
     * The root view of the fragment.
     */
    private View rootView = null;

    /**
     * This opens the given session, either the running terminal or
     * the session configuration.
     *
     * @return Whether a fragment was opened.
     */
    public static boolean openSession(
            SessionConfig sc,
            boolean andTerminal)
        {
        // A running session goes to the terminal only when andTerminal is true. Otherwise,
        // including any session that is not running, the editor opens, but only for an enabled
        // session whose protocol has a handler. Returns false when neither opens. sc must not be
        // null.
        if (andTerminal && sc.state == SessionConfig.SessionState.RUNNING)
            {
            MainActivity.getInstance().pushFragment(
                    new TerminalSessionFragment(sc),
                    null);
            return true;
            }
        else {
            SessionProtocol sessionProtocol = ModemRegistry.findAltHandler(
                    sc.protocol);
            if (sessionProtocol != null && sc.enabled) {
                MainActivity.getInstance().pushFragment(
                        new TerminalFragment(sc, false),
                        null);
                return true;
            }
        }
        return false;
        }

    /**
     * This exports the terminal sessions.
     */
    private void showNewSessionDialog()
        {
        (new TerminalsXmlExporter()).startExport(getContext());
        }

    /**
     * This function encapsulates the logic for finding the currently
     * selected session.
     *
     * @return SessionConfig, the session if selected, and null otherwise
     */
    private static SessionConfig findSelectedSession()
        {
        // Returns null when no row is selected (id -1), when the list is null, or when the
        // selected id is not in the list.
        SessionConfig sc = null;

        // Find the selected session
        int selectedId = MainActivity.getInstance().getSessionViewModel().getPendingSortColumn();
        if (selectedId != -1)
            {
            // Find all sessions configured in the database
            List<SessionConfig> list =
                    (List<SessionConfig>) MainActivity.getInstance().getSessionStore().getTerminals().getValue();
            if (list != null)
                // Loop through the list to find the selected id
                for (SessionConfig i : list)
                    if (i.rowId == selectedId)
                        {
                        sc = i;
                        break;
                        }
                    }

        return sc;
        }

    private void refreshAdapter()
    {
        adapter.observeTerminals();
    }

    /**
     * This callback is invoked when a column is selected, in our
     * case we need to save the selected column.
     *
     * @param   columnId The selected column Id.
     */
    @Override
    protected void onColumnSelected(int columnId)
        {
        selection.setSortColumn(columnId);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment and setup the action bar
        rootView = inflater.inflate(R.layout.fragment_terminal_list, container, false);
        setupToolbar(this, rootView, R.id.terminalsToolbar, R.menu.menu_terminals_list);

        // Setup the title row
        setTitleRow(rootView.findViewById(R.id.title_row));
        if (getTitleRow() != null) {
            setupTitleRow();
            restoreColumnLayout();
        }

        // Find the view scroll view
        setScrollView(rootView.findViewById(R.id.horizontalScrollView));

        // Setup the recycler view
        setRecyclerView(rootView.findViewById(R.id.sessions));

        if (getRecyclerView() != null)
            {
            // Now with the configuration set, create adapter
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setReverseLayout(false);
            adapter = new TerminalListAdapter(this, getMenu());

            // This updates the adapter after the view has been drawn.
            rootView.post(this::refreshAdapter);

            // Lastly we connect them to the adapter
            getRecyclerView().setHasFixedSize(false);
            getRecyclerView().setLayoutManager(layoutManager);
            getRecyclerView().setAdapter(adapter);
            }

        // Activate the sort model fragment for the given style
        selection = MainActivity.getInstance().getSessionViewModel();

        // Set the state of the various icons
        setMenuItemEnabledById(R.id.start,false);
        // Every item that acts on the selected session starts disabled.
        setMenuItemEnabledById(R.id.stop,false);
        setMenuItemEnabledById(R.id.open,false);
        setMenuItemEnabledById(R.id.delete,false);
        setMenuItemEnabledById(R.id.duplicate,false);
        setMenuItemEnabledById(R.id.session,false);

        // Update the visual indicators in the menu options
        updateIndicators();

        // Return the inflated view so the settings can be displayed
        return rootView;
        }

    /**
     * This sets the width of the date and name columns of the title
     * row.
     *
     * @param columnView The column view to style.
     */
    @Override
    protected void applyHeaderStyle(TextView columnView)
        {
        // Only the date and name columns get a fixed width. The name column is five "M" widths
        // wide.
        if (columnView.getId() == R.id.sessionDate)
            {
            // The date column is sized to today's date in the local format plus one "M" of margin,
            // so its width follows the length of the locale's date.
            Date now = new Date();
            columnView.setWidth((int) columnView.getPaint().measureText("M" + DateFormatUtils.formatDate(now,DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE)));
            }
        else if (columnView.getId() == R.id.sessionName)
            columnView.setWidth((int)columnView.getPaint().measureText("MMMMM"));
        }

    /**
     * This function encapsulates the refresh action on the title row.
     *
     */
    @Override
    protected void refreshTitleRow()
        {
        adapter.sortTerminals();
        }

    /**
     * This event handler responds to the click of a selected icon in
     * the title row, which is notification to toggle the sort
     * ascending state.
     *
     */
    @Override
    protected void onSelectedClicked()
        {
        selection.toggleSortAscending();
        }

    /**
     * Refresh the list of terminals when the fragment is resumed.
     *
     */
    @Override
    public void onResume()
        {
        super.onResume();
        // Runs on every resume, as well as once from the post in onCreateView.
        adapter.observeTerminals();
        }

    @Override
    public boolean onMenuItemClick(MenuItem item)
        {
        if (item.getItemId() == R.id.start)
            {
            // User has requested to start the session
            SessionConfig sc = findSelectedSession();
            if (sc != null)
                {
                // Instruct the WoAD service to start the requested session. This
                // is in turn passed to the protocol to handle.
                MainActivity.getInstance().startTerminalSession(sc);

                // The user has requested to start the session up, and is on the
                // edit terminal session page. To address both usuability and to
                // remove the annoyance of having to navigate to the desired
                // terminal, change to the terminal session page.
                MainActivity.getInstance().pushFragment(
                        new TerminalSessionFragment(sc),
                        null);
                }

            return true;
            }
        else if (item.getItemId() == R.id.stop)
            {
            // User has requested to stop the session
            SessionConfig sc = findSelectedSession();
            if (sc != null)
                MainActivity.getInstance().stopSession(sc);
            return true;
            }
        else if (item.getItemId() == R.id.open)
            {
            // User has requested to show the session's config
            SessionConfig session = findSelectedSession();
            if (session != null)
                openSession(session, false);
            return true;
            }
        else if (item.getItemId() == R.id.session)
            {
            // User has requested to display the session
            SessionConfig session = findSelectedSession();
            if (session != null)
                MainActivity.getInstance().pushFragment(
                        new TerminalSessionFragment(session),
                        null);
            return true;
            }
        else if (item.getItemId() == R.id.newItem)
            {
            // User has asked to add a new entry. Show the drawer to
            // improve visibility of the UI.
            MainActivity.getInstance().getDrawerLayout().openDrawer(GravityCompat.START,
                    true);
            // Insert a new session into the database
            SessionConfig session = new SessionConfig(true);

            // Updating the database automatically adds the session
            // to the list of sessions.
            MainActivity.getInstance().getSessionStore().addSession(session);

            // Call intent editor for the new session
            MainActivity.getInstance().pushFragment(
                    new TerminalFragment(session, true),
                    null);
            return true;
            }
        else if (item.getItemId() == R.id.duplicate)
            {
            // Insert a new session into the database, using contents from the duplicate
            SessionConfig session = findSelectedSession();
            if (session != null) {
                // The copy gets rowId 0 and a new name. With no context, "Relay" becomes "Relay -
                // Copy". Unlike a new session, the copy is not opened for editing.
                SessionConfig newSession = new SessionConfig(session);

                // Rename the session with an enhanced name
                String sessionNewName;
                if ( getContext() != null)
                    sessionNewName = getContext().getString(R.string.duplicate_session_name, session.name);
                else
                    sessionNewName = String.format("%1$s - Copy",session.name);
                newSession.rowId = 0;
                newSession.name = sessionNewName;

                // Updating the database automatically adds the session
                // to the list of sessions.
                MainActivity.getInstance().getSessionStore().addSession(newSession);
                }
            return true;
            }
        else if (item.getItemId() == R.id.delete)
            {
            // User has requested to delete the session
            SessionConfig session = findSelectedSession();
            if (session != null)
                {
                // Only a STOPPED session is deleted. Any other state gets a stop request instead,
                // so deleting a running session takes a second delete once it has stopped.
                if (session.state == SessionConfig.SessionState.STOPPED)
                    {
                    MainActivity.getInstance().getSessionStore().removeSession(session);
                    MainActivity.getInstance().getSessionViewModel().setPendingSortColumn(-1);
                    // The selection-dependent items are disabled again, since the selected session
                    // no longer exists.
                    setMenuItemEnabledById(R.id.start,false);
                    setMenuItemEnabledById(R.id.stop,false);
                    setMenuItemEnabledById(R.id.open,false);
                    setMenuItemEnabledById(R.id.delete,false);
                    setMenuItemEnabledById(R.id.duplicate,false);
                    setMenuItemEnabledById(R.id.session,false);
                    adapter.notifyDataSetChanged();
                    }
                else
                    MainActivity.getInstance().stopSession(session);
                }
            return true;
            }
        else if (item.getItemId() == R.id.refresh)
            {
            // User has requested to refresh the sessions
            Intent intent = new Intent(MainActivity.getInstance(),
                    WoADService.class);
            // A SecurityException from startService is ignored, so the refresh then does nothing
            // and the user is not told.
            try {
                intent.putExtra("reason", "sessions");
                intent.putExtra("action", "refresh");
                MainActivity.getInstance().getApplicationContext().startService(intent);
                } catch (SecurityException ignored) {
                }
            return true;
            }
        else if (item.getItemId() == R.id.export)
            {
            // User has asked to export terminal sessions
            showNewSessionDialog();
            return true;
            }

        return false;
        }

    /**
     * This returns the shorthand key string for the class implementing
     * this method. It's used as part of the combined settings key.
     *
     * @return  The shorthand key string.
     */
    @Override
    public String getSettingsKey()
        {
        return "SSN";
        }

    /**
     * This returns whether the items are sorted ascending.
     *
     * @return  Whether the items are sorted ascending (true), or not (false).
     */
    @Override
    protected boolean isAscending()
        {
        return selection.isSortAscending();
        }

    /**
     * This returns the column selected for sorting.
     *
     * @return  The selected column.
     */
    @Override
    protected int getSelectedId()
        {
        return selection.getSortColumn();
        }
    }
