/*
 * Shows the GRIB preference screen under a toolbar. Choosing the download item builds a request
 * string from the default shared preferences. That string is then passed, with the same
 * preferences and the context, to the Saildocs query sender.
 */
package com.prisavia.woad;

import app.grib.GribRequestUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.prisavia.preferences.GribPreferenceFragment;

public class GRIBFileFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener {
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.grib_view, container, false);
        // The child preference fragment is added only on first creation; after recreation the
        // fragment manager restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            showPreferenceFragment(
                    R.id.grib_preference_host,
                    new GribPreferenceFragment(),
                    "grib_child"
            );
        }
        setupToolbar(this,
                view,
                R.id.tb_grib_download,
                R.menu.grib
        );
        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_grib_download) {
            Context context = getContext();
            // A detached fragment has no context, so nothing is sent, but the click is still
            // reported as handled.
            if (context != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                MessageWithAttachments.sendSaildocsQuery(preferences, context, GribRequestUtil.buildRequestString(preferences, context));
            }
            return true;
        }
        return false;
    }
}
