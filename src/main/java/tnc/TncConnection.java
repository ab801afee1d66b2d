/*
 * Wraps one transport to a TNC and runs framed request and reply exchanges over it. connect
 * resolves a device protocol from the stored manufacturer and model and starts the transport. The
 * protocol then verifies and initializes the device, and a session notification is posted if that
 * fails. sendFrame and readResponse each start a reader on a single-thread executor against the
 * transport's input stream, send the outgoing bytes, then wait with a timeout. sendFrame holds a
 * shared lock so only one of its exchanges runs at a time. shutdown disconnects and drops the
 * transport, after which the I/O methods report failure.
 */
package tnc;

import app.stream.PacketStreamReader;

import app.ble.TransportBase;
import app.ble.ConnectionProfile;
import app.ble.TransportEventListener;

import app.solnovex.ResponseDecoder;
import app.solnovex.DeviceProtocol;
import app.solnovex.TncProfiles;
import app.solnovex.FrameEncoder;
import app.solnovex.SOLNOVEXChannelMultiplexer;

import app.stream.PatternStreamReader;

import event.TncEventListener;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.PreferenceMap;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import ax25.Ax25Config;
import com.prisavia.woad.R;

/**
 * Handle a single TNC connection, which consists of a transport subclass
 * for I/O, a settings instance to link with the channel, etc.
 */
public class TncConnection implements TncEventListener, TransportEventListener
    {

    /**
     * Splits a reply on any run of CR and LF characters, so "A\r\n\r\nB" yields "A" and "B" with
     * no empty entry between them.
     */
    private static final Pattern newlinePattern = Pattern.compile ("[\\r\\n]+");

    /**
     * Initialized to null and final, so each forwarding callback's null check skips the call.
     */
    private final TncEventListener listener = null;
    private final Ax25Config settings;
    private final WoADService service;

    /**
     * Set by the constructor and cleared by shutdown; the I/O methods check it for null and then
     * return false or null instead of touching it.
     */
    private TransportBase transport;
    private Thread thread;

    /**
     * Private map filled from the constructor's prefs, read for manufacturer, model and the packet
     * timing values sent during initialization.
     */
    private final PreferenceMap params;
    private final ReentrantLock lock;
    private SOLNOVEXChannelMultiplexer frameSink;
    /**
     * Only written by abort and read by isAborted; no exchange method here consults it.
     */
    private boolean aborted;

    protected TncConnection (TransportBase transport, Ax25Config settings, WoADService service, PreferenceMap prefs)
        {
        this.settings = settings;

        this.service = service;

        this.thread = null;

        // Keep a copy of settings.
        this.params = new PreferenceMap ();
        this.params.putAll (prefs);

        // Serializes frame exchanges with the TNC
        this.lock = new ReentrantLock ();

        this.frameSink = null;
        this.aborted = false;
        this.transport = transport;
        }

    /**
     * Fills params from SharedPreferences in three steps: a fixed settings version, then
     * manufacturer, model and port with defaults "", "" and "0", then whatever TncProfiles adds
     * for device-specific settings.
     */
    public static void putDefaults (SharedPreferences prefs, PreferenceMap params, Context context)
        {
        // Generic (non-I/O) parameters

        // Settings version...
        params.put ("SOLNOVEX_VERSION", "1");

        // Device
        params.loadString (prefs, "packet_solnovex_device_manufacturer", "");
        params.loadString (prefs, "packet_solnovex_device_model", "");
        params.loadString (prefs, "packet_solnovex_device_port", "0");

        // Special handling
        TncProfiles.loadDefaults (prefs, params, context);
        }

    /**
     * Counterpart of putDefaults: writes the same three device keys through the editor and hands
     * the rest to TncProfiles; the version entry is not written.
     */
    public static void saveDefaults (SharedPreferences.Editor editor, PreferenceMap params, Context context)
        {

        // Device
        params.putString (editor, "packet_solnovex_device_manufacturer", "");
        params.putString (editor, "packet_solnovex_device_model", "");
        params.putString (editor, "packet_solnovex_device_port", "0");

        // Special handling
        TncProfiles.saveDefaults (editor, params, context);
        }

    // Sends a frame and, if asked, logs it as outgoing traffic
    private boolean writeFrame (byte[] frame, String prefix, boolean displayPacket)
        {
        // isValidFrame performs the actual send, so the notice is posted only after the transport
        // reported success.
        boolean sent = isValidFrame (frame);
        if (sent && displayPacket)
            {
            // The right arrow marks outgoing traffic; readResponse marks incoming lines with the
            // left arrow.
            String text = "\u2192     " + CoordinateUtils.bytesToPrintableString (frame);
            WoADService.showNotice (SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, text, prefix);
            }
        return sent;
        }

    /**
     * Returns false for any input, so TncRegistry.findSession never selects an existing
     * connection.
     */
    public boolean matches (PreferenceMap candidate)
        {

        // Check if the specified settings correspond to this connection
        return false;
        }

    public TncConnection createSession (String title, PreferenceMap params)
        {
        return null;
        }

    public void abort ()
        {
        this.aborted = true;
        }

    public boolean isAborted ()
        {
        return this.aborted;
        }

    public String getType ()
        {
        return (transport != null ? transport.getTypeName () : null);
        }

    public void setFrameSink (SOLNOVEXChannelMultiplexer sink)
        {

        this.frameSink = sink;
        }

    public SOLNOVEXChannelMultiplexer getFrameSink ()
        {
        return this.frameSink;
        }

    /**
     * Only clears buffered input on the transport and leaves the link open; readResponse calls it
     * so stale bytes are not matched against the pattern.
     */
    public void disconnect ()
        {
        if (this.transport != null)
            this.transport.clearInput ();
        }

    /**
     * Resolves the device protocol again from the stored manufacturer and model and passes this
     * connection to its isReady. It then disconnects the transport and nulls it, so later sends
     * fail and reads find no stream.
     */
    public void shutdown (WoADService service)
        {
        DeviceProtocol special = TncProfiles.findDevice (params.get ("packet_solnovex_device_manufacturer"),
                params.get ("packet_solnovex_device_model"));
        if (special != null)
            special.isReady (this);
        if (this.transport != null)
            {
            transport.disconnect (service);
            this.transport = null;
            }
        }

    /**
     * Connect to the TNC and initialize the configured device.
     *
     * @param baseService Reference to baseService (WoADService)
     * @param session Session this connection is linked to
     * @param driverType Driver type passed on to the device initialization
     *
     * @return true if connected successfully, else false
     */
    public boolean connect (WoADService baseService, SessionConfig session, String driverType)
        {

        String manufacturer = this.params.get ("packet_solnovex_device_manufacturer");
        String model = this.params.get ("packet_solnovex_device_model");
        // findDevice may return null; the verify and initialize steps are then skipped and the
        // result depends only on the transport starting.
        DeviceProtocol resolvedDevice = TncProfiles.findDevice (manufacturer, model);

        // When no transport exists this returns false, and none of the device steps or
        // notifications below run.
        boolean ok = startTransport (baseService, resolvedDevice, this.params, session);

        if (ok)
            {
            if (canStart ())
                {
                if (resolvedDevice != null)
                    {
                    // initialize runs only if verifyResponse succeeded; either failure leaves ok
                    // false and leads to a notification.
                    ok = resolvedDevice.verifyResponse (this, session.getName ());
                    if (ok)
                        ok = resolvedDevice.initialize (this, this.params, baseService, session.getName (), driverType);
                    }
                // The return value is ignored, and the call runs whether or not the device steps
                // succeeded.
                isReady ();
                }

            // Only reached after the transport started, so a failure here always means the device
            // did not respond. ok can only become false inside the resolvedDevice branch, so
            // resolvedDevice is non-null here.
            if (!ok)
                {
                // Gather info for the user
                String title = null, subtitle = null;
                // Picks the most specific message: the device's title and subtitle when a service
                // was given, else the manufacturer name, else a generic text.
                if (baseService != null)
                    {
                    title =  resolvedDevice.getTitle (baseService);
                    subtitle = resolvedDevice.getSubtitle (baseService);
                    WoADService.postSessionNotification (WoADService.getInstance (), SeverityLevel.SEVERITY_LEVEL_ERROR,
                            WoADService.getInstance ().getString (R.string.tnc_device_model_not_responding, title, subtitle), session.getName (), 0);
                    }
                else
                if (manufacturer != null)
                    {
                    title = manufacturer;
                    WoADService.postSessionNotification (WoADService.getInstance (), SeverityLevel.SEVERITY_LEVEL_ERROR,
                            WoADService.getInstance ().getString (R.string.tnc_device_make_not_responding, title), session.getName (), 0);
                    }
                else
                    {
                    WoADService.postSessionNotification (WoADService.getInstance (), SeverityLevel.SEVERITY_LEVEL_ERROR,
                            WoADService.getInstance ().getString (R.string.tnc_device_not_responding), session.getName (), 0);
                    }
                }
            }
        return ok;
        }

    public boolean sendInitFrames (Context context, String myCall, Byte channel, String prefix)
        {

        // Passed to sendFrame as its frack timeout, so each reply wait lasts up to 5 × 500 = 2500
        // ms.
        final int delay = 500; // half a second

        byte[] frame;

        if (channel != null)
            {
            frame = FrameEncoder.encodeText (channel, "F",
                    params.getString ("packet_frack", context.getString (R.string.solnovex_packet_frack_default)), true, prefix);
            sendFrame (frame, channel, delay, true, prefix);

            frame = FrameEncoder.encodeText (channel, "I", myCall, true, prefix);
            sendFrame (frame, channel, delay, true, prefix);

            frame = FrameEncoder.encodeText (channel, "N",
                    params.getString ("packet_max_retries", context.getString (R.string.solnovex_packet_max_retries_default)), true, prefix);
            sendFrame (frame, channel, delay, true, prefix);

            frame = FrameEncoder.encodeText (channel, "O",
                    params.getString ("packet_max_frames", context.getString (R.string.solnovex_packet_max_frames_default)), true, prefix);
            sendFrame (frame, channel, delay, true, prefix);

            frame = FrameEncoder.encodeText (channel, "V", "2", true, prefix);
            sendFrame (frame, channel, delay, true, prefix);

            frame = FrameEncoder.encodeText (channel, "@V",
                    "0", true, prefix);
            sendFrame (frame, channel, delay, true, prefix);
            }
        // Returns false whatever replies arrived; the sendFrame results are not examined.
        return false;
        }

    /**
     * Package-private hook; returning true lets connect run the device steps as soon as the
     * transport starts.
     */
    boolean canStart ()
        {
        return true;
        }

    /**
     * The resolved device is handed to the transport's connect2 as a ConnectionProfile, together
     * with the private params and the session.
     */
    boolean startTransport (WoADService baseService, ConnectionProfile resolvedDevice, PreferenceMap params, SessionConfig session)
        {
        if (transport != null)
            return transport.connect2 (baseService, params, session, resolvedDevice);
        return false;
        }

    boolean isReady ()
        {
        return true;
        }

    /**
     * Gates both readResponse and sendFrame; returning true lets exchanges run whenever an input
     * stream is available.
     */
    boolean isEnabled ()
        {
        return true;
        }

    /**
     * Called at the end of each readResponse and sendFrame pass that passed isEnabled, even when
     * no stream was found.
     */
    void afterIo ()
        {
        // Do we do anything after each round of I/O?
        }

    /**
     * Writes the bytes through the transport and returns sendData's result, or false with no
     * transport. writeFrame and sendFrame use this result to decide whether to wait for a reply.
     */
    public boolean isValidFrame (byte[] frame)
        {   // Kiss packets and other mode-specific bits handled at a higher level...
        if (this.transport != null)
            return this.transport.sendData (frame);
        return false;
        }

    /**
     * Collects text until phrase matches or frackTimeout plus extraTimeout milliseconds pass, for
     * example 3000 + 1000 = 4000 ms. On timeout it returns the text the reader had put in buffer
     * so far, so a partial reply is still returned. Other failures give null, and a null
     * initialFrame means listen only without sending.
     */
    public String readResponse (byte[] initialFrame, Pattern phrase, int frackTimeout, int extraTimeout, String prefix,
        boolean displayPacket)
        {
        StringBuilder buffer = new StringBuilder (12);

        String response = null;
        if (isEnabled ())
            {
            InputStream stream = this.openInput ();

            PatternStreamReader reader = null;

            if (stream != null)
                {
                // Input is cleared before the reader is built, so bytes left over from an earlier
                // exchange cannot satisfy the pattern.
                this.disconnect ();
                reader = new PatternStreamReader (phrase, stream, true, buffer);
                }

            if (reader != null)
                {
                // The reader runs on its own thread so the blocking read can be bounded by
                // Future.get; finally shuts the pool down on every path.
                ExecutorService pool = Executors.newSingleThreadExecutor ();
                try
                    {
                    // The reader is submitted before the frame is written so a quick reply is not
                    // missed; if the write fails the task is cancelled and response stays null.
                    Future<String> task = pool.submit (reader);
                    if (initialFrame == null || writeFrame (initialFrame, prefix, displayPacket))
                        {
                        long timeout = frackTimeout + extraTimeout;
                        try
                            {
                            response = task.get (timeout, TimeUnit.MILLISECONDS);
                            }
                        catch (ExecutionException ee)
                            {
                            }
                        catch (InterruptedException ie)
                            {
                            }
                        catch (TimeoutException te)
                            {
                            // cancel(true) interrupts the reader thread; buffer is then read for
                            // whatever text arrived before the deadline.
                            task.cancel (true);
                            response = buffer.toString ();
                            }
                        }
                    else
                        task.cancel (true);
                    }
                catch (RejectedExecutionException ree)
                    {
                    }
                catch (NullPointerException npe)
                    {
                    }
                finally
                    {
                    pool.shutdown ();
                    }

                // Display noteworthy responses
                if (response != null && !response.isEmpty ())
                    {
                    // Each line is trimmed, and only non-empty lines are logged as incoming
                    // traffic through CoordinateUtils.toHexDisplay.
                    String[] lines = newlinePattern.split (response);
                    for (String string: lines)
                        {
                        string = string.trim ();
                        if (!string.isEmpty ())
                            {
                            // Log incoming message
                            WoADService.showNotice (SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + CoordinateUtils.toHexDisplay (string), prefix);
                            }
                        }
                    }
                }

            // Do anything else that follows...
            afterIo ();
            }
        return response;
        }

    /**
     * Sends one frame and waits for a decoded packet from PacketStreamReader while holding the
     * connection lock, so concurrent callers queue. An interrupt while waiting for the lock
     * returns null without sending. Send failure, timeout or a reader error also give null.
     */
    public ResponseDecoder sendFrame (byte[] frame, Byte channel, int frackTimeout, boolean checkForOk, String prefix)
        {

        ReentrantLock localLock = this.lock;
        ResponseDecoder response = null;

        try
            {
            localLock.lockInterruptibly ();

            try
                {
                if (isEnabled ())
                    {
                    InputStream stream = openInput ();

                    PacketStreamReader reader = null;
                    if (stream != null)
                        reader = new PacketStreamReader (stream);
                    if (reader != null)
                        {
                        ExecutorService pool = Executors.newSingleThreadExecutor ();
                        try
                            {
                            Future<ResponseDecoder> task = pool.submit (reader);
                            if (isValidFrame (frame))
                                {
                                // Multiplied in long so a large frackTimeout cannot overflow; 500
                                // gives 2500 ms.
                                long timeout = (long)frackTimeout * 5L;
                                try
                                    {
                                    response = task.get (timeout, TimeUnit.MILLISECONDS);
                                    }
                                catch (ExecutionException ee)
                                    {
                                    }
                                catch (InterruptedException ie)
                                    {
                                    }
                                catch (TimeoutException te)
                                    {
                                    task.cancel (true);
                                    }
                                }
                            else
                                task.cancel (true);
                            }
                        catch (RejectedExecutionException ree)
                            {
                            }
                        catch (NullPointerException npe)
                            {
                            }
                        finally
                            {
                            pool.shutdown ();
                            }

                        // Log the decoded packet if it belongs to this channel
                        if (checkForOk)
                            {
                            // Logs the reader's packet only when its channel byte equals the
                            // requested channel. This runs after a timeout too, using whatever
                            // packet the reader holds.
                            if (reader.getPacket () != null && channel != null)
                                {
                                if (reader.getPacket ().getChannel () == channel.byteValue ())
                                    reader.getPacket ().logPacket (prefix);
                                }
                            }
                        }

                    // Do anything else that follows...
                    afterIo ();
                    }
                }
            finally
                {
                // Reached only after the lock was acquired, since lockInterruptibly sits outside
                // this try.
                localLock.unlock ();
                }
            }
        catch (InterruptedException ie)
            {
            }

        return response;
        }

    /**
     * Every exchange reads from this stream; null once the transport has been dropped.
     */
    public InputStream openInput ()
        {
        return (transport != null ? transport.getInputStream () : null);
        }

    /**
     * TncEventListener implementation...
     */

    @Override
    public void onOpened ()
        {
        if (this.listener != null)
            this.listener.onOpened ();
        }

    @Override
    public void onClosed ()
        {
        if (this.listener != null)
            this.listener.onClosed ();
        }

    @Override
    public void onData (byte[] data)
        {
        if (this.listener != null)
            this.listener.onData (data);
        }

    @Override
    public void onException (final Exception error)
        {
        if (this.listener != null)
            this.listener.onException (error);
        }

    @Override
    public void onEnd ()
        {
        if (this.listener != null)
            this.listener.onEnd ();
        }

    @Override
    public void onError (Exception error)
        {
        // Routed through onException so both error paths reach the same listener method.
        onException (error);
        }

    }
