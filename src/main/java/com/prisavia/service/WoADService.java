/*
 * Hosts the app's sessions as an Android LifecycleService. It keeps process-wide repositories in
 * static fields set by init, a synchronized map from session row id to live SessionBase, and a
 * ServiceMessageHandler on a background thread. onStartCommand turns intent extras into numbered
 * handler messages, and scheduleTimeout posts the same start code after a delay. Static helpers
 * send notices to the log repository and to Android notifications, and the setSession methods
 * change a SessionConfig and persist it when it has a row id. init must run before the repository
 * helpers act, and onCreate before anything uses the handler.
 */
package com.prisavia.service;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LifecycleService;

import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.LogRepository;
import com.prisavia.woad.SessionStore;
import com.prisavia.woad.ItemRepository;
import com.prisavia.woad.LogMessage;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.MessageWithAttachments;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.TerminalLogEntry;
import com.prisavia.woad.TerminalLogLoader;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WoADService extends LifecycleService {
    /**
     * Keys are Integer row ids from SessionConfig, and values are SessionBase entries; 8 is only
     * the initial capacity.
     */
    private final Map sessions = Collections.synchronizedMap(new HashMap(8));
    private ServiceMessageHandler handler = null;
    /**
     * Set in onCreate; null before the service is created.
     */
    private static WoADService instance;
    /**
     * Four rows, allocated on the first onBandTable call.
     */
    private float[][] bandTable = null;
    private String[] names = null;
    private int sessionCount = 0;
    /**
     * level and limit keep 0 and 4.0 until onLevelA and onLevelB first report.
     */
    private float level = 0;
    private float limit = 4.0F;
    public static WoADService getInstance() { return instance; }

    public float[] getLevels(int index) {
        // Returns null for an index outside the table or before any row arrived, and otherwise the
        // stored array itself.
        if ((index >= 0) && (bandTable != null) && (index < bandTable.length)) return bandTable[index];
        return null;
    }
    public float getFloor() { return level; }
    public float getLimit() { return limit; }
    public int getSessionCount() { return sessionCount; }
    public String getNameAt(int sessionId) {
        // Returns null before onStatus first runs or for an id outside 0..3.
        if ((names != null) && (sessionId >= 0 && (sessionId < names.length))) {
            return names[sessionId];
        }
        return null;
    }
    public ServiceMessageHandler getHandler() { return handler; }

    /**
     * All five repositories stay null until init, and the static helpers below skip their work
     * while they are.
     */
    private static SessionStore sessionManager = null;
    private static ItemRepository settings = null;
    private static MessageRepository messages = null;
    private static LogRepository logger = null;
    private static TerminalLogLoader terminalLog = null;

    private static void setInstance(WoADService instance) {
        WoADService.instance = instance;
    }

    public void putSession(Integer id, SessionBase session) {
        if (sessions != null) sessions.put(id, session);
    }

    public static SessionStore getSessionManager() { return sessionManager; }
    public static ItemRepository getSettings() { return settings; }
    public static MessageRepository getMessageStore() { return messages; }
    public static TerminalLogLoader getTerminalLog() { return terminalLog; }
    public static void logTraffic(String who, String what) {
        if (logger != null) {
            LogMessage logMessage = LogMessage.create(SeverityLevel.SEVERITY_LEVEL_TRAFFIC, who, what);
            logger.insertCategoryAsync(logMessage);
        }
    }
    /**
     * Reports false before init as well as when the message is absent.
     */
    public static boolean hasMessage(String MID) {
        if (messages != null) {
            return messages.messageExists(MID);
        }
        return false;
    }
    /**
     * Goes through saveIfNotDuplicate, unlike queueAttachments and retryMessage, which save
     * unconditionally.
     */
    public static void queueMessage(MessageWithAttachments message) {
        if (messages != null) {
            messages.saveIfNotDuplicate(message);
        }
    }
    public static void queueAttachments(MessageWithAttachments message) {
        if (messages != null) {
            messages.saveMessage(message);
        }
    }
    public static void debugLog(String Text) {
        if (messages != null) {
            messages.setLastAccess(Text, 131072);
        }
    }
    public static void removeMessage(MessageWithAttachments message) {
        if (messages != null) {
            messages.deleteMessageRecord(message);
        }
    }
    public static void retryMessage(MessageWithAttachments message) {
        if (messages != null) {
            messages.saveMessage(message);
        }
    }
    public static void logTerminal(SessionConfig sessionConfig, String CallSign, long DownLink) {
        if (terminalLog != null) {
            // The entry is stamped with the current time in milliseconds.
            TerminalLogEntry current = new TerminalLogEntry(sessionConfig.rowId, CallSign, new Date().getTime(), DownLink);
            terminalLog.insert(current);
        }
    }

    public static void showNotice(SeverityLevel severity, String title, String description) {
        if (logger != null) {
            // Both AX25 levels and both FBB levels get a text prefix, e.g. AX25_1 with "Link" is
            // logged as "AX25: Link".
            if (severity == SeverityLevel.SEVERITY_LEVEL_AX25_0 || severity == SeverityLevel.SEVERITY_LEVEL_AX25_1) {
                title = "AX25: " + title;
            } else if (severity == SeverityLevel.SEVERITY_LEVEL_FBB_0 || severity == SeverityLevel.SEVERITY_LEVEL_FBB_1) {
                title = "FBB: " + title;
            }
            LogMessage logMessage;
            if (description != null) {
                logMessage = LogMessage.create(severity, title, description);
            } else {
                // A null description is replaced by a fixed label, which needs the service
                // instance to exist.
                logMessage = LogMessage.create(severity, title, getInstance().getString(R.string.label04));
            }
            logger.insertCategoryAsync(logMessage);
        }
    }

    /**
     * Passing null as the description makes showNotice use its fallback label.
     */
    public static void showStatus(SeverityLevel severity, String what) { showNotice(severity, what, null); }

    public static PendingIntent createPendingIntent(Context context, String action, String extra, boolean asData) {
        // The extra always goes in as the "extra" value, and with asData also as the intent data
        // URI; intents matched for a PendingIntent ignore extras but compare data, so asData keeps
        // different extras apart.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);
        if (extra != null) {
            if (asData) intent.setData(Uri.parse(extra));
            intent.putExtra("extra", extra);
        }
        // The flag set is chosen only by asData, and the request code is always 0.
        int flags = asData ? 270663680 : 404881408;
        // Android 12 and later require the mutability to be stated; 0x2000000 is FLAG_MUTABLE
        return PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT >= 31 ? flags | 0x2000000 : flags);
    }

    private static void postNotification(Context context, SeverityLevel statusLevel, String title, String text, String big, boolean red, String tag, int id) {
        postNotification(context, statusLevel, title, text, big, red, tag, id, null);
    }
        
    /**
     * title becomes both the content text and the expanded big text, text joins the fixed label in
     * the content title and the subtext, and big is the group key. red marks the group summary
     * only when big is given.
     */
    public static void postNotification(Context context, SeverityLevel statusLevel, String title, String text, String big, boolean red, String tag, int id, PendingIntent pendingIntent) {
        String statusText;
        int smallIconID = -1;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "WoAD_Notification");
        notificationBuilder.setAutoCancel(true);
        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle = notificationStyle.bigText(title);
        notificationBuilder.setStyle(notificationStyle);
        notificationBuilder.setPriority(0);
        notificationBuilder.setContentText(title);
        if (text != null) {
            notificationBuilder.setContentTitle(context.getString(R.string.label01) + ": " + text);
        } else {
            notificationBuilder.setContentTitle(context.getString(R.string.label01));
        }
        if (big != null) {
            notificationBuilder.setGroup(big);
            if (red) notificationBuilder.setGroupSummary(red);
        }
        // Only info, warning and error get an icon and a label; every other level gets neither.
        switch (statusLevel) {
            case SEVERITY_LEVEL_INFO: {
                smallIconID = R.drawable.ic_baseline_notifications_active_24c;
                statusText = context.getString(R.string.label27);
                break;
            }
            case SEVERITY_LEVEL_WARNING: {
                smallIconID = R.drawable.ic_baseline_warning_amber_24;
                statusText = context.getString(R.string.label11);
                break;
            }
            case SEVERITY_LEVEL_ERROR: {
                smallIconID = R.drawable.ic_baseline_error_outline_24c;
                statusText = context.getString(R.string.label08);
                break;
            }
            default: {
                statusText = null;
                break;
            }
        }
        if (smallIconID != -1) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIconID));
        }
        if (statusText != null) {
            // e.g. text "Port 1" at error level gives the subtext "Port 1: " plus the error label;
            // an empty text gives just the label.
            if (text == null) {
                text = statusText;
            } else {
                if (!text.isEmpty()) text = text + ": ";
                text = text + statusText;
            }
        }
        if (text != null) {
            notificationBuilder.setSubText(text);
        }
        // The small icon depends on whether the device runs Android 5.0 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.woad_logo_splash);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_woad_android_icon_40p);
        }
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }
        // Nothing is posted when the user has disabled notifications; a repeated tag and id pair
        // replaces the earlier notification.
        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(tag, id, notificationBuilder.build());
        }
    }

    public static void logSilently(SeverityLevel severity, String title, String description) {
    }
    
    public static void notifyUser(Context context, SeverityLevel severity, String title, String text, String big, boolean red, String tag, int id, PendingIntent pendingIntent) {
        // Posts the notification first and then records the same title and text in the log.
        postNotification(context, severity, title, text, big, red, tag, id, pendingIntent);
        showNotice(severity, title, text);
    }
    public static void postSessionNotification(Context context, SeverityLevel statusLevel, String title, String description, int id) {
        // The tag embeds the description, so each distinct description gets its own notification
        // and a repeat replaces it; TorsavoSession passes the channel name here, giving one per
        // channel.
        postNotification(context, statusLevel, title, description, null, false, "SESSION:" + description, id);
        showNotice(statusLevel, title, description);
    }
    
    public static void init(Application application) {
        // Must run before any session update helper, because those call getSessionManager without
        // a null check.
        sessionManager = new SessionStore(application);
        messages = new MessageRepository(application);
        settings = new ItemRepository(application);
        logger = new LogRepository(application);
        terminalLog = new TerminalLogLoader(application);
    }
    public static void setSessionLabel(SessionConfig sessionConfig, String status) {
        sessionConfig.statusText = status;
        // A config with rowId -1 is changed in memory only and not persisted.
        if (sessionConfig.rowId != -1) getSessionManager().updateStatusText(sessionConfig);
    }
    public static void setSessionLevels(SessionConfig sessionConfig, boolean busy, float min, float max) {
        // A null config is ignored entirely.
        if (sessionConfig != null) {
            sessionConfig.busy = busy;
            sessionConfig.minRate = min;
            sessionConfig.maxRate = max;
            if (sessionConfig.rowId != -1) getSessionManager().updateLevels(sessionConfig);
        }
    }
    public static void setSessionState(SessionConfig sessionConfig, SessionConfig.SessionState state, long since) {
        sessionConfig.state = state;
        sessionConfig.stateSince = since;
        if (sessionConfig.rowId != -1) getSessionManager().update(sessionConfig);
    }
    public static void setState(SessionConfig.SessionState state) {
        if (sessionManager != null) sessionManager.setAllStates(state);
    }
    public static void updateSession(SessionConfig sessionConfig) {
        if (sessionManager != null) sessionManager.update(sessionConfig);
    }
    public static SessionConfig getSession(Integer channelId) {
        if (sessionManager != null) return sessionManager.findById(channelId);
        return null;
    }
    public static List getSessions() {
        if (sessionManager != null) return sessionManager.getAll();
        return null;
    }
    /**
     * The row id is boxed to Integer, so it matches the keys stored by addSession and putSession.
     */
    public SessionBase getSessionEntry(SessionConfig channelData) { return (SessionBase)sessions.get(channelData.rowId); }
    public SessionBase getSessionById(Integer id) {
        if (sessions != null) return (SessionBase)sessions.get(id);
        return null;
    }
    public void addSession(SessionConfig channelData, SessionBase entry) { sessions.put(channelData.rowId, entry); }

    public void removeSession(SessionConfig channelData) { sessions.remove(channelData.rowId); }

    public void scheduleTimeout(int id, int inMinutes) {
        // Posts handler code 1 with the id as obj, the same code onStartCommand uses for a session
        // start, after the given minutes; the handler exists only after onCreate.
        Message completeMessage = handler.obtainMessage(1, id);
        handler.sendMessageDelayed(completeMessage, TimeUnit.MINUTES.toMillis(inMinutes));
    }

    public void releaseSessions() {
        if (sessionManager != null) {
            // Asks the session manager to release each id currently in the map; the map itself is
            // not cleared.
            Set<Integer> keys = sessions.keySet();
            for (Integer id : keys) { sessionManager.releaseSession(id); }
        }
    }

    public static MainActivity.PermissionResult createAlert(MainActivity parent, SessionConfig sessionConfig, int type) {
        return ModemRegistry.dispatch(parent, sessionConfig, type);
    }

    public static boolean showAlert(MainActivity parent, SessionConfig sessionConfig) {
        // canConnect is asked only when canDisconnect passes, and both must pass for true.
        if (ModemRegistry.canDisconnect(parent, sessionConfig)) {
            return ModemRegistry.canConnect(parent, sessionConfig);
        }
        return false;
    }

    public static void stopAll() {
        if (sessionManager != null) {
            // Every stored session is marked STOPPED before the manager shuts down.
            sessionManager.setAllStates(SessionConfig.SessionState.STOPPED);
            sessionManager.shutdown();
        }
    }
    
    // =================================================
    // Native Android service maintenance overrides ...
    // =================================================
    
    @Override
    public IBinder onBind(Intent intent) {
        // LifecycleService needs super.onBind for its lifecycle events; returning null means
        // clients cannot bind.
        super.onBind(intent);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("ServiceStartArguments", -2);
        thread.setName("WoAD_SERVICE");
        // The thread must be started before getLooper, which waits for the thread's looper to
        // exist.
        thread.start();
        // The instance is published before the handler is assigned, so getHandler can still return
        // null in between.
        setInstance(WoADService.this);
        handler = new ServiceMessageHandler(this, thread.getLooper());
    }
    
    @Override
    public void onDestroy() {
        // Stops every session before the lifecycle teardown runs.
        stopAll();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                String reason = data.getString("reason");
                if (reason != null) {
                    if (reason.equalsIgnoreCase("terminal") || reason.equalsIgnoreCase("session")) {
                        String action = data.getString("action");
                        // Bundle.getInt yields 0 when "session" is missing, so such a request
                        // addresses session 0.
                        Integer sessionId = Integer.valueOf(data.getInt("session"));
                        if (action != null) {
                            if (action.equalsIgnoreCase("start")) {
                                // Codes: terminal start 7, session start 1, stop 2, cancel_waiting
                                // 3, transmit 8, and sessions refresh 6; unknown reasons or
                                // actions are ignored and all matching ignores case.
                                Message completeMessage = reason.equalsIgnoreCase("terminal") ? handler.obtainMessage(7, sessionId) : handler.obtainMessage(1, sessionId);
                                handler.sendMessage(completeMessage);
                            } else if (action.equalsIgnoreCase("stop")) {
                                Message completeMessage = handler.obtainMessage(2, sessionId);
                                handler.sendMessage(completeMessage);
                            } else if (action.equalsIgnoreCase("cancel_waiting")) {
                                Message completeMessage = handler.obtainMessage(3, sessionId);
                                handler.sendMessage(completeMessage);
                            } else if (action.equalsIgnoreCase("transmit")) {
                                String text = data.getString("transmission");
                                // The session id travels as arg1 and the text as obj.
                                Message completeMessage = handler.obtainMessage(8, sessionId, 0, text);
                                handler.sendMessage(completeMessage);
                            }
                        }
                    } else if (reason.equalsIgnoreCase("sessions")) {
                        String action = data.getString("action");
                        if (action != null) {
                            if (action.equalsIgnoreCase("refresh")) {
                                Message completeMessage = handler.obtainMessage(6);
                                handler.sendMessage(completeMessage);
                            }
                        }
                    }
                }
            }
        }
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which the check above handles.
        return Service.START_STICKY;
    }
                        
    // ================================================================
    // Signal handlers: the demodulators' debug traces (four rows, copied: the callers reuse their
    // buffers), their names, and the eye diagram's offset (A) and samples per bit (B), for DebugView
    // ================================================================
    public void onLevelB(float value) { limit = value; }
    /**
     * Stored for getFloor; onLevelB feeds getLimit the same way.
     */
    public void onLevelA(float value) { level = value; }
    public void onBandTable(int band, float[] values) {
        // Bands outside 0..3 are dropped.
        if (bandTable == null) bandTable = new float[4][];
        if (band >= 0 && band < bandTable.length) bandTable[band] = values.clone();
    }
    public void onStatus(int textIdentity, String status) {
        // The four name slots are allocated on first use; ids outside 0..3 are ignored, and
        // getNameAt returns these entries.
        if (names == null) names = new String[4];
        if (textIdentity >= 0 && textIdentity < names.length) names[textIdentity] = status;
    }
}
