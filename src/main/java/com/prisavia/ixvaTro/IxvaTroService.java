package com.prisavia.ixvaTro;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Process.THREAD_PRIORITY_FOREGROUND;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.LogMessage;
import com.prisavia.woad.LogRepository;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.R;

// Foreground service that runs the template server.
public class IxvaTroService extends LifecycleService {
    /**
     * Set in onCreate; null until the service has been created.
     */
    private static IxvaTroService instance = null;
    private static MessageRepository settings;
    private static LogRepository logger;

    private IxvaTroHandler handler = null;

    /**
     * Does nothing until initialize has run. In the shown start-up path, initialize runs in the
     * handler constructor after onCreate has set instance, so instance is non-null whenever logger
     * is.
     */
    public static void logMessage(SeverityLevel noticeLevel, String message) {
        if (logger != null) {
            LogMessage logEntry = LogMessage.create(
                    noticeLevel,
                    "TEMPLATE SERVER: " + message,
                    instance.getString(R.string.channel_log_template_server));
            logger.insertCategoryAsync(logEntry);
        }
    }

    public static MessageRepository getSettings() {
        return settings;
    }

    public static IxvaTroService getInstance() {
        return instance;
    }

    public static void initialize(Application argApp) {
        settings = new MessageRepository(argApp);
        logger = new LogRepository(argApp);
    }

    private static void setInstance(IxvaTroService argInstance) {
        instance = argInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start the service with intents instead.
        super.onBind(intent);
        return null;
    }

    // Called when the service is being created.
    @Override
    public void onCreate() {

        super.onCreate();

        // Service commands run on a background thread called ServiceStartArguments.
        // Here we are creating and starting this thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                THREAD_PRIORITY_FOREGROUND);
        // Renames the thread, so it runs as WoAD_TEMPLATE_SERVER, not ServiceStartArguments.
        thread.setName("WoAD_TEMPLATE_SERVER");
        thread.start();

        // Save a reference of this object so that it can be retrieved globally.
        setInstance(this);

        // The handler runs on the background thread created above.
        handler = new IxvaTroHandler(this, thread.getLooper());
    }

    // Called when the service is destroyed.
    @Override
    public void onDestroy() {

        // Tell the handler to stop the server (message 2).
        Message msg = handler.obtainMessage(2);
        // The stop is queued to the handler thread and runs after onDestroy returns.
        handler.sendMessage(msg);

        super.onDestroy();
    }

    // Runs in the foreground and starts the server when the extras ask for it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Notification channels and the typed startForeground call exist only from Android O and
        // UPSIDE_DOWN_CAKE onward. Older versions skip going foreground.
        if (SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "WoADIxvaTroChannelId";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "WoAD Template Server Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("WoAD Template Server Channel");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(
                    this, CHANNEL_ID).build();
            if (SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // startId serves as the notification id, so each start command posts under a new
                // id.
                this.startForeground(startId, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                this.startForeground(startId, notification);
            }
        }

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action = extras.getString("action");
                if (action != null) {
                    // The action is matched case-insensitively. Any other action, or missing
                    // extras, only keeps the service in the foreground.
                    if (action.equalsIgnoreCase("start")) {
                        // Message 1 starts the server.
                        Message msg = handler.obtainMessage(1);
                        handler.sendMessage(msg);
                    }
                }
            }
        }
        // A sticky restart delivers a null intent, which leaves the server unstarted until a new
        // "start" arrives.
        return START_STICKY;
    }
}
