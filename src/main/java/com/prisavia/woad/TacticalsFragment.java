/*
 * Shows the list of auxiliary callsigns in a nested AuxiliaryCallsignListFragment below a toolbar
 * whose add item opens TacticalFragment for a new blank entry.
 */
package com.prisavia.woad;

import app.settings.AuxiliaryCallsignListFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class TacticalsFragment extends MenuFragmentBase
        implements Toolbar.OnMenuItemClickListener {

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Initialize the view
        //
        View view = inflater.inflate(R.layout.fragment_tactical_accounts, container, false);
        FragmentActivity activity = MainActivity.getInstance();
        //
        // Setup our fragment (fields)
        //
        AuxiliaryCallsignListFragment preferenceFragment = new AuxiliaryCallsignListFragment();
        // Each onCreateView places a new list fragment through the activity's fragment manager,
        // replacing whatever the container held.
        activity.getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.tactical_accounts_container, preferenceFragment)
                .commit();
        //
        // Setup our toolbar
        //
        setupToolbar(this, view, R.id.tactical_accounts_toolbar, R.menu.fragment_tactical_accounts_menu);
        //
        return view;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // On toolbar menu item click listener implementation
    //
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        if (itemId == R.id.tactical_accounts_menu_add) {
            // A null item gives a blank entry, and modified true makes the first back press there
            // attempt a save.
            MainActivity.getInstance().pushFragment(new TacticalFragment(null, true), null);
            //
        } else {
            // Any other item is reported as not handled.
            result = false;
        }
        return result;
    }
}
