package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/**
 * The session list as the drawer opens it: a session is added, duplicated, edited and deleted
 * through the list's and the editor's menus, and the stored rows follow.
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

    /** Whether the list the session screen shows (the store's LiveData) has a row of this name. */
    private boolean listed(String name) {
        List<SessionChannelPair> rows = (List<SessionChannelPair>) activity.getLogRepository().getSessions().getValue();
        return rows != null && rows.stream().anyMatch(row -> name.equals(row.session.name));
    }

    private boolean click(MenuFragmentBase fragment, int id) {
        MenuItem item = fragment.getMenu().findItem(id);
        return ((androidx.appcompat.widget.Toolbar.OnMenuItemClickListener) fragment).onMenuItemClick(item);
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_sessions));
        waitFor(5, () -> shown() instanceof SessionsFragment);
        list = (SessionsFragment) shown();
    }

    @Test
    public void addDuplicateEditAndDelete() throws Exception {
        // add: a new session, opened in the editor; naming it there and saving stores the name
        click(list, R.id.action_add_new);
        waitFor(5, () -> shown() instanceof SessionFragment);
        SessionFragment editor = (SessionFragment) shown();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("session_name", "Home").commit();
        click(editor, R.id.action_edit_save);
        waitFor(5, () -> named("Home") != null);

        // duplicate the selected session
        activity.onBackPressed();
        waitFor(5, () -> shown() instanceof SessionsFragment);
        list = (SessionsFragment) shown();
        waitFor(5, () -> listed("Home"));
        activity.getContactViewModel().setSelectedId(named("Home").rowId);
        click(list, R.id.action_duplicate_inline);
        String copy = activity.getString(R.string.session_duplicate_name, "Home");
        waitFor(5, () -> named(copy) != null);

        // delete the copy (a stopped session is deleted at once)
        waitFor(5, () -> listed(copy));
        activity.getContactViewModel().setSelectedId(named(copy).rowId);
        click(list, R.id.action_delete_inline);
        waitFor(5, () -> named(copy) == null && named("Home") != null);
    }
}
