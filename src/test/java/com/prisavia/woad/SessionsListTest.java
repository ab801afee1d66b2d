package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.frame;
import static com.prisavia.woad.ScreenDriver.tapRow;
import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import app.settings.packet.AprsSettingsFragment;

/**
 * The session list as the drawer opens it: sessions are added, picked from the list, edited,
 * duplicated and deleted through the list's and the editor's menus, and the stored rows follow;
 * a saved session opens in the editor as its own kind.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SessionsListTest {
    private MainActivity activity;
    private SessionsFragment list;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private List<SessionConfig> stored() {
        return AppDatabase.getInstance(activity).sessionDao().getAll();
    }

    private SessionConfig named(String name) {
        for (SessionConfig session : stored()) {
            if (name.equals(session.name)) return session;
        }
        return null;
    }

    /** Clicks the toolbar item, which must be enabled. */
    private void click(MenuFragmentBase fragment, int id) {
        MenuItem item = fragment.getMenu().findItem(id);
        assertTrue(item.isEnabled());
        ((androidx.appcompat.widget.Toolbar.OnMenuItemClickListener) fragment).onMenuItemClick(item);
    }

    private void backToTheList() throws InterruptedException {
        activity.onBackPressed();
        waitFor(5, () -> shown() instanceof SessionsFragment);
        list = (SessionsFragment) shown();
        frame();
    }

    /** Picks the session in the list and opens it with Edit; the editor's settings page is returned. */
    private PreferenceFragmentCompat edit(SessionConfig session) throws InterruptedException {
        tapRow(list, R.id.recyclerView, session.name);
        click(list, R.id.action_edit);
        waitFor(5, () -> shown() instanceof SessionFragment);
        frame();
        return (PreferenceFragmentCompat) shown().getChildFragmentManager().findFragmentById(R.id.fragment_page_settings);
    }

    private SessionConfig store(String name, String protocol) throws InterruptedException {
        SessionConfig session = new SessionConfig();
        session.name = name;
        session.protocol = protocol;
        session.settings.put("packet_rms_address", "X1ABC");
        activity.getSessionStore().addSession(session);
        waitFor(5, () -> session.rowId != 0);
        return session;
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_sessions));
        waitFor(5, () -> shown() instanceof SessionsFragment);
        list = (SessionsFragment) shown();
    }

    @Test
    public void eachAddStoresANewSession() throws Exception {
        int before = stored().size();
        for (int i = 0; i < 2; i++) {
            click(list, R.id.action_add_new);
            waitFor(5, () -> shown() instanceof SessionFragment);
            backToTheList();
        }
        waitFor(5, () -> stored().size() == before + 2);
    }

    @Test
    public void addEditDuplicateAndDelete() throws Exception {
        // add: a new session, opened in the editor; naming it there and saving stores the name
        click(list, R.id.action_add_new);
        waitFor(5, () -> shown() instanceof SessionFragment);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("session_name", "Home").commit();
        click((SessionFragment) shown(), R.id.action_edit_save);
        waitFor(5, () -> named("Home") != null);
        backToTheList();

        // edit it again from the list: a rename that is cancelled is not stored
        edit(named("Home"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("session_name", "Away").commit();
        click((SessionFragment) shown(), R.id.action_cancel);
        waitFor(5, () -> shown() instanceof SessionsFragment);
        list = (SessionsFragment) shown();
        frame();
        // then duplicate it (still the one picked); the copy is stored after any save of the edit
        click(list, R.id.action_duplicate_inline);
        String copy = activity.getString(R.string.session_duplicate_name, "Home");
        waitFor(5, () -> named(copy) != null);
        assertNull(named("Away"));

        // delete the copy (a stopped session is deleted at once)
        tapRow(list, R.id.recyclerView, copy);
        click(list, R.id.action_delete_inline);
        waitFor(5, () -> named(copy) == null && named("Home") != null);
    }

    @Test
    public void savedSessionsOpenAsTheirOwnKind() throws Exception {
        SessionConfig cms = store("CMS", "TELNET_WINLINK");
        SessionConfig listener = store("Listener", "PACKET_INCOMING");
        SessionConfig caller = store("Caller", "PACKET_OUTGOING");
        edit(cms);
        backToTheList();

        PreferenceFragmentCompat page = edit(listener);
        assertEquals("Packet", ((ListPreference) page.findPreference("session_protocol_type")).getEntry());
        assertEquals(activity.getString(R.string.SESSION_PROTOCOL_DIRECTION_LISTENER),
                ((ListPreference) page.findPreference("session_protocol_direction")).getValue());
        page.findPreference("protocol_settings_screen").performClick();
        frame();
        assertTrue(shown().getChildFragmentManager().findFragmentById(R.id.fragment_page_settings) instanceof AprsSettingsFragment);
        activity.onBackPressed();
        frame();
        backToTheList();

        page = edit(caller);
        assertEquals("Packet", ((ListPreference) page.findPreference("session_protocol_type")).getEntry());
    }
}
