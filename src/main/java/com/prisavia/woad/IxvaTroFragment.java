package com.prisavia.woad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.settings.ServerSettingsFragment;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.ixvaTro.IxvaTroService;

/**
 * Starts and stops IxvaTroService. The menu follows whether the service runs. It is
 * refreshed in onResume and when "template_server_started" changes, not directly after the start or stop
 * calls.
 */
public class IxvaTroFragment extends MenuFragmentBase
        implements Toolbar.OnMenuItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Start is enabled only while the service is stopped, and stop only while it is running.
     * Without a context the menu is left as it is.
     */
    private void updateButtons(final Context context) {
        if (context != null) {
            final boolean started = CoordinateUtils.isServiceRunning(IxvaTroService.class, context);
            setMenuItemEnabled(getMenu(), R.id.template_server_menu_start, !started);
            setMenuItemEnabled(getMenu(), R.id.template_server_menu_stop, started);
        }
    }

    private void startServer() {
        final Context context = getContext();
        if (context != null) {
            // Make sure the callsign is present and is a valid HAM callsign
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            String callsign = preferences.getString("callsign", "");
            // An invalid callsign preference blocks the start and shows an error.
            if (!CoordinateUtils.isValidCallsign(callsign, true)) {
                // The callsign has reported an invalid value
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        context.getString(R.string.GPSTracking_callsignNotSet),
                        true, true);
                return;
            }
            // 1 Create Intent
            Intent intent = new Intent(MainActivity.getInstance(), IxvaTroService.class);
            try {
                intent.putExtra("action", "start");
                // From API 26 the service must be started as a foreground service. It then has to
                // call startForeground promptly, or the system ends it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 2 Start as a foreground service
                    MainActivity.getInstance().startForegroundService(intent);
                } else {
                    // 2 Start the service
                    MainActivity.getInstance().startService(intent);
                }
            } catch (final SecurityException | IllegalStateException ignore) {
            }
        }
    }

    private static void stopServer() {
        Intent intent = new Intent(MainActivity.getInstance(), IxvaTroService.class);
        try {
            // Exceptions are swallowed as in startServer. Stopping a service that is not running
            // has no effect.
            MainActivity.getInstance().stopService(intent);
        } catch (final SecurityException | IllegalStateException ignore) {
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Initialize the view
        //
        View view = inflater.inflate(R.layout.fragment_gps_template_server, container, false);
        // On recreation the fragment manager restores the preference fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            showPreferenceFragment(R.id.template_server_fragment, new ServerSettingsFragment(), "template_server");
        }
        //
        // Setup our toolbar
        //
        setupToolbar(this, view, R.id.template_server_toolbar, R.menu.fragment_gps_template_server_menu);
        //
        return view;
    }

    @Override
    public void onPause() {
        // Unregister the preference change listener
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        super.onPause();
    }

    /**
     * Registers and refreshes on every run, so a state change missed while unregistered still
     * shows. onPause removes the listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register the preference change listener
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                preferences.registerOnSharedPreferenceChangeListener(this);
            }
            updateButtons(context);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    }

    // On toolbar menu item click listener implementation
    //
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        if (itemId == R.id.template_server_menu_start) {
            startServer();
            //
        } else if (itemId == R.id.template_server_menu_stop) {
            stopServer();
            //
        } else {
            result = false;
        }
        return result;
        //
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Implement the OnSharedPreferenceChangedListener.
    //
    @Override
    public void onSharedPreferenceChanged(@NonNull final SharedPreferences sharedPreferences, @Nullable String key) {
        // Refresh the menu when the server state changes
        if ("template_server_started".equals(key)) updateButtons(getContext());
    }
}
