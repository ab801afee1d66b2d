package ax25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;


import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.modem.PhysicalLayer;
import app.modem.PhysicalLayer.PhysicalLayerType;
import datalink.ConfirmListener;
import datalink.ErrorListener;
import datalink.IndicationListener;
import datalink.NegotiateListener;

/**
 * Two of the app's AX.25 stacks, each on a KISS physical layer, joined back to back by a test wire
 * that hands each sent frame, with its FCS, to the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLinkTest {

    /** Test-only connector: what one side sends, the other receives. */
    static class Wire extends PhysicalLayer {
        private final ExecutorService delivery = Executors.newSingleThreadExecutor();
        /** The stations that hear what this one sends. */
        final List<Wire> peers = new CopyOnWriteArrayList<>();
        /** Number of information frames still to lose on the way. */
        volatile int dropInformation;
        /** The kinds of the frames sent, in order. */
        final List<ControlType> sent = new CopyOnWriteArrayList<>();
        /** Kinds of frame that are lost on the way. */
        final java.util.Set<ControlType> lose = java.util.concurrent.ConcurrentHashMap.newKeySet();

        /** How the link multiplexer takes the channel: KISS unless a test sets a radio's access. */
        PhysicalLayerType type = PhysicalLayerType.PHYSICAL_LAYER_KISS;

        Wire(Ax25Config config) {
            super(config, null, new PreferenceMap());
        }

        @Override
        protected void sendFrames(List<Ax25Frame> frames) {
            for (Ax25Frame frame : frames) {
                sent.add(frame.getFrameType());
                if (frame.getFrameType() == ControlType.I_Information && dropInformation > 0) {
                    dropInformation--;
                    continue;
                }
                if (lose.contains(frame.getFrameType()))
                    continue;
                byte[] wire = frame.getWireBytes();
                byte[] withFcs = java.util.Arrays.copyOf(wire, wire.length + 2);
                Ax25Frame.setCrc(withFcs, Ax25Frame.crc16Range(wire, 0, wire.length));
                for (Wire peer : peers) {
                    // a radio hears the carrier around the frame
                    delivery.execute(() -> {
                        if (type != PhysicalLayerType.PHYSICAL_LAYER_KISS) peer.onConnected();
                        peer.onData(withFcs);
                        if (type != PhysicalLayerType.PHYSICAL_LAYER_KISS) peer.onDisconnected();
                    });
                }
            }
        }

        @Override public PhysicalLayer create(String key, PreferenceMap prefs, Ax25Config c, WoADService s) { return null; }
        @Override public void release(WoADService service) { delivery.shutdown(); }
        @Override public String getKey() { return "WIRE"; }
        @Override public String getProtocol() { return "KISS"; }
        @Override public PhysicalLayerType getLayerType() { return type; }
        @Override public String getDescription(SharedPreferences p, Context c) { return null; }
        @Override public String getLabel(Context c) { return null; }
        @Override public SettingsPreferenceFragment getPreferenceScreen() { return null; }
        @Override public void saveSettings(SharedPreferences.Editor e, SharedPreferences p, PreferenceMap m, Context c) { }
        @Override public void setDefaults(SharedPreferences p, PreferenceMap m, Context c) { }
    }

    /** Records what the access point tells its session. */
    public static class Events implements IndicationListener, ConfirmListener, NegotiateListener, ErrorListener {
        public final List<String> seen = new CopyOnWriteArrayList<>();
        /** Closed on a disconnect indication, as a session closes its link. */
        Ax25DataLinkAccessPoint closing;

        @Override public void connectIndication() { seen.add("connected"); }
        @Override public void connectCreateIndication(Ax25Frame frame) { seen.add("create"); }
        @Override public boolean connectQueryIndication(Ax25Address2 remote) { return true; }
        @Override public void disconnectIndication() {
            seen.add("disconnected");
            if (closing != null) closing.terminate();
        }
        @Override public void dataIndication(Ax25Frame frame) { seen.add("data " + new String(frame.getInfo(), StandardCharsets.US_ASCII)); }
        @Override public void unitDataIndication(Ax25Frame frame) { seen.add("ui"); }
        @Override public void dataForwardedIndication(int octetCount) { }
        @Override public void errorIndication(DataLinkError error) { seen.add("error " + error.name()); }
        @Override public void failureIndication(Exception exception) { seen.add("failure"); }
        @Override public void terminateIndication() { }
        @Override public void connectConfirm(String remoteCallsign) { seen.add("connect confirm " + remoteCallsign); }
        @Override public void disconnectConfirm() { seen.add("disconnect confirm"); }
        @Override public void negotiateConfirm() { }
        @Override public void mdlErrorIndication(ParamNegotiator.ErrorCode errorCode) { }
    }

    /**
     * A session test before this one leaves WoADService's statics (the log repository of its
     * application, the destroyed service) behind; the log calls of the AX.25 stack would reach
     * them. Then the two stacks are made.
     */
    @org.junit.Before
    public void setUp() {
        org.robolectric.util.ReflectionHelpers.setStaticField(WoADService.class, "logger", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(WoADService.class, "instance", null);
        linkTwoStacks(PhysicalLayerType.PHYSICAL_LAYER_KISS);
    }

    private Ax25Config config;
    private Wire wireA;
    private Wire wireB;
    private final Events a = new Events();
    private final Events b = new Events();
    private Ax25DataLinkAccessPoint sideA;
    private Ax25DataLinkAccessPoint sideB;

    /** N0AAA-1 (side A) and N0BBB-2 (side B), each on its own wire to the other, not yet connected. */
    private void linkTwoStacks(PhysicalLayerType type) {
        config = config(new PreferenceMap());
        wireA = new Wire(config);
        wireB = new Wire(config);
        wireA.type = type;
        wireB.type = type;
        wireA.peers.add(wireB);
        wireB.peers.add(wireA);
        sideA = Ax25DataLinkAccessPoint.create(config, a, a, a, a, wireA,
                new Ax25Address("N0AAA", (byte) 1), new Ax25Address("N0BBB", (byte) 2), null, null, "A");
        sideB = Ax25DataLinkAccessPoint.create(config, b, b, b, b, wireB,
                new Ax25Address("N0BBB", (byte) 2), new Ax25Address("N0AAA", (byte) 1), null, null, "B");
    }

    @org.junit.After
    public void terminate() {
        sideA.terminate();
        sideB.terminate();
    }

    /**
     * Runs the main looper (the AX.25 timers) until done, moving its clock on by 10 ms each pass of
     * at least 10 ms, so that the timers run no faster than the threads that carry the frames.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The link is connected: the connect confirm (indication) comes just before that change, and
     * data asked for in between is dropped, as in awaiting connection (disconnected).
     */
    private static boolean connected(Ax25DataLinkAccessPoint side) {
        return state(side) == DataLinkState.DL_CONNECTED;
    }

    private static Object state(Ax25DataLinkAccessPoint side) {
        return field(side, "state");
    }

    private static Object field(Ax25DataLinkAccessPoint side, String name) {
        try {
            java.lang.reflect.Field field = DataLinkStateMachine.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(side.getStateMachine());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Connected, then B's RR frames are lost: A's frame is heard but never acknowledged, and T1
     * running out puts A into timer recovery.
     */
    private void intoTimerRecovery() throws InterruptedException {
        sideA.connectRequest();
        await(() -> connected(sideA) && connected(sideB));
        wireB.lose.add(ControlType.S_ReceiveReady);
        sideA.dataRequest("one".getBytes(StandardCharsets.US_ASCII));
        await(() -> state(sideA) == DataLinkState.DL_TIMER_RECOVERY);
    }

    /** In timer recovery the peer's RNR with the final bit answers A's poll and acknowledges its frame. */
    @Test
    public void anRnrFinalEndsTimerRecovery() throws InterruptedException {
        intoTimerRecovery();
        Ax25LinkRegistry.obtain(config, wireB).lmDataRequest(sideB.getStateMachine(),
                Ax25Frame.createSupervisory(true, ControlType.S_ReceiveNotReady, Ax25Frame.FrameKind.Response, 1, "B"));
        await(() -> connected(sideA));
    }

    /** A connect request in timer recovery sets the link up again, and B's UA completes it. */
    @Test
    public void aConnectRequestInTimerRecoveryConnectsAgain() throws InterruptedException {
        intoTimerRecovery();
        sideA.connectRequest();
        await(() -> connected(sideA) && a.seen.lastIndexOf("connect confirm N0BBB") > 0);
    }

    /**
     * A REJ whose N(R) acknowledges every frame sent asks for none again, and the round trip it
     * measures is the time A's frame waited, so the estimate does not shrink.
     */
    @Test
    public void aRejectAcknowledgingEverythingResendsNothing() throws InterruptedException {
        sideA.connectRequest();
        await(() -> connected(sideA) && connected(sideB));
        wireB.lose.add(ControlType.S_ReceiveReady);
        sideA.dataRequest("one".getBytes(StandardCharsets.US_ASCII));
        await(() -> b.seen.contains("data one"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Thread.sleep(100);
        long roundTrip = (long) field(sideA, "smoothedRoundTrip");
        wireB.lose.clear();
        Ax25LinkRegistry.obtain(config, wireB).lmDataRequest(sideB.getStateMachine(),
                Ax25Frame.createSupervisory(false, ControlType.S_Reject, Ax25Frame.FrameKind.Response, 1, "B"));
        await(() -> (long) field(sideA, "smoothedRoundTrip") != roundTrip);
        assertTrue((long) field(sideA, "smoothedRoundTrip") > roundTrip * 7 / 8);

        sideA.dataRequest("two".getBytes(StandardCharsets.US_ASCII));
        await(() -> b.seen.contains("data two"));
        assertEquals("[connected, data one, data two]", b.seen.toString());
        assertEquals(2, java.util.Collections.frequency(wireA.sent, ControlType.I_Information));
    }

    /** A peer's SABM resets a live link to modulo 8, its SABME to modulo 128. */
    @Test
    public void aResetTakesTheModulusOfItsCommand() throws InterruptedException {
        sideA.connectRequest();
        await(() -> connected(sideA) && connected(sideB));
        LinkMultiplexer wire = Ax25LinkRegistry.obtain(config, wireA);
        wire.lmDataRequest(sideA.getStateMachine(), Ax25Frame.createCommand(true, ControlType.U_SetAsyncBalancedModeExtended, "A"));
        await(() -> sideB.getStateMachine().isExtended());
        wire.lmDataRequest(sideA.getStateMachine(), Ax25Frame.createCommand(true, ControlType.U_SetAsyncBalancedMode, "A"));
        await(() -> !sideB.getStateMachine().isExtended());
    }

    private static Ax25Config config(PreferenceMap settings) {
        return new Ax25Config(settings, RuntimeEnvironment.getApplication());
    }

    /**
     * A lost I frame with another after it is asked for again by REJ; a lost last frame, with
     * nothing after it, by T1 running out and the answer to the RR poll.
     */
    @Test
    public void aLostInformationFrameIsSentAgain() throws InterruptedException {
        sideA.connectRequest();
        await(() -> connected(sideA) && connected(sideB));
        wireA.dropInformation = 1;
        sideA.dataRequest("one".getBytes(StandardCharsets.US_ASCII));
        sideA.dataRequest("two".getBytes(StandardCharsets.US_ASCII));
        await(() -> b.seen.contains("data two"));
        assertEquals("[connected, data one, data two]", b.seen.toString());
        assertTrue(wireB.sent.contains(ControlType.S_Reject));

        wireA.dropInformation = 1;
        sideA.dataRequest("three".getBytes(StandardCharsets.US_ASCII));
        await(() -> b.seen.contains("data three"));
        assertEquals("[connected, data one, data two, data three]", b.seen.toString());
    }

    @Test
    public void connectCarriesInformationFramesBothWaysAndDisconnects() throws InterruptedException {
        sideA.connectRequest();
        await(() -> connected(sideA) && connected(sideB));

        sideA.dataRequest("one".getBytes(StandardCharsets.US_ASCII));
        sideA.dataRequest("two".getBytes(StandardCharsets.US_ASCII));
        sideB.dataRequest("back".getBytes(StandardCharsets.US_ASCII));
        await(() -> b.seen.contains("data two") && a.seen.contains("data back"));
        assertEquals(b.seen.indexOf("data one") + 1, b.seen.indexOf("data two"));

        // B closes at once, as its session does; its UA still reaches A
        b.closing = sideB;
        sideA.disconnectRequest();
        await(() -> a.seen.contains("disconnect confirm") && b.seen.contains("disconnected"));
        assertEquals("[connect confirm N0BBB, data back, disconnect confirm]", a.seen.toString());
        assertEquals("[connected, data one, data two, disconnected]", b.seen.toString());
    }

    /**
     * With N0DDD as repeater in their path, A and B reach each other only through a third stack
     * under that call that digipeats (packet_digipeat): each of them is wired to N0DDD alone.
     */
    @Test
    public void aDigipeaterCarriesALinkAddressedThroughIt() throws InterruptedException {
        terminate();
        Ax25Config config = config(new PreferenceMap());
        PreferenceMap digipeating = new PreferenceMap();
        digipeating.put("packet_digipeat", "true");
        Ax25Config digipeaterConfig = config(digipeating);
        wireA = new Wire(config);
        wireB = new Wire(config);
        Wire wireD = new Wire(digipeaterConfig);
        wireA.peers.add(wireD);
        wireB.peers.add(wireD);
        wireD.peers.addAll(List.of(wireA, wireB));
        Ax25Address repeater = new Ax25Address("N0DDD", (byte) 0);
        sideA = Ax25DataLinkAccessPoint.create(config, a, a, a, a, wireA,
                new Ax25Address("N0AAA", (byte) 1), new Ax25Address("N0BBB", (byte) 2), repeater, null, "A");
        sideB = Ax25DataLinkAccessPoint.create(config, b, b, b, b, wireB,
                new Ax25Address("N0BBB", (byte) 2), new Ax25Address("N0AAA", (byte) 1), repeater, null, "B");
        Events d = new Events();
        Ax25DataLinkAccessPoint digipeater = Ax25DataLinkAccessPoint.create(digipeaterConfig, d, d, d, d, wireD,
                repeater, null, null, null, "D");
        try {
            sideA.connectRequest();
            await(() -> connected(sideA) && connected(sideB));
            sideA.dataRequest("via".getBytes(StandardCharsets.US_ASCII));
            await(() -> b.seen.contains("data via"));
            assertTrue(wireD.sent.contains(ControlType.I_Information));
            assertTrue(d.seen.isEmpty());
        } finally {
            digipeater.terminate();
        }
    }

    /**
     * On a radio channel of its own (a soundcard modem) the multiplexer takes the channel through
     * the simplex (p-persistence, slot time) or the full duplex access.
     */
    @Test
    public void simplexAndDuplexChannelAccessCarryTheLink() throws InterruptedException {
        for (PhysicalLayerType type : List.of(PhysicalLayerType.PHYSICAL_LAYER_SIMPLEX, PhysicalLayerType.PHYSICAL_LAYER_DUPLEX)) {
            terminate();
            a.seen.clear();
            b.seen.clear();
            linkTwoStacks(type);
            sideA.connectRequest();
            await(() -> connected(sideA) && connected(sideB));
            sideA.dataRequest("one".getBytes(StandardCharsets.US_ASCII));
            sideB.dataRequest("back".getBytes(StandardCharsets.US_ASCII));
            await(() -> b.seen.contains("data one") && a.seen.contains("data back"));
        }
    }

    /** A data item the peer sends in segments (AX.25 2.2) arrives whole, without the room its buffer had left. */
    @Test
    public void segmentsFromThePeerArriveAsOneItem() throws InterruptedException {
        sideA.connectRequest();
        await(() -> connected(sideA) && connected(sideB));
        sideB.getStateMachine().onDataRequest(Ax25Frame.createSegmentInfo("first ".getBytes(StandardCharsets.US_ASCII), 1, true, "B"));
        sideB.getStateMachine().onDataRequest(Ax25Frame.createSegmentInfo("end".getBytes(StandardCharsets.US_ASCII), 0, false, "B"));
        await(() -> a.seen.size() > 1);
        assertEquals("[connect confirm N0BBB, data first end]", a.seen.toString());
    }

    /** A peer's XID command (AX.25 2.2) sets the frame size, window and retry count and is answered. */
    @Test
    public void anXidCommandIsAppliedAndAnswered() throws InterruptedException {
        NegotiationParams asked = new NegotiationParams();
        // I field length 2040 bits, 5 retries
        asked.put((byte) 5, new byte[] {0x07, (byte) 0xF8});
        asked.put((byte) 10, new byte[] {5});
        // window size 3
        asked.put((byte) 8, new byte[] {3});
        Ax25Frame xid = Ax25Frame.createXid(true, asked.encode(), "A");
        Ax25LinkRegistry.obtain(config, wireA).lmDataRequest(sideA.getStateMachine(), xid);
        await(() -> wireB.sent.contains(ControlType.U_ExchangeIdentification));
        assertEquals(255, config.getMaxPacketLength());
        assertEquals(5, config.getMaxRetries());
        assertEquals(3, config.getMaxFrames());
    }
}
