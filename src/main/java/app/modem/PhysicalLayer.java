/*
 * Base for the physical layers. It holds the AX.25 timing config, the service, a private copy of
 * the props and the reader thread, and relays TNC events to one optional listener. Outgoing frames
 * enter through queueFrames, which builds each frame's wire bytes for the layer's duplex mode
 * before the subclass's sendFrames writes them out. Incoming data, errors and connection changes
 * go up to the listener. The active flag follows onActivated and onDeactivated; close sets the
 * closed flag, which isClosed reports.
 */
package app.modem;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionConfig;

import java.util.List;

import ax25.Ax25Config;
import ax25.Ax25Frame;
import link.LinkMultiplexerLayer;
import link.TncEventListener;

/**
 * The base class for the various Physical (Layer 1) Interfaces
 */
public abstract class PhysicalLayer implements LinkMultiplexerLayer, TncEventListener {

    private final Ax25Config config;
    private final WoADService service;

    Ax25Config getConfig() {
        return config;
    }

    WoADService getService() {
        return service;
    }

    private final PreferenceMap props;

    PreferenceMap getProps() {
        return props;
    }

    /**
     * Single listener, replaced by setListener; every event relay does nothing while it is null.
     */
    private TncEventListener listener = null;

    /**
     * Subclasses set this through setThread in start, before launching their reader thread.
     */
    private Thread thread;

    Thread getThread() {
        return thread;
    }

    void setThread(Thread thread) {
        this.thread = thread;
    }

    private boolean active;
    private boolean closed;

    /**
     * Leaves config, service and props null, so getConfig, getService and getProps return null on
     * instances built this way.
     */
    PhysicalLayer() {
        config = null;
        service = null;
        props = null;
        thread = null;
        active = false;
        closed = false;
    }

    /**
     * Protected constructor.
     * @param config            User config (timing values like TX delay)
     * @param service           Connection to main service background thread
     * @param initialProps      These props are copied
     */
    protected PhysicalLayer(Ax25Config config, WoADService service, PreferenceMap initialProps) {
        this.config = config;
        this.service = service;
        thread = null;
        active = false;
        closed = false;
        // A fresh map is filled from initialProps, so later changes to the caller's map do not
        // reach this layer.
        props = new PreferenceMap();
        props.putAll(initialProps);
    }

    /**
     * Start interface to physical adapter / reader process
     */
    public boolean start(WoADService service, SessionConfig session) {
        // The default start does nothing and reports success.
        return true;
    }

    /**
     * Send frames to the interface hardware
     * @param frames the frames to send
     */
    protected abstract void sendFrames(List<Ax25Frame> frames);

    public void setListener(TncEventListener listener) {
        this.listener=listener;
    }

    /**
     * Passed to buildWire for every queued frame; it is false unless a subclass overrides it.
     */
    boolean isDuplex() {
        return false; // default
    }

    public void close() {
        closed = true;
    }

    @Override
    public void onConnected() {
        // The listener is copied to a local first, so a concurrent setListener(null) between the
        // null check and the call cannot cause a NullPointerException; the other relays do the
        // same.
        final TncEventListener ell = listener;
        if (ell != null)
            ell.onConnected();
    }

    @Override
    public void onActivated() {
        active = true;
    }

    @Override
    public void queueFrames(List<Ax25Frame> frames) {
        // Every frame goes through buildWire, but only frames for which it returns true are
        // logged. The whole list is then handed to sendFrames.
        for (final Ax25Frame frame: frames) {
            if(frame.buildWire(this.isDuplex()))
                frame.logPacketAt(frame.getOrigin(), service);
        }
        sendFrames(frames);
    }

    @Override
    public void onData(byte[] input) {
        final TncEventListener ell = listener;
        if (ell != null)
            ell.onData(input);
    }

    @Override
    public void onError(Exception err) {
        final TncEventListener ell = listener;
        if (ell != null)
            ell.onError(err);
    }

    @Override
    public void onDisconnected() {

        final TncEventListener ell = listener;
        if (ell != null)
            ell.onDisconnected();
    }

    @Override
    public void onDeactivated() {
        active = false;
    }

    @Override
    public void onFinished() {

        final TncEventListener ell = listener;
        if (ell != null)
            ell.onFinished();
    }

    /**
     * Override if specific check is needed for this class
     */
    public MainActivity.PermissionResult getPermissionState(MainActivity activity, SessionConfig session, int requestCode) {
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    /**
     * Override if specific check is needed for this class
     */
    public boolean hasPermission(MainActivity activity, SessionConfig session) {
        return true;
    }

    public boolean matchesConfig(PreferenceMap props) {
        // By default nothing matches, so findActiveModem passes over a layer that does not
        // override this.
        return false;
    }

    public boolean isClosed() {
        return closed;
    }

    public abstract PhysicalLayer create(String key, PreferenceMap prefs, Ax25Config text5Config, WoADService service);

    public abstract void release(WoADService service);

    public abstract String getKey();

    public abstract String getProtocol();

    public List<Integer> getVersions(SharedPreferences sharedPreferences, Context ctx) {
        return null;
    }

    public enum PhysicalLayerType {
        PHYSICAL_LAYER_KISS,
        PHYSICAL_LAYER_SIMPLEX,
        PHYSICAL_LAYER_DUPLEX
    }

    /**
     * for KISS, this is the KISS layer type
     */
    public abstract PhysicalLayerType getLayerType();
    public abstract String getDescription(SharedPreferences sharedPreferences, Context ctx);
    public abstract String getLabel(Context ctx);
    public abstract SettingsPreferenceFragment getPreferenceScreen();
    public abstract void saveSettings(SharedPreferences.Editor edit, SharedPreferences sharedPreferences, PreferenceMap props, Context ctx);
    public abstract void setDefaults(SharedPreferences sharedPreferences, PreferenceMap props, Context ctx);
}
