package com.prisavia.ixvaTro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.preference.PreferenceManager;

import com.prisavia.woad.WoADBroadcastReceiver;

import java.util.concurrent.locks.ReentrantLock;

// Starts, stops and reports the template server on the ServiceStartArguments thread.
public final class IxvaTroHandler extends Handler {
    /**
     * All start, stop and state requests arrive as messages on one looper thread.
     */
    private final IxvaTroService service;
    private app.ixvatro.IxvaTroHandler server;
    private final int mode;
    private final ReentrantLock lock;

    /**
     * Waits for the lock, unlike start and stop, which skip their work when another thread holds
     * it.
     */
    private void broadcastState() {
        lock.lock();
        try {
            boolean running = false;
            if (server != null) {
                running = server.isAlive();
            }
            sendStateBroadcast(running);
        } finally {
            lock.unlock();
        }
    }

    private static void sendStateBroadcast(boolean argRunning) {
        Intent intent = new Intent(
                IxvaTroService.getInstance(), WoADBroadcastReceiver.class);
        if (argRunning) {
            intent.setAction("com.prisavia.woad.WoADActionIxvaTroStarted");
        } else {
            intent.setAction("com.prisavia.woad.WoADActionIxvaTroStopped");
        }
        IxvaTroService.getInstance().sendBroadcast(intent);
    }

    private void startServer(Message msg) {
        if (lock.tryLock()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IxvaTroService.getInstance());
            // Repeated start messages reuse the existing server. A null result from createAndStart
            // is reported as not running.
            if (server == null) {
                server = app.ixvatro.IxvaTroHandler.createAndStart();
            }
            boolean running = (server != null && server.isAlive());
            // The broadcast is sent only when the default preferences resolve.
            if (prefs != null) {
                sendStateBroadcast(running);
            }
            lock.unlock();
        }
    }

    private void stopServer(Message msg) {
        if (lock.tryLock()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IxvaTroService.getInstance());
            if (server != null) {
                // Connections are closed before the server stops. Clearing the reference makes the
                // next start create a new server.
                server.closeAllConnections();
                server.stop();
                server = null;
            }
            if (prefs != null) {
                // Reports stopped even when no server existed.
                sendStateBroadcast(false);
            }
            lock.unlock();
        }
    }

    @Override
    public void handleMessage(Message msg) {

        // 1 starts the server, 2 stops it and 3 reports its state.
        if (msg.what == 1) {
            startServer(msg);
        } else if (msg.what == 2) {
            stopServer(msg);
        } else if (msg.what == 3) {
            broadcastState();
        }
    }

    IxvaTroHandler(IxvaTroService argService, Looper argLooper) {
        super(argLooper);
        service = argService;
        server = null;

        // The service's repositories are created here, so logMessage has no effect before this
        // handler exists.
        IxvaTroService.initialize(service.getApplication());
        mode = 0;
        lock = new ReentrantLock();
    }
}
