package com.prisavia.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prisavia.woad.R;
import com.prisavia.woad.SessionFragment;
import com.prisavia.woad.TerminalFragment;

import java.util.regex.Pattern;

/*
Settings Fragment for the channel preferences
 */
public class ChannelPreferences extends SettingsPreferenceFragment {

    private static final Pattern NEWLINE = Pattern.compile("\n");

    /*
    Return the channel string from the shared preferences
    Each channel is separated by a space.
     */
    public static String getChannelString(SharedPreferences prefs) {
        // Example: with PUBLIC and EMCOMM on and channel_other "A\nB", the result is "PUBLIC
        // EMCOMM A B". Only newlines inside channel_other become spaces.
        String channel = "";
        if (prefs.getBoolean("channel_include_public", true))
            channel += "PUBLIC";
        if (prefs.getBoolean("channel_include_emcomm", false)) {
            if (! channel.isEmpty()) {
                channel += " ";
            }
            channel += "EMCOMM";
        }
        String other = prefs.getString("channel_other", "");
        if (! other.isEmpty()) {
            if (! channel.isEmpty()) {
                channel += " ";
            }
            channel += NEWLINE.matcher(other).replaceAll(" ").trim();
        }
        // We should never return an empty string. If all channels are unselected, default to PUBLIC.
        if (channel.trim().isEmpty()) {
            channel = "PUBLIC";
        }
        return channel;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.preference_channel);
    }

    /**
     * While this screen is active, a SessionFragment parent hides its panels or a TerminalFragment
     * parent hides its actions. onPause reverses this, and any other parent is left alone.
     */
    @Override
    public void onResume() {
        super.onResume();
        Fragment fragment = getParentFragment();
        if (fragment instanceof SessionFragment) {
            ((SessionFragment) fragment).setPanelsHidden(true);
        } else if (fragment instanceof TerminalFragment) {
            ((TerminalFragment) fragment).setActionsHidden(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment fragment = getParentFragment();
        if (fragment instanceof SessionFragment) {
            ((SessionFragment) fragment).setPanelsHidden(false);
        } else if (fragment instanceof TerminalFragment) {
            ((TerminalFragment) fragment).setActionsHidden(false);
        }
    }
}
