package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.gps.GpsManager;
import app.settings.MainSettingsFragment;

import com.prisavia.preferences.Ics309PreferenceFragment;
import com.prisavia.service.ModemRegistry;
import com.prisavia.service.WoADService;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.prisavia.common.CrashReporter;
import com.prisavia.common.SeverityLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one activity: the toolbar, the navigation drawer and the fragment container that every
 * screen is shown in, and the hub that the screens reach through {@link #getInstance()}.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "WoAD";

    public enum PermissionResult {
        CHECK_PERMISSION_PASSED, CHECK_PERMISSION_FAILED, CHECK_PERMISSION_PENDING, CHECK_PERMISSION_COMPLETE
    }

    private static MainActivity instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DrawerLayout drawerLayout;
    private Menu optionsMenu;
    private final List<MenuItem> drawerItems = new ArrayList<>();

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Applies the font size of the appearance settings; AppearancePreferences recreates the activity
     * when it changes.
     */
    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base);
        if (!preferences.getBoolean("font_scale_factor_default", true)) {
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.fontScale = preferences.getInt("font_scale_factor", 100) / 100f;
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The appearance defaults are stored once, so opening their screen changes nothing (a font
        // change there recreates the activity).
        PreferenceManager.setDefaultValues(this, R.xml.pref_appearance, false);
        applyNightMode(this, PreferenceManager.getDefaultSharedPreferences(this).getString("app_theme", getString(R.string.app_theme_default_value)));
        super.onCreate(savedInstanceState);
        instance = this;
        createDataLayer();
        applyLogRetention();
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        setUpDrawer();
        // The app opens on the message list it showed last (the inbox the first time).
        if (savedInstanceState == null) {
            MessageListViewModel selection = getSettingsViewModel();
            getMessageRepository().loadFilteredLiveData(selection.getFolderId(), selection.getTagRowId());
            showFragment(new MessagesFragment(), "messages");
        }
    }

    /**
     * Lists the entries of the drawer menu in the drawer; picking one opens its screen.
     */
    private void setUpDrawer() {
        Menu menu = new PopupMenu(this, drawerLayout).getMenu();
        getMenuInflater().inflate(R.menu.drawer_menu, menu);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            drawerItems.add(menu.getItem(i));
            titles.add(menu.getItem(i).getTitle());
        }
        ListView list = findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            onDrawerItemSelected(drawerItems.get(position).getItemId());
        });
    }

    /**
     * Opens the screen of a drawer entry; returns false for an id that has none.
     */
    public boolean onDrawerItemSelected(int itemId) {
        if (openMessageScreen(itemId))
            return true;
        Fragment screen = null;
        if (itemId == R.id.drawer_sessions)
            screen = new SessionsFragment();
        else if (itemId == R.id.drawer_terminals)
            screen = new TerminalsFragment();
        else if (itemId == R.id.drawer_catalog)
            screen = new CatalogQueryFragment();
        else if (itemId == R.id.drawer_position_report)
            screen = new PositionReportFragment();
        else if (itemId == R.id.drawer_weather)
            screen = new WeatherFragmentDaily();
        else if (itemId == R.id.drawer_grib)
            screen = new GRIBFileFragment();
        else if (itemId == R.id.drawer_logs)
            screen = new LogsFragment();
        else if (itemId == R.id.drawer_template_server)
            screen = new IxvaTroFragment();
        else if (itemId == R.id.drawer_ics_309)
            screen = new SettingsHostFragment();
        else if (itemId == R.id.drawer_debug)
            screen = new DebugFragment();
        else if (itemId == R.id.drawer_settings)
            screen = new MainSettingsFragment();
        if (screen != null) {
            showFragment(screen, null);
            return true;
        }
        if (itemId == R.id.drawer_about) {
            new AboutDialogFragment().show(getSupportFragmentManager(), "about");
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        applyShowAsActionPolicy(menu, this);
        return super.onCreateOptionsMenu(menu);
    }

    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    /**
     * Sets night mode from the theme setting: "light", "dark", or the default, which follows the
     * battery saver up to Android 9 and the system setting after it.
     */
    public static void applyNightMode(Context context, String theme) {
        int mode;
        if ("light".equals(theme))
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        else if ("dark".equals(theme))
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        else
            mode = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                    ? AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        if (AppCompatDelegate.getDefaultNightMode() != mode)
            AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Shows the text of the menu items that have an icon beside it when the appearance setting
     * asks for that, and only the icon where there is no room otherwise.
     */
    public static void applyShowAsActionPolicy(Menu menu, Context context) {
        if (menu == null || context == null)
            return;
        boolean withText = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("app_always_display_menu_item_text", false);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | (withText ? MenuItem.SHOW_AS_ACTION_WITH_TEXT : 0));
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Shows the fragment in the container, on the back stack under the given name.
     */
    public void pushFragment(Fragment fragment, String name) {
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(name)
                .commit();
    }

    /**
     * Shows the fragment in the container in place of the current screen, off the back stack.
     */
    public void showFragment(Fragment fragment, String name) {
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment, name)
                .commit();
    }

    public static void showMessage(SeverityLevel level, String message, boolean show, boolean log) {
        showSeverityMessage(level, message, null, show, log);
    }

    public static void logMessage(SeverityLevel level, String message, boolean show, boolean log) {
        showSeverityMessage(level, message, null, show, log);
    }

    /**
     * Shows a message as a toast where {@code show} is set and writes it, with its source, to the
     * log where {@code log} is set.
     */
    public static void showSeverityMessage(SeverityLevel level, String message, String source, boolean show, boolean log) {
        MainActivity activity = instance;
        if (log) {
            Log.println(level == SeverityLevel.SEVERITY_LEVEL_ERROR ? Log.ERROR
                    : level == SeverityLevel.SEVERITY_LEVEL_WARNING ? Log.WARN : Log.INFO,
                    TAG, source == null ? message : source + ": " + message);
            // The event log: the source is the entry's text and the message its detail.
            if (activity != null)
                activity.getLogRepository().insertCategoryAsync(source == null
                        ? LogMessage.create(level, message, "") : LogMessage.create(level, source, message));
        }
        if (show && activity != null)
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    public static int resolveThemeColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (context != null && context.getTheme().resolveAttribute(attr, value, true)) {
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
                return value.data;
            if (value.resourceId != 0)
                return context.getResources().getColor(value.resourceId, context.getTheme());
        }
        return defaultColor;
    }

    public static int getThemeDimensionPixelSize(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getDimensionPixelSize(0, 0);
        } finally {
            array.recycle();
        }
    }

    public static void styleTextViewFromTheme(TextView textView, Context context) {
        textView.setTextColor(resolveThemeColor(context, android.R.attr.textColorPrimary, textView.getCurrentTextColor()));
    }

    public static void hideKeyboard() {
        MainActivity activity = instance;
        if (activity == null)
            return;
        View focus = activity.getCurrentFocus();
        if (focus != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static String getLocalCallsign(SharedPreferences preferences) {
        return preferences.getString("callsign", "");
    }

    // --- messages ---

    /**
     * Fills the submenu of the item {@code itemId} of the menu from the menu resource
     * {@code menuRes}; a menu without that item, or an item without a submenu, is left as it is.
     */
    public static void inflateSubMenu(android.app.Activity activity, Menu menu, int itemId, int menuRes) {
        if (activity == null || menu == null)
            return;
        MenuItem item = menu.findItem(itemId);
        if (item != null && item.hasSubMenu()) {
            item.getSubMenu().clear();
            activity.getMenuInflater().inflate(menuRes, item.getSubMenu());
        }
    }


    /**
     * Shows the fragment in the container, on the back stack under the given name.
     */
    public void navigateToFragment(Fragment fragment, String name) {
        pushFragment(fragment, name);
    }
    /**
     * Opens the message list of a folder entry of the drawer (the ids MessageRepository filters
     * by) or the contact list; false for any other id.
     */
    private boolean openMessageScreen(int itemId) {
        if (itemId == R.id.drawer_contacts) {
            showFragment(new ContactsFragment(), "contacts");
            return true;
        }
        if (itemId == R.id.drawer_inbox || itemId == R.id.drawer_outbox || itemId == R.id.drawer_drafts
                || itemId == R.id.drawer_errors || itemId == R.id.drawer_sent || itemId == R.id.drawer_bulletins || itemId == R.id.drawer_trash) {
            MessageListViewModel selection = getSettingsViewModel();
            selection.setFolderId(itemId);
            selection.setTagRowId(0L);
            for (MenuItem item : drawerItems)
                if (item.getItemId() == itemId)
                    selection.setFolder(String.valueOf(item.getTitle()));
            getMessageRepository().loadFilteredLiveData(itemId, 0L);
            showFragment(new MessagesFragment(), "messages");
            return true;
        }
        return false;
    }
    // --- end messages ---

    // --- sessions ---
    private SessionViewModel sessionViewModel;

    public SessionViewModel getContactViewModel() {
        if (sessionViewModel == null)
            sessionViewModel = new SessionViewModel(getApplication());
        return sessionViewModel;
    }

    /**
     * Asks WoADService to act on a session: reason "session" or "terminal", action "start",
     * "stop" or "cancel_waiting", and the session's row id.
     */
    private void sendSessionCommand(String reason, String action, SessionConfig session) {
        Intent intent = new Intent(this, WoADService.class)
                .putExtra("reason", reason)
                .putExtra("action", action)
                .putExtra("session", session.rowId);
        startService(intent);
    }

    private SessionConfig waitingSession;

    public void startSession(SessionConfig session) {
        waitingSession = session;
        startSessionInMode(0);
    }

    public void startTerminalSession(SessionConfig session) {
        waitingSession = session;
        startSessionInMode(0);
    }

    /**
     * Walks the permission steps of the waiting session's kind from the given step, then starts
     * it; from step 0 the kind's own start checks run first (its settings, then its TNC's
     * permissions), and a refusal ends the walk. A step that waits for the user's answer (a USB
     * permission) ends the walk; the answer reaches WoADBroadcastReceiver, which resumes here with
     * the next step's number.
     */
    public void startSessionInMode(int step) {
        SessionConfig session = waitingSession;
        if (session == null)
            return;
        if (step == 0 && !WoADService.showAlert(this, session))
            return;
        PermissionResult result = ModemRegistry.dispatch(this, session, step);
        while (result == PermissionResult.CHECK_PERMISSION_PASSED)
            result = ModemRegistry.dispatch(this, session, ++step);
        if (result == PermissionResult.CHECK_PERMISSION_PENDING)
            return;
        waitingSession = null;
        if (result == PermissionResult.CHECK_PERMISSION_COMPLETE)
            sendSessionCommand(session.terminal ? "terminal" : "session", "start", session);
    }

    public void stopSession(SessionConfig session) {
        sendSessionCommand("session", "stop", session);
    }

    public void cancelWaitingSession(SessionConfig session) {
        sendSessionCommand("session", "cancel_waiting", session);
    }
    // --- end sessions ---
    // --- templates ---
    // The template the picker chose (a storage reference "S__..." or "O__...", or "none"), and
    // whether a new message is still to be made from it.
    private String selectedTemplate = null;
    private boolean selectedTemplatePending = false;

    public void setSelectedTemplate(String template, boolean newMessage) {
        selectedTemplate = template;
        selectedTemplatePending = newMessage;
    }

    /**
     * Forms are shown in a WebView: only where the device has one.
     */
    public static boolean formsEnabled() {
        MainActivity activity = instance;
        return (activity != null) && activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_WEBVIEW);
    }
    /**
     * The templates package was installed, replaced or removed: the menus that list templates are
     * built again.
     */
    public void updateTemplatesVersion(String version) {
        invalidateOptionsMenu();
    }
    /**
     * "message_template": a new message from the selected template, through its prompts to its
     * form or to the editor ("none": an empty message in the editor). "message": back to the
     * message screen on the back stack.
     */
    public void navigateTo(String name) {
        if ("message_template".equals(name)) {
            if (selectedTemplatePending && (selectedTemplate != null)) {
                selectedTemplatePending = false;
                if (selectedTemplate.equals("none")) {
                    pushFragment(new MessageNewFragment(MessageWithAttachments.create(this)), "message");
                } else {
                    MessageWithAttachments.createFromTemplate(this, selectedTemplate).openEditor(false);
                }
            }
        } else if ("message".equals(name)) {
            getSupportFragmentManager().popBackStack(name, 0);
        }
    }
    // --- end templates ---

    // --- position and weather ---
    private final GpsManager locationController = new GpsManager(this);

    {
        // The permission and Bluetooth launchers must be registered before the activity starts.
        locationController.registerLaunchers(this);
    }

    public GpsManager getLocationController() {
        return locationController;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GPS requests stopped by onPause start again
        locationController.resume(this);
    }

    @Override
    protected void onPause() {
        locationController.savePauseState(this);
        super.onPause();
    }
    // --- end position and weather ---

    // --- channels and catalog ---
    // (the channel and catalog repositories, getChannelRepository and
    // getCatalogQueryRepository, are in the data block)
    private ChannelSortViewModel channelSortViewModel;

    // channel list: sort column and direction
    public ChannelSortViewModel getDatabaseViewModel() {
        if (channelSortViewModel == null)
            channelSortViewModel = new androidx.lifecycle.ViewModelProvider(this).get(ChannelSortViewModel.class);
        return channelSortViewModel;
    }
    // --- end channels and catalog ---
    // --- terminals ---
    // terminal list: selected terminal and sort order
    private TerminalSortViewModel terminalListState;

    public TerminalSortViewModel getSessionViewModel() {
        if (terminalListState == null)
            terminalListState = new androidx.lifecycle.ViewModelProvider(this).get(TerminalSortViewModel.class);
        return terminalListState;
    }
    // --- end terminals ---

    // --- settings, log and ICS-309 ---
    private LogRepository logRepository;
    private LogFilterViewModel logFilter;

    /**
     * The log records and their filtered view (created with the data layer).
     */
    public LogRepository getLogRepository() {
        if (logRepository == null)
            logRepository = new LogRepository(getApplication());
        return logRepository;
    }

    /**
     * Drops the event log entries older than the retention of the main settings (in days; 0 keeps
     * them all).
     */
    private void applyLogRetention() {
        String days = PreferenceManager.getDefaultSharedPreferences(this).getString("log_retention", "30");
        try {
            long retention = Long.parseLong(days.trim());
            if (retention > 0)
                getLogRepository().deleteCategoryAsync(System.currentTimeMillis() - retention * 24L * 60L * 60L * 1000L);
        } catch (NumberFormatException ignored) {
            // An unreadable setting prunes nothing.
        }
    }

    public LogFilterViewModel getReportRepository() {
        if (logFilter == null)
            logFilter = new LogFilterViewModel(getApplication());
        return logFilter;
    }

    /**
     * Hosts a settings screen whose sub-screens open in the host's own container, as
     * SettingsPreferenceFragment.showFragment expects.
     */
    public static class SettingsHostFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(R.id.settings_host_container);
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            if (savedInstanceState == null)
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.settings_host_container, new Ics309PreferenceFragment()).commit();
        }
    }
    // --- end settings, log and ICS-309 ---

    // --- data ---
    // The view models and list states of the data layer; the database and the repositories follow.
    private MessageListViewModel settingsViewModel;
    private TagSortViewModel tagSortViewModel;
    private final ContactListState contactListState = new ContactListState();

    // message list: folder, filter and sort order
    public MessageListViewModel getSettingsViewModel() {
        if (settingsViewModel == null)
            settingsViewModel = new androidx.lifecycle.ViewModelProvider(this).get(MessageListViewModel.class);
        return settingsViewModel;
    }

    // tag list: selected tag and sort order
    public TagSortViewModel getDraftRepository() {
        if (tagSortViewModel == null)
            tagSortViewModel = new androidx.lifecycle.ViewModelProvider(this).get(TagSortViewModel.class);
        return tagSortViewModel;
    }

    // contact list: selected contact and sort order
    public ContactListState getContactListState() { return contactListState; }
    // The database and the repositories the screens reach through getInstance(). createDataLayer()
    // is called from onCreate right after "instance = this;" (AppDatabase's first-open callback
    // reads its strings through getInstance()).
    private AppDatabase database;
    private MessageRepository messageRepository;
    private AttachmentRepository attachmentRepository;
    private MessageTagRepository messageTagRepository;
    private TagRepository tagRepository;
    private CatalogQueryRepository catalogQueryRepository;
    private ChannelListRepository channelRepository;
    private ItemRepository tacticalRepository;
    private SessionStore sessionStore;
    private TerminalLogLoader terminalLogLoader;
    private final AttachmentListState attachmentListState = new AttachmentListState();

    /**
     * Opens "messages_database" (AppDatabase.getInstance: Room.databaseBuilder(context,
     * AppDatabase.class, "messages_database") with MIGRATION_5_6 .. MIGRATION_9_10, the one
     * instance every repository shares) and creates the repositories on it.
     */
    private void createDataLayer() {
        database = AppDatabase.getInstance(getApplication());
        messageRepository = new MessageRepository(getApplication());
        attachmentRepository = new AttachmentRepository(getApplication());
        messageTagRepository = new MessageTagRepository(getApplication());
        tagRepository = new TagRepository(getApplication());
        catalogQueryRepository = new CatalogQueryRepository(getApplication());
        channelRepository = new ChannelListRepository(getApplication());
        tacticalRepository = new ItemRepository(getApplication());
        sessionStore = new SessionStore(getApplication());
        terminalLogLoader = new TerminalLogLoader(getApplication());
        contactRepository = new ContactRepository(getApplication());
    }

    public AppDatabase getDatabase() { return database; }
    // messages
    public MessageRepository getMessageRepository() { return messageRepository; }
    // attachments, and the tags of messages
    public AttachmentRepository getAttachmentManager() { return attachmentRepository; }
    public MessageTagRepository getMessageTagRepository() { return messageTagRepository; }
    // tags
    public TagRepository getTagRepository() { return tagRepository; }
    // inquiry catalog
    public CatalogQueryRepository getCatalogQueryRepository() { return catalogQueryRepository; }
    // channels
    public ChannelListRepository getChannelRepository() { return channelRepository; }
    // tacticals
    public ItemRepository getTacticalRepository() { return tacticalRepository; }
    // sessions and terminals, and the terminal log
    public SessionStore getSessionStore() { return sessionStore; }
    public TerminalLogLoader getTerminalLogLoader() { return terminalLogLoader; }
    // list state of the attachment screen
    public AttachmentListState getAttachmentListState() { return attachmentListState; }
    private ContactRepository contactRepository;
    public ContactRepository getContactRepository() { return contactRepository; }
    // --- end data ---
}
