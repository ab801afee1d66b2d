package com.prisavia.preferences;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The service codes the channel list request asks for, from the channel type settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelPreferencesTest {
    @Test
    public void serviceCodesFromTheChannelTypes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("PUBLIC", ChannelPreferences.getChannelString(prefs));
        prefs.edit().putBoolean("channel_include_emcomm", true).putString("channel_other", "MARS\nSHARES\n").commit();
        assertEquals("PUBLIC EMCOMM MARS SHARES", ChannelPreferences.getChannelString(prefs));
        prefs.edit().putBoolean("channel_include_public", false).putBoolean("channel_include_emcomm", false)
                .putString("channel_other", "").commit();
        assertEquals("PUBLIC", ChannelPreferences.getChannelString(prefs));
    }
}
