package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.ModemRegistry;

import protocol.SessionProtocol;

import java.util.Map;


/**
 * This edits a session through the default shared preferences, which act as the working copy.
 * onCreate copies the session into them, and commitSession copies them back into the session and
 * the repository.
 */
public class TerminalFragment extends MenuFragmentBase
                              implements Toolbar.OnMenuItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private SessionConfig session = null;
    /**
     * Boxed, but only ever assigned from primitive booleans here, so the unboxing in the if tests
     * never meets null.
     */
    private Boolean modified = false;
    private View rootView = null;
    private EntryViewModel viewModel = null;
    private Observer observer = null;

    class BackCallback extends OnBackPressedCallback {
        /**
         * Create a new OnBackPressedCallback.
         *
         */
        public BackCallback() {
            // Created enabled. handleOnBackPressed turns it off only while it re-dispatches the
            // back press itself.
            super(true);
        }
        @Override
        public void handleOnBackPressed()
        {
            // If the user pressed the back button without saving
            // changes, notify them that changes were applied.
            if (modified)
                if (commitSession())
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                            getString(R.string.session_updated, session.name),true, true);
            // Disable OnBackPressedCallback so that the default
            // back button behaviour can be used.
            setEnabled(false);
            // Trigger the back button behaviour using dispatcher.
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            // Now enable OnBackPressedCallback so that this
            // callback will be invoked again when the next back
            // button event occurs.
            setEnabled(true);
        }
    };

    private final OnBackPressedCallback backCallback = new BackCallback();

    /**
     * Used when the fragment is recreated. The session then stays null until bindSession receives
     * it from the view model, and onCreate restores the edits from the saved state.
     */
    public TerminalFragment()
      {
      session = null;
      modified = false;
      rootView = null;
      viewModel = null;
      }

    /**
     * Creates the fragment for editing the given session.
     *
     * @param selected The session to edit.
     * @param isNew    Whether the session is treated as modified.
     */
    public TerminalFragment(SessionConfig selected, boolean isNew)
        {
        // With isNew true, leaving the screen by back or onStop commits the session even if no
        // preference was touched.
        session = selected;
        modified = isNew;
        rootView = null;
        viewModel = null;
        }

    /**
     * This enables or disables the menu items according to the
     * state of the session.
     *
     * @param    fragment MenuFragmentBase
     * @param    sc The session whose state is shown.
     * @param    menu The menu to update.
     */
    static void updateMenu(MenuFragmentBase fragment,
                           SessionConfig sc,
                           Menu menu)
        {
        // Enable/disable menu items associated with start and stop sessions
        if (sc.state == SessionConfig.SessionState.STOPPED)
            {
            // STOPPED: the session can be started or deleted, but there is nothing to stop.
            fragment.setMenuItemEnabled(menu, R.id.start, true);
            fragment.setMenuItemEnabled(menu, R.id.stop, false);
            fragment.setMenuItemEnabled(menu, R.id.delete, true);
            }
        else if (sc.state == SessionConfig.SessionState.RUNNING ||
                 sc.state == SessionConfig.SessionState.STOPPING) {
            // RUNNING and STOPPING share one row, so delete stays blocked until the session is
            // fully stopped.
            fragment.setMenuItemEnabled(menu, R.id.start, false);
            fragment.setMenuItemEnabled(menu, R.id.stop, true);
            fragment.setMenuItemEnabled(menu, R.id.delete, false);
            }
        else if (sc.state == SessionConfig.SessionState.WAITING)
            {
            // WAITING allows both start and stop, and blocks delete.
            fragment.setMenuItemEnabled(menu, R.id.start, true);
            fragment.setMenuItemEnabled(menu, R.id.stop, true);
            fragment.setMenuItemEnabled(menu, R.id.delete, false);
            }
        else
            {
            // Any other state allows delete only.
            fragment.setMenuItemEnabled(menu, R.id.start, false);
            fragment.setMenuItemEnabled(menu, R.id.stop, false);
            fragment.setMenuItemEnabled(menu, R.id.delete, true);
            }
        // The session item is enabled whatever the state. sc must not be null, since its state is
        // read above.
        fragment.setMenuItemEnabled( menu, R.id.session, true);
        }

    /**
     * This exports the session being edited.
     */
    private void showDeleteDialog()
        {
        (new TerminalXmlWriter(session.rowId)).startExport(getContext());
        }

    /**
     * This responds to changes in the terminal session property. It
     * is only active while the View is active.
     *
     */
    private void bindSession(SessionConfig sc)
        {
        // Make sure the session is set. If loadSession hasn't been
        // called yet, the session value will be null.
        if (session == null)
            session = sc;

        // A null value from the observer leaves the menu and the state label untouched.
        if (sc != null)
            {
            // Make sure the menu has been initialized
            if (getMenu() != null)
                TerminalFragment.updateMenu(this,sc,getMenu());

            // Update the status message in case it's already set
            if (rootView != null)
                {
                TextView textView = rootView.findViewById(R.id.sessionState);
                if (textView != null)
                    SessionAdapter.applyStateColor(textView,sc,false);
                }
            }
        }

    /**
     * Returns false and writes nothing when there is no MainActivity instance or no session.
     * modified is cleared only after the repository call.
     */
    private boolean commitSession()
        {
        MainActivity a = MainActivity.getInstance();
        if (a != null)
            {
            Context aContext = a.getApplicationContext();
            if (loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(aContext), a))
                {
                // Commit the changes to the database
                a.getSessionStore().updateSession(session);
                modified = false;
                return true;
                }
            }
        return false;
        }

    private boolean loadFromPreferences(SharedPreferences sharedPreferences,
                                        Context context)
        {
        if (session != null)
            {
            // Capture the configuration settings from the preferences,
            // using the default name if no name was entered
            String currentName = sharedPreferences.getString("session_name", "");
            String newName = currentName;
            // Whitespace-only names count as empty. For example "  " becomes the default name, and
            // because that differs from what was typed, the user is told below.
            if (newName.trim().isEmpty())
                newName = getString(R.string.empty_session_name);
            session.name = newName;
            session.protocol = sharedPreferences.getString("session_protocol", "");
            SessionProtocol sessionProtocol = ModemRegistry.findAltHandler(session.protocol);
            // Without a handler for the protocol, the previous settings map is kept rather than
            // replaced.
            if (sessionProtocol != null)
                {
                session.settings = new PreferenceMap();
                sessionProtocol.loadSettings(sharedPreferences, session.settings, getContext());
                }

            session.notes = sharedPreferences.getString("session_notes", "");
            session.active = sharedPreferences.getBoolean("session_is_default", false);

            // Reset the automatic start and connection settings
            session.autoStart = false;
            session.autoConnect = false;
            session.autoConnectPeriod = 10;
            session.extraF = null;

            // Notify the user if the default name was used
            if (! currentName.equals(newName))
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                        getString(R.string.session_name_changed,newName),true, false);

            return true;
            }
        return false;
        }

    /**
     * Inflate the view for the Terminal fragment.
     *
     * @return  The view for the given fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
        {
        // The view is kept for the lifetime of the fragment, so inflation and toolbar setup happen
        // only once even when onCreateView is called again.
        if (rootView == null)
            {
            rootView = inflater.inflate(R.layout.fragment_session,container,false);

            setupToolbar(this,
                         rootView,
                         R.id.toolbar,
                         R.menu.menu_session_terminal);
            }

        // Add the navigation fragment if the child fragment stack is empty
        if (getChildFragmentManager().getBackStackEntryCount() == 0)
            showPreferenceFragment(R.id.terminal_navigation_fragment,
                                 new app.settings.SessionSettingsFragment(),
                                 "terminals");

        return rootView;
        }

    /**
     * Stop listening to preference and session changes.
     *
     */
    @Override
    public void onPause()
        {
        // Unregistering here pairs with onResume, so only preference edits made while resumed set
        // modified.
        Context context = getContext();
        if (context != null) {
            // Unregister the shared preference change listener
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences != null)
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }

        // Detaching pairs with onResume, so bindSession runs only while the fragment is resumed.
        if (viewModel != null)
            if (observer != null)
                viewModel.getEntries().removeObserver(observer);

        super.onPause();
        }

    /**
     * Start listening to preference and session changes.
     *
     */
    @Override
    public void onResume()
        {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            // Register the shared preference change listener
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences != null)
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }

        if (viewModel != null)
            if (observer != null)
                viewModel.getEntries().observe(getViewLifecycleOwner(), observer);
        }

    /**
     * Save the session and its parameters in case the fragment needs
     * to be recreated.
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        // This saves the values currently in the preferences, including unsaved edits, not the
        // fields of session. Protocol settings are written at the top level of the bundle, so
        // their keys share space with session_id and modified.
        if (session != null)
            {
            Context context = getContext();

            // Save the modified flag
            outState.putBoolean("modified",modified);

            // Get a preference manager
            if (context != null)
                {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SessionProtocol sessionProtocol = ModemRegistry.findAltHandler(
                        sp.getString("session_protocol", ""));
                // The id is the one value taken from session, since the preferences hold no id.
                outState.putInt("session_id", session.rowId);
                outState.putString("session_name", sp.getString("session_name", ""));
                outState.putString("session_protocol", sp.getString("session_protocol", ""));
                outState.putString("session_notes", sp.getString("session_notes", ""));
                outState.putBoolean("session_is_default", sp.getBoolean("session_is_default", false));

                if (sessionProtocol != null)
                    {
                    PreferenceMap preferenceMap = new PreferenceMap();
                    sessionProtocol.loadSettings(sp, preferenceMap, getContext());
                    for ( Map.Entry<String,String> entry : preferenceMap.entrySet() )
                        outState.putString(entry.getKey(),entry.getValue());
                    }
                }
            }
        }

    @Override
    public void onStart()
        {
        super.onStart();
        }

    /**
     * Commit any modified settings to the session.
     *
     */
    @Override
    public void onStop()
        {
        // Leaving the screen commits pending edits even if save was never pressed.
        if (modified)
            commitSession();
        super.onStop();
        }

    @Override
    public boolean onMenuItemClick(MenuItem item)
        {
        if (item.getItemId() == R.id.save)
            {
            // User has requested to update the configuration
            // being updated.
            if (commitSession())
                {
                // Format a message to the user, plus hide the
                // on-screen keyboard if it's displayed.
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                        getString(R.string.session_updated, session.name),true, true);
                MainActivity.hideKeyboard();
                }
            return true;
            }
        else if (item.getItemId() == R.id.close)
            {
            // User has asked to return to the terminals list.
            MainActivity.getInstance().getSupportFragmentManager().popBackStack();
            return true;
            }
        else if (item.getItemId() == R.id.delete)
            {
            // User has requested to delete the session
            FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
            if (session != null)
                {
                MainActivity.getInstance().getSessionStore().removeSession(session);
                // Clearing session makes later commitSession calls from onStop or back return
                // false, so the deleted session is not written back.
                session = null;
                }
            fragmentManager.popBackStack();
            return true;
            }
        else if (item.getItemId() == R.id.start)
            {
            // User has requested to start the session
            if (session != null)
                {
                // Update the session before starting it
                commitSession();
                // Instruct the WoAD service to start the requested session. This
                // is in turn passed to the protocol to handle.
                MainActivity.getInstance().startTerminalSession(session);

                // The user has requested to start the session up, and is on the
                // edit terminal session page. To address both usuability and to
                // remove the annoyance of having to navigate to the desired
                // terminal, change to the terminal session page.
                MainActivity.getInstance().pushFragment(
                        new TerminalSessionFragment(session),
                        null);
                }

            return true;
            }
        else if (item.getItemId() == R.id.stop)
            {
            // User has requested to stop the session
            if (session != null)
                MainActivity.getInstance().stopSession(session);
            return true;
            }
        else if (item.getItemId() == R.id.exportSession)
            {
            // User has requested to export the session
            showDeleteDialog();
            return true;
            }
        else if (item.getItemId() == R.id.session)
            {
            // User has requested to display the session
            if (session != null)
                MainActivity.getInstance().pushFragment(
                        new TerminalSessionFragment(session),
                        null);
            return true;
            }

        return false;
        }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences,
            String key)
        {
        // Any key in the default preferences counts, not only the session_ keys. The listener is
        // registered only between onResume and onPause.
        modified = true;
        }

    /**
     * Update the visibility of the buttons at the bottom of the page
     *
     */
    public void setActionsHidden(boolean hidden)
    {
        // GONE also frees the space the views occupied, unlike INVISIBLE.
        int visibility = hidden ? View.GONE : View.VISIBLE;
        setViewVisibility(R.id.updateButton, visibility);
        setViewVisibility(R.id.restoreButton, visibility);
        setViewVisibility(R.id.deleteButton, visibility);
        setViewVisibility(R.id.toolbar, visibility);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        // Context may be null here. The preferences are then left untouched, but the view model
        // still loads.
        Context context = getContext();

        // Create the view model for the fragment
        viewModel = (new ViewModelProvider(this)).get(EntryViewModel.class);

        // Saved state takes precedence over the constructor arguments. On recreation the
        // no-argument constructor has left session null.
        if (savedInstanceState != null)
            {
            // Capture the session from the passed parameters
            viewModel.loadEntries(savedInstanceState.getInt("session_id"));

            // Get the last known modified state
            modified = savedInstanceState.getBoolean("modified");

            // Put the saved values back into the shared preferences
            if (context != null)
                {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();

                editor.putString("session_name", savedInstanceState.getString("session_name", ""));
                editor.putString("session_protocol", savedInstanceState.getString("session_protocol", ""));
                editor.putString("session_notes", savedInstanceState.getString("session_notes", ""));
                editor.putBoolean("session_is_default", savedInstanceState.getBoolean("session_is_default", false));

                SessionProtocol sessionProtocol = ModemRegistry.findAltHandler(
                        savedInstanceState.getString("session_protocol", ""));
                if (sessionProtocol != null)
                    {
                    // Every bundle key is copied, including session_id, modified and the session_
                    // keys. Entries that are not strings, such as session_id and modified, arrive
                    // as "".
                    PreferenceMap preferenceMap = new PreferenceMap();
                    for ( String key : savedInstanceState.keySet() )
                        preferenceMap.put(key,savedInstanceState.getString(key,""));
                    sessionProtocol.saveSettings(editor, sp, preferenceMap, context);
                    }
                // commit writes synchronously, so the preferences already hold these values before
                // super.onCreate and anything that reads them afterwards.
                editor.commit();
                }
            }
        else if (session != null)
            {
            viewModel.loadEntries(session.rowId);

            // Capture the session configuration value
            if (context != null)
                {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("session_name", session.name);
                editor.putString("session_protocol", session.protocol);
                editor.putString("session_notes", session.notes);
                editor.putBoolean("session_is_default", session.active);

                SessionProtocol sessionProtocol;
                // Protocol settings are written only when the session has a settings map and a
                // handler exists for its protocol. Otherwise earlier values for those keys stay in
                // the preferences.
                if (session.settings != null)
                    {
                    sessionProtocol = ModemRegistry.findAltHandler(session.protocol);
                    if (sessionProtocol != null)
                        sessionProtocol.saveSettings(editor, sp, session.settings, getContext());
                    }

                // Update the shared preference editor
                editor.commit();
                }
            }
        super.onCreate(savedInstanceState);

        // Register the back callback with this fragment as the lifecycle
        // owner, so it is only enabled while the fragment is started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Created here and attached in onResume, which always runs after onCreate.
        observer = (bindingSession) -> { bindSession((SessionConfig)bindingSession); };
        }
    }
