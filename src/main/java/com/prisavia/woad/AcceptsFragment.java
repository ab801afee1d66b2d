/*
 * Shows the accept list: the content area of the layout holds a WhitelistFragment, and the toolbar
 * carries the list menu. Its add item opens an AcceptFragment for a blank entry, using the
 * callsign stored in preferences.
 */
package com.prisavia.woad;

import app.settings.WhitelistFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

public class AcceptsFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener {

    private String callsign = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accepts, container, false);
        MainActivity instance = MainActivity.getInstance();
        WhitelistFragment namesFragment = new WhitelistFragment();
        instance.getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.accepts_content_fragment, namesFragment).commit();
        setupToolbar(this, view, R.id.accepts_toolbar, R.menu.menu_accepts);
        return view;
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.base_menu_add) {
            Context context = getContext();
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The stored callsign is passed on, or an empty string when none is set, in which
                // case the new screen can't delete remotely.
                String callsign = prefs.getString("callsign", "");
                MainActivity instance = MainActivity.getInstance();
                // A null entry makes the edit screen start blank. Passing modified as true sends
                // Back through saveEntry even before any change is made.
                instance.pushFragment(new AcceptFragment(null, true, callsign), null);
                return true;
            }
        }
        // Returns false, leaving the click unhandled, for any other item or when the fragment has
        // no context.
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
