package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.ModemRegistry;

import protocol.SessionProtocol;

/**
 * A fragment to present the attributes of a session.
 */
public class SessionFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The callback that will be called before we "back" from the fragment
     */
    private final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        // Saves pending edits on back, then passes the back press on to the next handler.
        @Override
        public void handleOnBackPressed() {
            // A screen opened from the settings page (a kind's page, the channel list) goes back
            // to the one before it
            if (getChildFragmentManager().getBackStackEntryCount() > 1) {
                getChildFragmentManager().popBackStack();
                return;
            }
            // If we are leaving the current fragment with unsaved data, then save
            // it (automatically) before leaving, and notify the user about the action.
            if (isModified) {
                if (saveSession()) {
                    SeverityLevel severity = SeverityLevel.SEVERITY_LEVEL_INFO;
                    String notify = getString(R.string.session_save_success, session.name);
                    MainActivity.showSeverityMessage(severity, notify, session.name, true, true);
                }
            }
            // Disable this callback so the dispatcher handles the back press,
            // then restore the callback with setEnabled(true)
            setEnabled(false);
            // Without the setEnabled(false) above, this dispatch would call this same callback
            // again.
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    };

    /**
     * The session configuration for this fragment
     */
    private SessionConfig session = null;

    /**
     * true if this session has been modified, or false if not modified (by the user)
     */
    private Boolean isModified = false;

    /**
     * The view associated with this fragment, all child views will start from this level
     */
    private View rootView = null;

    /**
     * The view model for the entries of this session
     */
    private EntryViewModel viewModel = null;

    /**
     * The observer that will field entry updates from the database
     */
    private Observer<SessionConfig> sessionObserver = null;

    /**
     * Constructor
     */
    public SessionFragment() {
        super();
    }

    /**
     * Constructor
     *
     * @param session The session definition for this fragment
     */
    public SessionFragment(SessionConfig session, boolean isNewSession) {
        // A new session starts as modified, so leaving the fragment saves it even if the user
        // changed nothing.
        super();
        this.session = session;
        this.isModified = isNewSession;
    }

    /**
     * Enable or disable buttons on the menu bar
     *
     * @param thisMenu the menu for this fragment (a 'Menu)'
     */
    static void updateMenu(MenuFragmentBase currentFragment, SessionConfig session, Menu thisMenu) {

        // Start is enabled when STOPPED or WAITING. Stop is enabled when RUNNING, STOPPING or
        // WAITING. Delete is enabled only when STOPPED or in any state not listed here.
        if (session.state == SessionConfig.SessionState.STOPPED) {
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_start, true);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_stop, false);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_delete_inline, true);
        } else if ((session.state == SessionConfig.SessionState.RUNNING) ||
                (session.state == SessionConfig.SessionState.STOPPING)) {
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_start, false);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_stop, true);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_delete_inline, false);
        } else if (session.state == SessionConfig.SessionState.WAITING) {
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_start, true);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_stop, true);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_delete_inline, false);
        } else {
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_start, false);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_stop, false);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_delete_inline, true);
        }

        // On older versions of Android these menu items are always enabled
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_edit_save, true);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_cancel, true);
            currentFragment.setMenuItemEnabled(thisMenu, R.id.action_terminal_writer, true);
        }
    }

    /**
     * Exports this session by its row id.
     */
    private void showSessionDialog() {

        SessionExportTask sessionWriter = new SessionExportTask(this.session.rowId);
        sessionWriter.startExport(this.getContext());
    }

    /**
     * Bind the incoming session to the session fragment object. If the
     * local session has not been set yet, it is set to the incoming session.
     *
     * @param rmsSession a database record of the session
     */
    private void bindSession(@Nullable SessionConfig rmsSession) {
        // Only the first record is adopted. Later database updates refresh the state views but
        // never replace the object being edited, so unsaved edits are kept.
        if (this.session == null) {
            this.session = rmsSession;
        }
        // A null record has nothing to show.
        if (rmsSession == null) return;
        if (this.getMenu() != null) {
            updateMenu(this, rmsSession, this.getMenu());
        }
        if (rootView != null) {
            TextView textView = rootView.findViewById(R.id.session_state);
            TextView errCount = rootView.findViewById(R.id.error_count);
            TextView retryCount = rootView.findViewById(R.id.retry_count);
            if (textView != null) {
                SessionAdapter.applyStateColor(textView, rmsSession, false);
            }
            if ((errCount != null) && (errCount instanceof TextViewExtendedStatus)) {
                TextViewExtendedStatus status = (TextViewExtendedStatus) errCount;
                status.setProgress(rmsSession);
                status.invalidate();
            }
            if (retryCount != null) {
                retryCount.setText(rmsSession.getWaitingTime());
            }
        }
    }

    /**
     * Receive a choice from the channel selector
     */
    private void onChannelSelected(String key, Bundle bundle) {
        // The result is used only when its sessionId matches this session and the current protocol
        // has a configured handler. The channel key is built from callsign, frequency (default 0)
        // and mode (default -1).
        if (getContext() == null) return;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A bundle without sessionId reads as 0.
        if (this.session == null || bundle.getInt("sessionId") != session.rowId) return;
        String protocolId = sharedPreferences.getString("session_protocol", "");
        if (protocolId.isEmpty()) return;
        SessionProtocol protocol = ModemRegistry.findHandler(protocolId);
        if (protocol == null || !protocol.isConfigured()) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        protocol.restoreFromBundle(editor, bundle);
        String rmsChannelKey = bundle.getString("callsign", "");
        rmsChannelKey = ChannelEntry.formatKey(rmsChannelKey, bundle.getLong("frequency", 0L), bundle.getInt("mode", -1));
        editor.putString("session_rms_channel_key", rmsChannelKey);
        editor.apply();
        // The preferences have changed, so the next save writes them to the session.
        isModified = true;
    }

    /**
     * Private method to initiate an update/save of session changes
     */
    private boolean saveSession() {
        // Save this session in the database...
        MainActivity activity = MainActivity.getInstance();
        // On failure isModified stays true, so a later pause or back press tries again.
        if (activity == null) return false;
        SharedPreferences currentPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        if (!applyPreferences(currentPreferences, activity)) return false;
        // isModified is cleared only after the update has been handed to the repository.
        activity.getSessionStore().updateSession(session);
        isModified = false;
        return true;
    }

    /**
     * Private method to try and apply user preferences to local fields at the time of saving.
     * If the session being edited is not found return false (unsuccessful).
     *
     * @param shared  The shared preferences from the settings
     * @param context Context of the activity
     * @return true method completed, false, unable to apply preferences
     */
    private boolean applyPreferences(SharedPreferences shared, Context context) {
        // Copies the edited values from shared preferences into the session. Returns false only
        // when there is no session.
        if (this.session == null) return false;
        String currentName = shared.getString("session_name", "");
        String messageTransfer = shared.getString("session_message_transfer", context.getString(R.string.session_message_transmit_receive));
        String setName = currentName;
        // This holds autoConnect as it was before this save, because autoConnect is overwritten
        // from preferences below.
        boolean autoStart = this.session.autoConnect;

        // If we have a name string, use it. If not set it to the default name.
        if (currentName.trim().isEmpty()) {
            // A name of only whitespace counts as empty.
            setName = getString(R.string.no_session_name);
        }

        // Set the name value. Use the fetched setName which will be either the
        // value from shared (if not empty) or the default name (if empty).
        this.session.name = setName;

        // Set the protocol, which will always be restored
        this.session.protocol = shared.getString("session_protocol", "");

        // Set the protocol settings, these will also be preserved
        SessionProtocol protoSettings = ModemRegistry.findHandler(this.session.protocol);
        // With no handler for the protocol, the previous settings map is kept as it is.
        if (protoSettings != null) {
            // A fresh map, so keys from a previous protocol do not carry over.
            this.session.settings = new PreferenceMap();
            protoSettings.loadSettings(shared, this.session.settings, this.getContext());
        }

        // Set other session details, notes, active status, auto-start options
        this.session.notes = shared.getString("session_notes", "");
        this.session.autoStart = shared.getBoolean("session_autoconnect_app_start", false);
        this.session.active = shared.getBoolean("session_is_default", false);
        this.session.autoConnect = shared.getBoolean("session_autoconnect_enabled", false);
        this.session.extraF = shared.getString("session_rms_channel_key", null);
        if (this.session.autoConnect) {
            String seconds = shared.getString("session_autoconnect_interval", Integer.toString(60));
            try {
                // The interval is stored as text. Non-numeric text such as "abc" gives 60, and "5"
                // or "-5" ends up as 10 after the clamp below. When auto-connect is off, the old
                // period is kept.
                this.session.autoConnectPeriod = Integer.parseInt(seconds);
            } catch (NumberFormatException e) {
                this.session.autoConnectPeriod = 60;
            }
            // In case the user defines an interval of less than 10 seconds,
            // set the interval to 10 seconds.
            if (this.session.autoConnectPeriod < 10) this.session.autoConnectPeriod = 10;
        } else {
            // Cancels waiting only when auto-connect was on before this save and is now off.
            if (autoStart) MainActivity.getInstance().cancelWaitingSession(this.session);
        }

        // Set how the messaging will work during the I/O
        if (messageTransfer.equals(context.getString(R.string.session_message_transmit_only))) {
            this.session.messageMode = SessionConfig.MessageMode.MESSAGE_TX_ONLY;
        } else if (messageTransfer.equals(context.getString(R.string.session_message_receive_only))) {
            this.session.messageMode = SessionConfig.MessageMode.MESSAGE_RX_ONLY;
        } else if (messageTransfer.equals(context.getString(R.string.session_message_transmit_and_query))) {
            this.session.messageMode = SessionConfig.MessageMode.MESSAGE_TX_AND_ASK_RX;
        } else if (messageTransfer.equals(context.getString(R.string.session_message_query_only))) {
            this.session.messageMode = SessionConfig.MessageMode.MESSAGE_ASK_RX;
        } else {
            this.session.messageMode = SessionConfig.MessageMode.MESSAGE_TX_AND_RX;
        }

        // Show a message if the session name was changed
        if (!currentName.equals(setName)) {
            // currentName and setName differ only when a blank name was replaced by the default.
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, getString(R.string.session_save_note, setName), true, false);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across view re-creation, so the toolbar is set up only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.view_channelentry_tabbed, container, false);
            setupToolbar(this, rootView, R.id.toolbar_tabbed_update, R.menu.menu_side_edit_update);
        }
        // The listener is tied to this fragment's lifecycle and reacts to the "channelSelected"
        // result key.
        getParentFragmentManager().setFragmentResultListener("channelSelected", this, (k, b) -> this.onChannelSelected(k, b));
        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Stops preference changes from marking this session modified once the view is gone.
        Context context = this.getContext();
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences != null) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        // Un-observe any session changes ..
        if ((viewModel != null) && (sessionObserver != null)) {
            viewModel.getEntries().removeObserver(sessionObserver);
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = this.getContext();
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences != null) {
                // While registered, any change to the default preferences marks the session
                // modified.
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
        }

        // Observe any session changes ..
        if ((viewModel != null) && (sessionObserver != null)) {
            // viewModel and sessionObserver are created in onActivityCreated, so observing starts
            // with the first resume after that.
            viewModel.getEntries().observe(this.getViewLifecycleOwner(), sessionObserver);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // With no session there is nothing to keep. onActivityCreated then falls back to the
        // constructor's session.
        if (session == null) return;
        Context context = getContext();

        // Saves the values being edited from shared preferences, not from the session, so unsaved
        // edits survive re-creation. onActivityCreated reads them back under the same keys.
        outState.putBoolean("modified", isModified);
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SessionProtocol protocol = ModemRegistry.findHandler(sharedPreferences.getString("session_protocol", ""));
            outState.putInt("session_id", this.session.rowId);
            outState.putString("session_name", sharedPreferences.getString("session_name", ""));
            outState.putString("session_protocol", sharedPreferences.getString("session_protocol", ""));
            outState.putString("session_notes", sharedPreferences.getString("session_notes", ""));
            outState.putBoolean("session_is_default", sharedPreferences.getBoolean("session_is_default", false));
            outState.putBoolean("session_autoconnect_app_start", sharedPreferences.getBoolean("session_autoconnect_app_start", false));
            outState.putBoolean("session_autoconnect_enabled", sharedPreferences.getBoolean("session_autoconnect_enabled", false));
            outState.putString("session_autoconnect_interval", sharedPreferences.getString("session_autoconnect_interval", Integer.toString(60)));
            outState.putString("session_rms_channel_key", sharedPreferences.getString("session_rms_channel_key", null));
            outState.putString("session_message_transfer", sharedPreferences.getString("session_message_transfer", null));
            // Protocol settings go into the same bundle; preferences.fromBundle reads them back on
            // restore.
            if (protocol != null) {
                PreferenceMap preferences = new PreferenceMap();
                protocol.loadSettings(sharedPreferences, preferences, this.getContext());
                preferences.toBundle(outState);
            }
        }
    }

    @Override
    public void onPause() {

        // If we are leaving the current fragment with unsaved data, then save
        // it (automatically) before leaving, the user may have wanted to but
        // did not save the data explicitly ..
        if (isModified) this.saveSession();

        super.onPause();
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Let's look at the kind of item clicked. Save (Edit mode) is first
        // as we don't want things prematurely saved.
        if (item.getItemId() == R.id.action_edit_save) {
            // Put any changes into the session and notify/toast the user
            boolean result = saveSession();
            if (result) {
                String notify = getString(R.string.session_save_success, session.name);
                MainActivity.showSeverityMessage(SeverityLevel.SEVERITY_LEVEL_INFO, notify, session.name, true, true);
                MainActivity.hideKeyboard();
            }
            return true;
        } else if (item.getItemId() == R.id.action_cancel) {
            // Simply pop the fragment off the back stack and do nothing, any
            // modifications will be lost...
            isModified = false;
            FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
            fragmentManager.popBackStack();
            return true;
        } else if (item.getItemId() == R.id.action_delete_inline) {
            // Delete the entry in this session
            FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
            if (session != null) {
                // With session null, applyPreferences returns false, so the later pause or back
                // press does not save the deleted session again.
                MainActivity.getInstance().getSessionStore().removeSession(session);
                session = null;
            }
            fragmentManager.popBackStack();
            return true;
        } else if (item.getItemId() == R.id.action_start) {
            // Start the selected session
            if (session != null) {
                // Saves pending edits before starting, so the session starts with the current
                // values. The save result is not checked.
                this.saveSession();
                MainActivity.getInstance().startSession(session);
            }
            return true;
        } else if (item.getItemId() == R.id.action_stop) {
            // Stop the selected session
            if (session != null) {
                MainActivity.getInstance().stopSession(session);
            }
            return true;
        } else if (item.getItemId() == R.id.action_terminal_writer) {
            this.showSessionDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Fires for a change to any key in the default preferences, not only session keys.
        this.isModified = true;
    }

    /**
     * Set the panel visibility to hidden or visible
     *
     * @param hide true to hide the panels, false to make them visible
     */
    public void setPanelsHidden(boolean hide) {
        // Set the visibility of all views associated with this session fragment
        int visibility;
        if (hide) {
            // GONE also frees the layout space the panels took.
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        this.setViewVisibility(R.id.toolbar_sub_title_edit, visibility);
        this.setViewVisibility(R.id.toolbar_sub_title_edit_sub, visibility);
        this.setViewVisibility(R.id.toolbar_info_container, visibility);
        this.setViewVisibility(R.id.toolbar_tabbed_update, visibility);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The settings page edits the default shared preferences, so this copies the session into
        // them first. Saved state takes precedence over the constructor's session.
        Context context = getContext();

        // Create a new ViewModel for our fragment
        viewModel = new ViewModelProvider(this).get(EntryViewModel.class);

        // If we have a saved state restore the preferences from it,
        // otherwise load the preferences from the session ...
        if (savedInstanceState != null) {
            // After re-creation through the no-argument constructor, session is null until the
            // first bindSession sets it from this load.
            viewModel.loadEntries(savedInstanceState.getInt("session_id"));
            this.isModified = savedInstanceState.getBoolean("modified");

            if (context != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("session_name", savedInstanceState.getString("session_name", ""));
                editor.putString("session_protocol", savedInstanceState.getString("session_protocol", ""));
                editor.putString("session_notes", savedInstanceState.getString("session_notes", ""));
                editor.putBoolean("session_is_default", savedInstanceState.getBoolean("session_is_default", false));
                editor.putBoolean("session_autoconnect_app_start", savedInstanceState.getBoolean("session_autoconnect_app_start", false));
                editor.putBoolean("session_autoconnect_enabled", savedInstanceState.getBoolean("session_autoconnect_enabled", false));
                editor.putString("session_autoconnect_interval", savedInstanceState.getString("session_autoconnect_interval", Integer.toString(60)));
                editor.putString("session_rms_channel_key", savedInstanceState.getString("session_rms_channel_key", null));
                editor.putString("session_message_transfer", savedInstanceState.getString("session_message_transfer", null));
                // Protocol-specific values come back through the handler matching the saved
                // protocol.
                SessionProtocol protocol = ModemRegistry.findHandler(savedInstanceState.getString("session_protocol", ""));
                if (protocol != null) {
                    PreferenceMap preferences = new PreferenceMap();
                    preferences.fromBundle(savedInstanceState);
                    protocol.saveSettings(editor, sharedPreferences, preferences, context);
                }
                // commit writes the values synchronously.
                editor.commit();
            }
        } else {
            if (session != null) {
                viewModel.loadEntries(session.rowId);
                if (context != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("session_id", session.rowId);
                    editor.putString("session_name", session.name);
                    editor.putString("session_protocol", session.protocol);
                    editor.putString("session_notes", session.notes);
                    editor.putBoolean("session_is_default", session.active);
                    editor.putBoolean("session_autoconnect_app_start", session.autoStart);
                    editor.putBoolean("session_autoconnect_enabled", session.autoConnect);
                    // Stored as text because applyPreferences reads the interval back with
                    // getString.
                    editor.putString("session_autoconnect_interval", String.valueOf(session.autoConnectPeriod));
                    editor.putString("session_rms_channel_key", session.extraF);
                    // This mapping must mirror the string comparison in applyPreferences.
                    if (session.messageMode == SessionConfig.MessageMode.MESSAGE_TX_ONLY) {
                        editor.putString("session_message_transfer", context.getString(R.string.session_message_transmit_only));
                    } else if (session.messageMode == SessionConfig.MessageMode.MESSAGE_RX_ONLY) {
                        editor.putString("session_message_transfer", context.getString(R.string.session_message_receive_only));
                    } else if (session.messageMode == SessionConfig.MessageMode.MESSAGE_TX_AND_ASK_RX) {
                        editor.putString("session_message_transfer", context.getString(R.string.session_message_transmit_and_query));
                    } else if (session.messageMode == SessionConfig.MessageMode.MESSAGE_ASK_RX) {
                        editor.putString("session_message_transfer", context.getString(R.string.session_message_query_only));
                    } else {
                        editor.putString("session_message_transfer", context.getString(R.string.session_message_transmit_receive));
                    }
                    if (session.settings != null) {
                        // The session settings need to be loaded into the shared preferences
                        SessionProtocol protocol = ModemRegistry.findHandler(session.protocol);
                        if (protocol != null) {
                            protocol.saveSettings(editor, sharedPreferences, session.settings, getContext());
                        }
                    }
                    editor.commit();
                }
            }
        }
        // The settings page, shown only while the child back stack is empty, reads the session
        // from the preferences written above.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            app.settings.SessionSettingsFragment2 fragment = new app.settings.SessionSettingsFragment2();
            showPreferenceFragment(R.id.fragment_page_settings, fragment, "sessions");
        }
        super.onActivityCreated(savedInstanceState);

        // Bound to this fragment's lifecycle, so the callback is removed when the fragment is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        // Set up a LiveData observer for session changes in the database
        sessionObserver = (session) -> this.bindSession(session);
    }
}
