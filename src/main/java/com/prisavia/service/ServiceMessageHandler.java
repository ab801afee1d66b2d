/*
 * Background handler that runs session lifecycle work on its looper, dispatching on the message
 * code. Codes 1 and 7 start a session, the latter as a terminal; 2 stops a running session or
 * cancels its pending start; 3 drops a pending start and moves a waiting session to stopped. Code
 * 6 stops the service and marks sessions whose start is still queued as waiting; 4 and 5 ask a
 * live session to retry; 8 sends a text line to a session. Session ids travel in obj, except for
 * code 8, which carries the id in arg1 and the line in obj. The sessionIds map is shared between
 * sending and handling so that queued starts can be found and removed by id.
 */
package com.prisavia.service;

import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.preference.PreferenceManager;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

// Service Handler, that does the bulk of the work in the background
public final class ServiceMessageHandler extends Handler {

    private final int endTime;
    private final WoADService service;
    // removeMessages and hasMessages match obj by identity, and valueOf boxes ids above 127 anew,
    // so every message that carries a session id carries the one box kept here for that id.
    private final ConcurrentHashMap<Integer, Integer> sessionIds = new ConcurrentHashMap<>();

    ServiceMessageHandler(WoADService owner, Looper looper) {
        super(looper);
        service = owner;
        // Initialize the service - we set the static attributes from the service argument
        WoADService.init(service.getApplication());
        // Called after init, so it acts on the static attributes just set from the application.
        WoADService.stopAll();
        endTime = 0;
    }

    @Override
    public boolean sendMessageAtTime(Message message, long uptimeMillis) {
        // Codes 4 and 5 are removed with the object their sender keeps, so they stay as sent.
        if (message.what != 4 && message.what != 5 && message.obj instanceof Integer) {
            // sendMessage and sendMessageDelayed both arrive here, so each queued message with an
            // Integer id gets the first box stored for that value. Two separate boxes for id 200
            // thus become one object, and a later removeMessages(1, id) finds both.
            message.obj = sessionIds.computeIfAbsent((Integer) message.obj, id -> id);
        }
        return super.sendMessageAtTime(message, uptimeMillis);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 1) {
            handleStart(message);
        } else if (message.what == 7) {
            handleTerminalStart(message);
        } else if (message.what == 2) {
            Object msgObj = message.obj;
            if (msgObj instanceof Integer) {
                final SessionBase stopSession = service.getSessionById((Integer) msgObj);
                // See if the thread is running
                if (stopSession != null) {
                    // A running session is marked STOPPING before processPending lets it wind
                    // down; an IOException there falls back to an immediate abort.
                    if (stopSession.getChannelState().state == SessionConfig.SessionState.RUNNING) {
                        // Mark this session as needing to be stopped
                        WoADService.setSessionState(stopSession.getChannelState(), SessionConfig.SessionState.STOPPING, 0L);
                        try {
                            stopSession.processPending();
                        } catch (IOException ignored) {
                            stopSession.abortAndNotify(service);
                        }
                    } else {
                        // A session that exists but is not RUNNING is aborted at once.
                        stopSession.abortAndNotify(service);
                    }
                } else {
                    // See if we're waiting
                    removeMessages(1, message.obj);
                    SessionConfig waitingChannel = WoADService.getSession((Integer)message.obj);
                    if (waitingChannel != null) {
                        WoADService.setSessionState(waitingChannel, SessionConfig.SessionState.STOPPED, 0L);
                    }
                }
            }
        } else if (message.what == 3) {
            SessionConfig waitingChannel = WoADService.getSession((Integer)message.obj);
            // Queued starts are removed even when the session is not WAITING; only a WAITING
            // session changes state, to STOPPED.
            if (waitingChannel != null) {
                // Remove any pending action
                removeMessages(1, message.obj);
                // See if this thread was waiting
                if (waitingChannel.state == SessionConfig.SessionState.WAITING) {
                    waitingChannel.state = SessionConfig.SessionState.STOPPED;
                    WoADService.updateSession(waitingChannel);
                }
            }
        } else if (message.what == 6) {
            // Set the service state to stopped
            WoADService.setState(SessionConfig.SessionState.STOPPED);
            // Release sessions
            service.releaseSessions();
            // The per-session scan runs only if some start message is still queued.
            if (hasMessages(1)) {
                // Mark each session that still has a pending start as waiting
                List<SessionConfig> sessions = WoADService.getSessions();
                if (sessions != null) {
                    for (SessionConfig session : sessions) {
                        // computeIfAbsent returns the box that queued messages carry, or registers
                        // a new one for a session never messaged, which then matches nothing.
                        if (hasMessages(1, sessionIds.computeIfAbsent(session.rowId, id -> id))) {
                            session.state = SessionConfig.SessionState.WAITING;
                            WoADService.updateSession(session);
                        }
                    }
                }
            }
        } else if (message.what == 4) {
            // Codes 4 and 5 act only when the id has both a stored configuration and a live
            // session object.
            SessionConfig session = WoADService.getSession((Integer) message.obj);
            if (session != null) {
                final SessionBase resetSession = service.getSessionById((Integer) message.obj);
                if (resetSession != null) {
                    resetSession.warnAndRetry(service);
                }
            }
        } else if (message.what == 5) {
            SessionConfig session = WoADService.getSession((Integer) message.obj);
            if (session != null) {
                final SessionBase resetSession = service.getSessionById((Integer) message.obj);
                if (resetSession != null) {
                    resetSession.warnAndRetryOnLoss(service);
                }
            }
        } else if (message.what == 8) {
            // Code 8 carries the session id in arg1 because obj holds the text line; a null line
            // sends nothing.
            SessionConfig session = WoADService.getSession(message.arg1);
            if (session != null) {
                final SessionBase sendToSession = service.getSessionById(message.arg1);
                if (sendToSession != null) {
                    String line = (String) message.obj;
                    if (line != null) {
                        sendToSession.sendLine(line, false);
                    }
                }
            }
        }
    }

    private void handleTerminalStart(Message message) {
        startSession(message, true);
    }

    private void handleStart(Message message) {
        startSession(message, false);
    }

    /**
     * Terminal and normal starts share this path and differ only in the terminal flag, the thread
     * name and the clearing of the terminal log.
     */
    private synchronized void startSession(Message message, boolean terminal) {
        if (message.obj instanceof Integer) {
            SessionConfig session = WoADService.getSession((Integer)message.obj);
            // A session already marked RUNNING gets only a warning notice, in the last branch
            // below.
            if (session != null && session.state != SessionConfig.SessionState.RUNNING) {
                // Establish a thread to do the work
                if (service.getSessionEntry(session) == null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
                    if (prefs != null) {
                        // Grab app-wide settings
                        session.extraA = prefs.getString("callsign", "");
                        session.extraB = 0;
                        session.terminal = terminal;
                        String ssid = prefs.getString("ssid", "");
                        try {
                            int intSsid = Integer.parseInt(ssid);
                            // The SSID must parse to 0 through 15; for example 7 is kept, while 16
                            // or a non-number leaves extraB at 0.
                            if (intSsid >= 0 && intSsid <= 15) {
                                session.extraB = intSsid;
                            }
                        } catch (NumberFormatException ignored) {
                            // Do nothing with it
                        }
                        session.extraC = prefs.getString("winlink_password", "");
                        // grid_square is the value PositionReportPreferences writes while grid
                        // square updates are on, or an empty string if it was never written.
                        session.extraD = prefs.getString("grid_square", "");
                        session.terminal = terminal;
                    }
                    // Callsign must be valid
                    if (CoordinateUtils.isValidCallsign(session.extraA, false)) {
                        // ModemRegistry builds the session runnable from the configuration; a null
                        // result posts a start error instead.
                        final SessionBase sessionThread = ModemRegistry.createConnection(session, service, WoADService.getMessageStore());
                        if (sessionThread != null) {
                            // Queued duplicate starts for this id are removed just before the
                            // thread starts, so the same session is not launched again from the
                            // queue.
                            Thread sessionRunner = new Thread(sessionThread);
                            // Remove any pending thread
                            removeMessages(1, message.obj);
                            if (terminal) {
                                sessionRunner.setName("WoAD_TERMINAL_" + session.name);
                                WoADService.getTerminalLog().clear(session.rowId);
                            } else {
                                sessionRunner.setName("WoAD_SESSION_" + session.name);
                            }
                            sessionRunner.start();
                            // Set the state to running
                            session.state = SessionConfig.SessionState.RUNNING;
                            // The RUNNING state and the entry saved by addSession are what later
                            // start requests check to refuse a second launch.
                            WoADService.updateSession(session);
                            // Save the Runnable
                            service.addSession(session, sessionThread);
                            // Drop an information notice for the session thread
                            String infoMsg = service.getString(R.string.progress_session_started, session.name);
                            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_INFO, infoMsg, session.name);
                        } else {
                            String notification = service.getString(R.string.session_start_error, session.name);
                            WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_ERROR,
                                    notification, session.name, R.string.session_start_error);
                        }
                    } else {
                        // If we can't start this thread, we need to put a warning in the history
                        String warnMsg = service.getString(R.string.session_start_no_callsign);
                        // The pending intent carries the set-callsign action, so the notice can
                        // take the user to where the callsign is entered.
                        PendingIntent warnIntent = WoADService.createPendingIntent(service, "com.prisavia.woad.WoADActionSetCallsign", null, false);
                        WoADService.notifyUser(service, SeverityLevel.SEVERITY_LEVEL_ERROR, warnMsg,
                                session.name, null, false, "com.prisavia.woad.WoADActionSetCallsign", 0, warnIntent);
                    }
                } else {
                    session.state = SessionConfig.SessionState.RUNNING;
                    WoADService.updateSession(session);
                    String warnMsg = service.getString(R.string.session_start_fail, session.name);
                    WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_WARNING, warnMsg,
                            session.name, R.string.session_start_fail);
                }
            } else if (session != null) {
                // A start for a session already RUNNING posts the same start-failed warning
                // without changing its state.
                String notification = service.getString(R.string.session_start_fail, session.name);
                WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_WARNING, notification,
                        session.name, R.string.session_start_fail);
            }
        }
    }

}
