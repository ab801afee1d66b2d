/*
 * Runs a stateless KISS physical layer: data and expedited requests go straight to the hardware
 * context's queueFrames, received bytes go straight to the source, and a seize is confirmed by
 * posting a call to the Android main looper, so the confirm arrives after phSeizeRequest has
 * returned. Release, signal acquisition and loss, and the four timer callbacks only log or do
 * nothing, and the layer keeps no queue or thread of its own.
 */
package ax25;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.util.ArrayList;
import java.util.List;

public class KissPhysicalLayer extends TimedLinkBase {

    private KissPhysicalLayer(@NonNull final LinkMultiplexer sink) {
        super(sink);
    }

    @NonNull
    public static KissPhysicalLayer create(@NonNull final LinkMultiplexer sink) {
        return new KissPhysicalLayer(sink);
    }

    /**
     * Takes the layer to confirm as a parameter; phSeizeRequest passes this.
     */
    private void dispatchSelf(@NonNull final TimedLinkBase physicalLayer) {
        getSink().phSeizeConfirm(physicalLayer);
    }

    /**
     * Every timer callback is empty, so a timeout has no effect on this layer.
     */
    @Override
    protected void onExpeditedDataTimeout() {

    }

    @Override
    protected void onSeizeTimeout() {

    }

    @Override
    protected void onReleaseTimeout() {

    }

    @Override
    protected void onDataTimeout() {

    }

    /**
     * Signal acquisition and loss change nothing, so onData forwards bytes whenever they arrive.
     */
    @Override
    public void onConnected() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineKISS.hwAcquisitionOfSignalIndication", null);
        // do nothing
    }

    @Override
    public void phSeizeRequest() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineKISS.phSeizeRequest", null);
        // dispatch seize confirm on the main thread
        new Handler(Looper.getMainLooper()).post(() -> dispatchSelf(this));
    }

    @Override
    public void phReleaseRequest() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineKISS.phReleaseRequest", null);
        // do nothing
    }

    @Override
    public void onFinished() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineKISS.hwTerminateIndication", null);
        // inform data link layer
        getSource().notifyLinksReady();
    }

    @Override
    public void phExpeditedDataRequest(@NonNull final Ax25Frame frame) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineKISS.phExpeditedDataRequest", null);
        // Without a context the frame is dropped; with one it is wrapped in a one-element list so
        // it goes through the same queueFrames call as ordinary data.
        if (getContext() != null) {
            List<Ax25Frame> list = new ArrayList<>(1);
            list.add(frame);
            getContext().queueFrames(list);
        }
    }

    @Override
    public void phDataRequest(@NonNull final List list) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineKISS.phDataRequest", null);
        // immediately pass data to hardware
        if (getContext() != null) getContext().queueFrames(list);
    }

    @Override
    public void onData(@NonNull final byte[] bytes) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineKISS.hwDataIndication", null);
        // inform data link layer
        getSource().phDataIndication(bytes);
    }

    /**
     * The failure is forwarded to the source with its exception; there is no state to reset.
     */
    @Override
    public void onError(final Exception ex) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineKISS.hwFailureIndication", null);
        // inform data link layer
        getSource().notifyLinksError(ex);
    }

    @Override
    public void onDisconnected() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineKISS.hwLossOfSignalIndication", null);
        // do nothing
    }
}
