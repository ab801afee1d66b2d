package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.click;
import static com.prisavia.woad.ScreenDriver.eventually;
import static com.prisavia.woad.ScreenDriver.shown;
import static com.prisavia.woad.ScreenDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The contact screens from the drawer of the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL").commit();
    }

    private boolean saved(String name) {
        return activity.getContactRepository().nameExists(name);
    }

    @Test
    public void addEditDeleteAndTheRefusals() throws Exception {
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_contacts));
        ContactsFragment list = (ContactsFragment) shown(activity);

        click(list, R.id.menu_item_edit_contacts_add);
        ContactFragment edit = (ContactFragment) shown(activity);
        type(edit, R.id.edit_name, "Bob");
        type(edit, R.id.edit_to, "w1aw");
        click(edit, R.id.menu_item_validate);
        eventually(() -> saved("Bob"));

        // A second contact under a name in use, and one without a callsign, are refused.
        click((ContactsFragment) shown(activity), R.id.menu_item_edit_contacts_add);
        edit = (ContactFragment) shown(activity);
        type(edit, R.id.edit_name, "Bob");
        type(edit, R.id.edit_to, "k1abc");
        click(edit, R.id.menu_item_validate);
        assertEquals(activity.getString(R.string.template_already_exists), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.edit_name, "Carl");
        type(edit, R.id.edit_to, "");
        click(edit, R.id.menu_item_validate);
        assertEquals(activity.getString(R.string.recipients_required), ShadowToast.getTextOfLatestToast());
        assertFalse(saved("Carl"));

        // Edit: the selected contact renamed; delete: gone.
        activity.getSupportFragmentManager().popBackStack();
        list = (ContactsFragment) shown(activity);
        ContactRecord bob = ((List<ContactRecord>) eventually(() -> activity.getContactRepository().getContacts().getValue())).get(0);
        activity.getContactListState().setSelectedContactId(bob.priority);
        click(list, R.id.menu_item_edit);
        edit = (ContactFragment) shown(activity);
        type(edit, R.id.edit_name, "Robert");
        click(edit, R.id.menu_item_validate);
        eventually(() -> saved("Robert"));
        list = (ContactsFragment) shown(activity);
        activity.getContactListState().setSelectedContactId(bob.priority);
        click(list, R.id.menu_item_delete);
        eventually(() -> !saved("Robert"));
    }

    @Test
    public void importTsvAndReadTheExportBack() throws Exception {
        File tsv = new File(activity.getCacheDir(), "contacts.tsv");
        Files.write(tsv.toPath(), "Name\tTo\tCc\tNotes\nAlice\tKA1ABC\t\tnet control\n".getBytes(StandardCharsets.UTF_8));
        activity.onDrawerItemSelected(R.id.drawer_contacts);
        ContactsFragment list = (ContactsFragment) shown(activity);

        click(list, R.id.menu_item_import);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tsv)));
        eventually(() -> saved("Alice"));

        click(list, R.id.menu_item_export);
        File export = eventually(() -> ScreenDriver.written(activity, "WoAD_contacts_"));
        String text = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Alice\tKA1ABC"));
    }
}
