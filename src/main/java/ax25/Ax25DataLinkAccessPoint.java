/*
 * Sits between an upper layer and an AX.25 link. Requests from above (connect, disconnect and
 * data) are passed down. Indications, confirms and errors coming back are logged and handed to
 * whichever listener was supplied. create builds the object, then initialize wires up a
 * DataLinkStateMachine that reports back to this object, plus a ReassemblerStateMachine and an
 * Ax25Segmenter built on that state machine. Connect and disconnect requests go straight to the
 * state machine, while data requests go through the segmenter. terminate closes the state machine
 * and clears every reference, after which the null checks turn each request and callback into a
 * log line only.
 */
package ax25;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import app.modem.PhysicalLayer;
import datalink.ConfirmListener;
import datalink.ConnectionListener;
import datalink.DataLinkService;
import datalink.DataSender;
import datalink.ErrorListener;
import datalink.IndicationListener;
import datalink.NegotiateListener;
import w1.DataLinkIndications;

public class Ax25DataLinkAccessPoint implements ConnectionListener, IndicationListener, ConfirmListener, ErrorListener {
    /**
     * The four listener fields are supplied once at construction and cleared by terminate. Any of
     * them may be null, in which case the matching callback is only logged.
     */
    private ConfirmListener confirmListener;
    private IndicationListener indicationListener;

    private DataLinkStateMachine stateMachine;
    /**
     * Holds the same object as stateMachine once initialize has run, seen through its
     * DataLinkService view; it is used only for connect and disconnect requests.
     */
    private DataLinkService requestSink;
    private NegotiateListener negotiateListener;
    private ErrorListener errorListener;
    /**
     * Built on the state machine, so it can exist only after initialize; it is released and set to
     * null by terminate.
     */
    private ReassemblerStateMachine timers;
    private Ax25Segmenter sequencer;
    /**
     * Holds the same object as sequencer, seen through its DataSender view; every data request
     * goes through it.
     */
    private DataSender dataSender;
    private final String logTag;

    /**
     * Private, so create is the only way to obtain an instance, and initialize always runs before
     * the object is returned; until then every link field is null.
     */
    private Ax25DataLinkAccessPoint(ConfirmListener confirmListener, IndicationListener indicationListener,
                                   NegotiateListener negotiateListener, ErrorListener errorListener, String logTag){

        stateMachine = null;
        requestSink = null;
        timers = null;
        sequencer = null;
        dataSender = null;

        this.confirmListener = confirmListener;
        this.indicationListener = indicationListener;
        this.negotiateListener = negotiateListener;
        this.errorListener = errorListener;
        this.logTag = logTag;
    }

    /**
     * The config and the four addresses are passed through unchanged to
     * DataLinkStateMachine.create; logTag is kept for this object's logging and is also handed to
     * the state machine and the segmenter.
     */
    public static Ax25DataLinkAccessPoint create(Ax25Config config, ConfirmListener confirmListener, IndicationListener indicationListener,
               NegotiateListener negotiateListener, ErrorListener errorListener,
               PhysicalLayer physicalLayer,
                                                 Ax25Address myAddress, Ax25Address remoteStation, Ax25Address repeaterAddress, Ax25Address bbsAddress, String logTag){
        Ax25DataLinkAccessPoint newAccessPoint = new Ax25DataLinkAccessPoint(confirmListener, indicationListener, negotiateListener, errorListener, logTag);
        newAccessPoint.initialize(config, physicalLayer, myAddress, remoteStation, repeaterAddress, bbsAddress, logTag);
        return newAccessPoint;
    }

    private void initialize(Ax25Config config, PhysicalLayer physicalLayer,
                            Ax25Address myAddress, Ax25Address remoteStation, Ax25Address repeaterAddress, Ax25Address bbsAddress, String logTag){
        // Passes this instance as the state machine's callback target, so indications raised by
        // the link arrive at the override methods below.
        stateMachine = DataLinkStateMachine.create(config, this, physicalLayer,
                myAddress, remoteStation, repeaterAddress, bbsAddress, logTag );

        requestSink = stateMachine;

        // The reassembler and the segmenter are both built around the same state machine, so they
        // must be created after it.
        timers = new ReassemblerStateMachine(stateMachine);

        sequencer = new Ax25Segmenter(stateMachine, logTag);
        dataSender = sequencer;
    }

    @Override
    public void dataForwardedIndication( int octetCount){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlDataForwardedIndication "+octetCount, logTag);
        // Passes the octet count up unchanged; with no indication listener the count is only
        // logged.
        if( null != indicationListener )
            indicationListener.dataForwardedIndication(octetCount);
    }

    @Override
    public void disconnectConfirm(){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlDisconnectConfirm", logTag);
        if( null != confirmListener )
            confirmListener.disconnectConfirm();
    }

    @Override
    public void unitDataIndication(Ax25Frame frame ){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlUnitDataIndication", logTag);
        // Frames with an empty information field are logged but never passed up, so the listener
        // only sees unit data carrying at least one octet.
        if( null != indicationListener && frame.getInfoLength() > 0 )
            indicationListener.unitDataIndication(frame);
    }

    @Override
    public void dataRequest( byte[] dataBytes ){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlDataRequest", logTag);
        // Data goes to the segmenter, not directly to the state machine; after terminate
        // dataSender is null and the bytes are dropped without any error.
        if( null != dataSender )
            dataSender.dlDataRequest( dataBytes );
    }

    @Override
    public void disconnectRequest(){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlDisconnectRequest", logTag);
        if( null != requestSink ) {
            // Connect and disconnect requests bypass the segmenter and act on the state machine
            // immediately.
            requestSink.onDisconnectRequest();
        }
    }

    @Override
    public void dataIndication( Ax25Frame frame ){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlDataIndication", logTag);
        if( null != indicationListener )
            indicationListener.dataIndication( frame );
    }

    @Override
    public void connectRequest() {
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlConnectRequest", logTag);
        if( null != requestSink )
            requestSink.onConnectRequest();
    }

    @Override
    public void disconnectIndication(){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlDisconnectIndication", logTag);
        if( null != indicationListener )
            indicationListener.disconnectIndication();
    }

    @Override
    public void connectCreateIndication(Ax25Frame sabFrame){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlConnectCreateIndication", logTag);
        if( null != indicationListener )
            indicationListener.connectCreateIndication(sabFrame);
    }

    /**
     * Returns null once terminate has run, so callers holding the access point past termination
     * must check for it.
     */
    public DataLinkStateMachine getStateMachine(){ return stateMachine; }

    /**
     * Package-private accessor, used within ax25; it also returns null after terminate.
     */
    ReassemblerStateMachine getTimers(){
        return timers;
    }
    /**
     * Same object as getTimers(), exposed only through its DataLinkIndications view.
     */
    DataLinkIndications getTimerView(){ return timers; }

    @Override
    public void mdlErrorIndication(ParamNegotiator.ErrorCode errorCode) {
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.mdlErrorIndication "+errorCode.name(), logTag);

        // The error code is logged by name before forwarding, so a null code fails here, whether
        // or not a listener is set.
        if( null != errorListener )
            errorListener.mdlErrorIndication(errorCode);
    }

    public String getLogTag(){ return logTag; }

    /**
     * Routed to negotiateListener, the only listener not shared with another callback; it is
     * dropped after terminate.
     */
    public void negotiateConfirm(){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.mdlNegotiateConfirm", logTag);
        if( null != negotiateListener )
            negotiateListener.negotiateConfirm();
    }

    @Override
    public void connectIndication(){
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlConnectIndication", logTag);
        if( null != indicationListener )
            indicationListener.connectIndication();
    }

    /**
     * Closes the state machine first, then clears the listeners, then releases the reassembler and
     * the segmenter. A second call only logs, because each release is guarded and the other steps
     * just assign null.
     */
    public void terminate(){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.terminate", logTag);
        if( null != stateMachine ) {
            stateMachine.close();
            stateMachine = null;
        }
        requestSink = null;
        confirmListener = null;
        indicationListener = null;
        negotiateListener = null;
        errorListener = null;
        if( null != timers ){
            timers.release();
            timers = null;
        }
        if( null != sequencer ){
            sequencer.release();
            sequencer = null;
        }
        // dataSender points to the segmenter already released above, so only the reference is
        // cleared here.
        if( null != dataSender ){
            dataSender = null;
        }
    }

    @Override
    public void connectConfirm(  String bbsCallSign ){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlConnectConfirm", logTag);
        // The BBS call sign from the link is forwarded as given, with no checking here.
        if( null != confirmListener )
            confirmListener.connectConfirm(bbsCallSign);
    }

    @Override
    public void terminateIndication() {
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlTerminateIndication", logTag);
        if( null != indicationListener )
            indicationListener.terminateIndication();
    }

    @Override
    public void errorIndication( DataLinkError errorCode ){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlErrorIndication "+errorCode.name(), logTag);
        if( null != indicationListener ) {
            indicationListener.errorIndication(errorCode);
        }
    }

    @Override
    public boolean connectQueryIndication(Ax25Address2 remoteAddress){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlConnectQueryIndication", logTag);
        // With no indication listener, the query is answered false, including every query that
        // arrives after terminate.
        boolean allowConnection = false;
        if( null != indicationListener ) {
            allowConnection = indicationListener.connectQueryIndication(remoteAddress);
        }

        return allowConnection;
    }

    @Override
    public void failureIndication( Exception exception ){
        WoADService.logSilently( SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25DataLinkServiceAccessPoint.dlFailureIndication", logTag);
        // The exception is passed on unchanged and not rethrown, so a failure with no listener
        // ends in the log line alone.
        if( null != indicationListener )
            indicationListener.failureIndication(exception);
    }
}
