/*
 * Holds the log screen's choices: which message kinds to show, two per-base terminal flags, and
 * the sort column and direction. The constructor loads each value from the default shared
 * preferences, and each setter writes its value back, so the choices persist across restarts.
 * getSeverityFilters turns the current flags into an array of severity codes for the log query,
 * and getLogLiveData hands out the repository's category LiveData.
 */
package com.prisavia.woad;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;

import java.util.ArrayList;
import java.util.List;

// This contains the logic for the log filters.
public class LogFilterViewModel extends AndroidViewModel {

    private final SharedPreferences prefs;

    private boolean sortAscending = true;
    private boolean logInfo = true;
    private boolean logWarning = true;
    private boolean logTraffic = false;
    private boolean logAprs = false;
    private boolean logPacket = false;
    private boolean logOtherPacket = false;
    /**
     * The array is sized by a compile-time constant, so declaring the constant afterwards does not
     * affect the size: two slots, for bases 0 and 1.
     */
    private final boolean[] baseFlags = new boolean[TERMINAL_LOG_BASE_COUNT];
    private static final int TERMINAL_LOG_BASE_COUNT = 2;
    /**
     * Holds a view resource id, not a column index, and the same id is stored under
     * log_sort_column.
     */
    private int sortColumn = R.id.column_time;

    public LogFilterViewModel(Application application) {
        super(application);

        // We will save the values in settings so the last values will be retained across restarts
        // of the app.
        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
        // For missing keys the defaults here differ from the field initialisers: traffic and APRS
        // load as on, while packet, other packet and both bases load as off.
        if (prefs != null) {
            logInfo = prefs.getBoolean("log_info", true);
            logWarning = prefs.getBoolean("log_warning", true);
            logTraffic = prefs.getBoolean("log_traffic", true);
            logAprs = prefs.getBoolean("log_aprs", true);
            logPacket = prefs.getBoolean("log_packet", false);
            logOtherPacket = prefs.getBoolean("log_other_packet", false);
            for (int i = 0; i < TERMINAL_LOG_BASE_COUNT; i++) {
                // Base flags are stored under the keys log_message_0 and log_message_1.
                baseFlags[i] = prefs.getBoolean("log_message_" + i, false);
            }
            sortAscending = prefs.getBoolean("log_sort_ascending", true);
            sortColumn = prefs.getInt("log_sort_column", R.id.column_time);
        }
    }

    /**
     * Static, so every instance returns the repository's LiveData as it is, without applying this
     * object's filters.
     */
    static LiveData getLogLiveData() {
        return MainActivity.getInstance().getLogRepository().getCategoryLiveData();
    }

    /**
     * Always true, so the error severity is part of every filter array.
     */
    private static boolean isErrorLogged() {
        return true;
    }

    /**
     * apply() queues the write and returns without waiting for it to reach storage.
     */
    private void saveBoolean(String key, boolean value) {
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Builds the codes in a fixed order, with each base adding both its AX25 and FBB levels. For
     * example, with fresh preferences (info, warning, traffic and APRS on), the result is traffic,
     * APRS, info, warning, error: five entries, growing the list past its initial capacity of 4.
     */
    Short[] getSeverityFilters() {

        List<Short> filters = new ArrayList<>(4);

        if (logTraffic) filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_TRAFFIC));
        if (logAprs) filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_APRS));
        if (logInfo) filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_INFO));
        if (logWarning) filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_WARNING));
        if (isErrorLogged()) filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_ERROR));
        if (logPacket) filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_PACKET));
        if (logOtherPacket) filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET));
        if (isBaseLogged(0)) {
            filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_AX25_0));
            filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_FBB_0));
        }
        if (isBaseLogged(1)) {
            filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_AX25_1));
            filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_FBB_1));
        }

        if (filters.isEmpty()) filters.add(DatabaseConverters.severityToShort(SeverityLevel.SEVERITY_LEVEL_NONE));
        Short[] newFilters = new Short[filters.size()];
        filters.toArray (newFilters);
        return newFilters;
    }

    boolean isAprsLogged() { return logAprs; }
    boolean isInfoLogged() { return logInfo; }
    boolean isOtherPacketLogged() { return logOtherPacket; }
    boolean isPacketLogged() { return logPacket; }
    boolean isTrafficLogged() { return logTraffic; }
    boolean isWarningLogged() { return logWarning; }
    boolean isSortAscending () { return sortAscending; }
    int getSortColumn () { return sortColumn; }

    void setAprsLogged(boolean value) {
        saveBoolean("log_aprs", value);
        logAprs = value;
    }
    void setInfoLogged(boolean value) {
        if (prefs!= null) prefs.edit().putBoolean("log_info", value).apply();
        logInfo = value;
    }
    /**
     * The preference is written for any index, but the in-memory array changes only for indexes 0
     * and 1.
     */
    void setBaseLogged(int baseIndex, boolean value) {
        saveBoolean("log_message_" + baseIndex, value);
        if ((baseIndex >= 0) && (baseIndex < TERMINAL_LOG_BASE_COUNT))
            baseFlags[baseIndex] = value;
    }
    void setOtherPacketLogged(boolean value) {
        saveBoolean("log_other_packet", value);
        logOtherPacket = value;
    }
    void setPacketLogged(boolean value) {
        saveBoolean("log_packet", value);
        logPacket = value;
    }
    void setTrafficLogged(boolean value) {
        saveBoolean("log_traffic", value);
        logTraffic = value;
    }
    void setWarningLogged(boolean value) {
        if (prefs != null) prefs.edit().putBoolean("log_warning", value).apply();
        logWarning = value;
    }
    void setSortColumn(int column) {
        if (prefs != null) prefs.edit().putInt("log_sort_column", column).apply();
        sortColumn = column;
    }
    /**
     * The value is flipped first and the new value is then saved, so the stored value matches the
     * field.
     */
    void toggleSortAscending() {
        sortAscending = !sortAscending;
        if (prefs != null) prefs.edit().putBoolean("log_sort_ascending", sortAscending).apply();
    }
    /**
     * An index outside 0 and 1 reads as not logged instead of throwing.
     */
    boolean isBaseLogged(int which) {
        if ((which >= 0) && (which < TERMINAL_LOG_BASE_COUNT))
            return baseFlags[which];
        else
            return false;
    }
}
