package protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.prisavia.service.SessionBase;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;

import java.util.List;

/**
 * One kind of session (telnet, packet, VARA, ...). com.prisavia.service.ModemRegistry holds one
 * instance of each kind; it creates the running sessions, and the session screens ask it for names,
 * summaries, checks and the kind's own settings.
 */
public interface SessionProtocol {
    /** The id stored in SessionConfig.protocol and the session_protocol preference. */
    String getValue();

    /** The kind without its direction, stored as session_protocol_type. */
    String getProtocolName();

    String getDisplayName(Context context);

    /** Summary of the kind's settings in the session editor, read from the preferences. */
    String getSummary(SharedPreferences prefs, Context context);

    /** Summary of a stored session's settings, for the session list. */
    String describeSettings(PreferenceMap settings, Context context);

    /** The station or channel a session reaches, for the session list; null when there is none. */
    String describePeer(SessionChannelPair item, Context context);

    /** The channel types (modes) the kind can use, for the channel list; null when it uses none. */
    List getChannels(SharedPreferences prefs, Context context);

    SessionBase createSession(WoADService service, MessageRepository repository, SessionConfig config);

    PreferenceFragmentCompat createSettingsFragment();

    MainActivity.PermissionResult getPermissionState(MainActivity activity, SessionConfig config, int requestCode);

    /** Whether the session's own setup allows a start. */
    boolean canStart(MainActivity activity, SessionConfig config);

    /** Whether the hardware or program the session needs is ready. */
    boolean checkTncReady(MainActivity activity, SessionConfig config);

    /** Whether the kind's settings are complete enough to take values from a channel. */
    boolean isConfigured();

    /** Whether the session may be started automatically (autoconnect). */
    boolean isAutoStart();

    /** Whether the kind has an incoming and an outgoing direction to choose from. */
    boolean supportsDirection();

    boolean isOutgoing();

    /** Whether a session that ends is scheduled to start again (autoconnect). */
    boolean supportsRetry();

    /** Copies the kind's settings from the preferences into the map, with their defaults. */
    void loadSettings(SharedPreferences prefs, PreferenceMap settings, Context context);

    /** Writes the kind's settings from the map into the preferences. */
    void saveSettings(SharedPreferences.Editor editor, SharedPreferences prefs, PreferenceMap settings, Context context);

    /** Writes the values of a chosen channel into the preferences. */
    void restoreFromBundle(SharedPreferences.Editor editor, Bundle bundle);
}
