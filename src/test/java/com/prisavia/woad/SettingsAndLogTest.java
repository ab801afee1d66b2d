package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.click;
import static com.prisavia.woad.ScreenDriver.eventually;
import static com.prisavia.woad.ScreenDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.prisavia.common.ApiJsonRequest;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.Ics309PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.settings.AppearancePreferences;
import app.settings.MainSettingsFragment;
import app.settings.PasswordChangeFragment;
import app.settings.WhitelistFragment;
import webapi.WebApiStandIn;

/**
 * The settings, the event log and the ICS-309 export, each opened from the drawer of the running app;
 * the account screens against the web API stand-in (stubs/webapi).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndLogTest {
    private MainActivity activity;
    private SharedPreferences prefs;
    private WebApiStandIn api;

    @Before
    public void start() {
        // Night mode outlives a test; the app starts with the default theme's.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        closeDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("callsign", "N0CALL").commit();
    }

    @After
    public void closeDatabase() {
        if (api != null)
            api.close();
        ScreenDriver.closeDatabase();
    }

    private Preference preference(String key) {
        return ((PreferenceFragmentCompat) shown(activity)).findPreference(key);
    }

    @Test
    public void mainSettingsTakeAnSsidFrom0To15Only() {
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_settings));
        assertTrue(shown(activity) instanceof MainSettingsFragment);
        Preference ssid = preference("ssid");
        assertTrue(ssid.callChangeListener("7"));
        assertTrue(ssid.callChangeListener(""));
        assertFalse(ssid.callChangeListener("16"));
        assertFalse(ssid.callChangeListener("05"));
    }

    @Test
    public void appearanceThemeSetsNightMode() {
        activity.onDrawerItemSelected(R.id.drawer_settings);
        preference("preference_app_appearance").performClick();
        assertTrue(shown(activity) instanceof AppearancePreferences);
        // As the list dialog does: the listener, then the value kept.
        ListPreference theme = (ListPreference) preference("app_theme");
        assertTrue(theme.callChangeListener("dark"));
        theme.setValue("dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void saveFolderPickedOnItsScreenTakesTheExports() throws Exception {
        File exports = new File(activity.getFilesDir(), "exports");
        assertTrue(exports.mkdirs());
        activity.onDrawerItemSelected(R.id.drawer_settings);
        preference("save_folder").performClick();
        ScreenDriver.pickFolder((PreferenceFragmentCompat) shown(activity), "save_folder_internal_subdir", "exports");
        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, "error event", false, true);
        activity.onDrawerItemSelected(R.id.drawer_logs);
        click(shown(activity), R.id.action_log_export);
        eventually(() -> exports.list().length == 1);
    }

    @Test
    public void fontSizeOf150ReachesTheActivity() {
        activity.onDrawerItemSelected(R.id.drawer_settings);
        preference("preference_app_appearance").performClick();
        // each change recreates the activity with the screen shown again
        preference("font_scale_factor_default").performClick();
        ScreenDriver.idle();
        activity = MainActivity.getInstance();
        SeekBarPreference size = (SeekBarPreference) preference("font_scale_factor");
        assertTrue(size.callChangeListener(150));
        size.setValue(150);
        ScreenDriver.idle();
        assertEquals(1.5f, MainActivity.getInstance().getResources().getConfiguration().fontScale, 0.001f);
    }

    private void addAuxiliary(String callsign, boolean defaultSender) throws Exception {
        click(shown(activity), R.id.tactical_accounts_menu_add);
        prefs.edit().putString("tactical_auxiliary_callsign", callsign).commit();
        if (defaultSender)
            ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.tactical_container))
                    .findPreference("tactical_auxiliary_default_sender").performClick();
        click(shown(activity), R.id.tactical_menu_set);
        eventually(() -> activity.getTacticalRepository().getItemsSync().stream()
                .anyMatch(item -> callsign.trim().equals(((ItemEntity) item).address)));
    }

    @Test
    public void auxiliaryCallsignBecomesTheSenderOnlyWithItsBoxTicked() throws Exception {
        activity.onDrawerItemSelected(R.id.drawer_settings);
        preference("preference_tacticals").performClick();
        addAuxiliary(" TAC1 ", false);
        assertEquals("", prefs.getString("message_default_sender", ""));
        addAuxiliary("TAC2", true);
        assertEquals("TAC2", prefs.getString("message_default_sender", ""));
    }

    /** Opens the account screen from the drawer's settings, the web API pointed at the stand-in. */
    private void openAccount() throws Exception {
        api = new WebApiStandIn(0, "{}", "{}");
        prefs.edit().putString(ApiJsonRequest.BASE_URL_KEY, api.getBaseUrl()).commit();
        activity.onDrawerItemSelected(R.id.drawer_settings);
        preference("preference_winlink_account").performClick();
    }

    private Preference listed(String address) {
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.accepts_content_fragment);
        return list instanceof WhitelistFragment ? ((WhitelistFragment) list).findPreference(address) : null;
    }

    @Test
    public void acceptListEntryAddedAndDeletedThroughTheScreens() throws Exception {
        openAccount();
        preference("winlink_accept_list_change").performClick();
        click(shown(activity), R.id.base_menu_add);
        prefs.edit().putString("accept_address", "friend@example.org").commit();
        click(shown(activity), R.id.base_menu_save);
        eventually(() -> listed("friend@example.org"));
        assertEquals(Boolean.TRUE, api.acceptLists.get("N0CALL").get("friend@example.org"));

        // open the entry from the list and delete it
        ((WhitelistFragment) activity.getSupportFragmentManager().findFragmentById(R.id.accepts_content_fragment))
                .onNavigateToScreen((androidx.preference.PreferenceScreen) listed("friend@example.org"));
        click(shown(activity), R.id.base_menu_delete);
        eventually(() -> api.acceptLists.get("N0CALL").isEmpty() && shown(activity) instanceof AcceptsFragment);
    }

    @Test
    public void recoveryAndForwardingAddressesSetThroughTheAccountScreen() throws Exception {
        prefs.edit().putString("winlink_password", "secret1").commit();
        openAccount();
        api.passwords.put("N0CALL", "secret1");
        api.recoveryEmails.put("N0CALL", "old@example.org");
        EditTextPreference recovery = (EditTextPreference) preference("winlink_password_recovery_email");
        // The screen asks the server once Android reports a network with Internet access.
        for (ConnectivityManager.NetworkCallback network : shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())
            network.onAvailable(null);
        eventually(() -> recovery.isEnabled() && "old@example.org".equals(recovery.getText()));

        recovery.setText("new@example.org");
        eventually(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("new@example.org saved"));
        ((EditTextPreference) preference("winlink_forwarding_address")).setText("fwd@example.org");
        eventually(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("fwd@example.org saved"));
        assertEquals("new@example.org", api.recoveryEmails.get("N0CALL"));
        assertEquals("fwd@example.org", api.forwardingAddresses.get("N0CALL"));
        preference("winlink_password_recovery_email_send").performClick();
        eventually(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("recovery e-mail was sent"));
    }

    @Test
    public void tacticalPasswordChangeRefusedThenAccepted() throws Exception {
        ItemEntity tactical = new ItemEntity();
        tactical.address = "TAC1";
        tactical.password = "oldpass1";
        activity.getTacticalRepository().insertAsync(tactical);
        eventually(() -> !activity.getTacticalRepository().getItemsSync().isEmpty());
        openAccount();
        api.passwords.put("TAC1", "oldpass1");
        preference("winlink_tacticals_change_password").performClick();
        assertTrue(shown(activity) instanceof PasswordChangeFragment);
        prefs.edit().putString("winlink_tactical_account_change_password", "TAC1")
                .putString("winlink_tactical_current_password", "wrong1")
                .putString("winlink_tactical_new_password", "newpass1")
                .putString("winlink_tactical_new_password_confirm", "newpass1").commit();
        preference("winlink_tactical_password_change_request").performClick();
        eventually(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("old password not valid"));
        assertEquals("oldpass1", api.passwords.get("TAC1"));

        prefs.edit().putString("winlink_tactical_current_password", "oldpass1").commit();
        preference("winlink_tactical_password_change_request").performClick();
        eventually(() -> "newpass1".equals(((ItemEntity) activity.getTacticalRepository().getItemsSync().get(0)).password));
        assertEquals("newpass1", api.passwords.get("TAC1"));
    }

    @Test
    public void tacticalAccountCreatedThroughItsScreenIsStored() throws Exception {
        openAccount();
        preference("winlink_tacticals_create").performClick();
        prefs.edit().putString("winlink_tactical_account_create", "TAC2")
                .putString("winlink_tactical_create_password", "tacpass1")
                .putString("winlink_tactical_create_password_confirm", "tacpass1").commit();
        preference("winlink_tactical_create_request").performClick();
        List<?> stored = eventually(() -> {
            List<?> items = activity.getTacticalRepository().getItemsSync();
            return items.isEmpty() ? null : items;
        });
        assertEquals("TAC2", ((ItemEntity) stored.get(0)).address);
        assertEquals("tacpass1", api.passwords.get("TAC2"));
    }

    @Test
    public void loggedEventsAreListedFilteredAndExported() throws Exception {
        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, "info event", false, true);
        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, "error event", false, true);
        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, "not logged", true, false);
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_logs));
        LogsFragment logs = (LogsFragment) shown(activity);
        eventually(() -> logs.getRecyclerView().getAdapter().getItemCount() == 2);

        // Errors always show; info entries go with their filter.
        click(logs, R.id.action_log_info);
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_logs));
        LogsFragment filtered = (LogsFragment) shown(activity);
        eventually(() -> filtered.getRecyclerView().getAdapter().getItemCount() == 1);

        click(filtered, R.id.action_log_export);
        String text = eventually(() -> finished(ScreenDriver.written(activity, "WoAD"), "error event"));
        assertFalse(text.contains("not logged"));
    }

    /**
     * The text of an export file once it holds the expected line (it is written on another thread).
     */
    private static String finished(File file, String expected) throws java.io.IOException {
        if (file == null)
            return null;
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text.contains(expected) ? text : null;
    }

    private Ics309PreferenceFragment ics309() {
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_ics_309));
        return (Ics309PreferenceFragment) ((MainActivity.SettingsHostFragment) shown(activity))
                .getChildFragmentManager().findFragmentById(R.id.settings_host_container);
    }

    @Test
    public void ics309NamesTheFoldersAsTheDrawerDoes() {
        MultiSelectListPreference folders = ics309().findPreference("ics_309_folders");
        assertEquals("[Inbox, Sent, Outbox, Deleted, Drafts, Errors, Saved]", Arrays.toString(folders.getEntries()));
        assertEquals("Inbox, Sent", folders.getSummary().toString());
    }

    private void sent(String subject, long ageMillis) {
        MessageWithAttachments message = MessageWithAttachments.create(activity);
        message.message.from = "N0CALL";
        message.message.to = "W1AW";
        message.message.subject = subject;
        message.message.date = new java.util.Date(System.currentTimeMillis() - ageMillis);
        message.message.setStatus(0L);
        activity.getMessageRepository().saveMessage(message);
    }

    /** A write that fails on the way (here into a stream already closed) is reported. */
    @Test
    public void ics309ExportThatCannotWriteSaysSo() throws Exception {
        sent("Any", 60L * 1000L);
        prefs.edit().putString("ics_309_format", "csv").commit();
        java.io.FileOutputStream closed = new java.io.FileOutputStream(new File(activity.getCacheDir(), "closed"));
        closed.close();
        new Ics309Writer() {
            @Override
            public java.io.FileOutputStream getStream() { return closed; }
        }.startExport(activity);
        eventually(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not saved: Stream Closed"));
    }

    @Test
    public void ics309ExportHoldsTheSentMessagesOfTheRangeOnly() throws Exception {
        long hour = 60L * 60L * 1000L;
        sent("First in range", hour);
        sent("Second in range", 2 * hour);
        sent("Too old", 10 * 24 * hour);
        prefs.edit().putString("ics_309_format", "csv")
                .putBoolean("ics_309_restrict_time_for_check", true)
                .putLong("ics_309_time_range_interval", 24 * hour).commit();

        ics309().findPreference("ics_309_export").performClick();
        String text = eventually(() -> finished(ScreenDriver.written(activity, "WoAD_ICS_309"), "Second in range"));
        assertTrue(text.contains("First in range"));
        assertTrue(text.contains("Second in range"));
        assertFalse(text.contains("Too old"));
    }
}
