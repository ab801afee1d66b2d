/*
 * Represents one AX.25 frame both for received bytes and for frames being built to send.
 * parseFrame checks the trailing CRC and decodes the address fields, storing where they end in
 * parseOffset; parseBody must be called afterwards to decode control, PID and info from that
 * offset. Outgoing frames come from the static create methods, which set control type, PID, info
 * and origin. copyAddressesFrom then fills the addresses, and buildWire serialises everything into
 * a reused buffer read by getWireBytes. The frame can also render itself as text for notices, and
 * can forward UI frames to an APRS-IS server on a separate thread.
 */
package ax25;

import android.content.Context;

import checksum.ChecksumUtil;

import app.aprs.AprsPacketParser;

import aprs.AprsPacketSender;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import com.prisavia.woad.R;

public class Ax25Frame {
    /**
     * Used only by sendIfEligible: any digipeater whose callsign exactly equals one of these
     * blocks forwarding to the iGate server.
     */
    private static final String[] ignoredPaths = {"RFONLY","NOGATE","TCPIP","TCPXX"};
    /**
     * Used only by sendIfEligible: a source callsign starting with any of these prefixes blocks
     * forwarding.
     */
    private static final String[] gatewayPaths = {"WIDE","RELAY","TRACE","TCPIP","TCPXX","NOCALL","N0CALL"};

    /**
     * Derived on parse from the two address flag bits (see parseAddresses) and written back into
     * them by writeAddresses.
     */
    protected enum FrameKind
    {
        Command,
        Response,
        PreviousVersion
    }
    
    private final Ax25Address2 destination = new Ax25Address2();
    private final Ax25Address2 source = new Ax25Address2();
    private final ArrayList<Ax25Address2> digipeaters = new ArrayList<>(2);
    private final FrameControl control = new FrameControl();
    private ByteArrayOutputStream buffer = null;
    private FrameKind kind = FrameKind.Command;
    private byte[] info = null;
    private String origin = null;
    private int parseOffset = 0;
    private byte pid = 0;
    
    Ax25Frame()
    {
    }
    
    // Text form of the packet: SOURCE>DEST,DIGI1,DIGI2:info
    private byte[] encode() {
       // Each display name is written through writeBytes, which keeps only the low byte of each
       // char. The stream is memory-backed, so the bytes are returned even though the catch is
       // empty.
       ByteArrayOutputStream bos = new ByteArrayOutputStream();
       try (DataOutputStream dos = new DataOutputStream(bos)) {
           dos.writeBytes(source.getDisplayName());
           dos.writeByte('>');
           dos.writeBytes(destination.getDisplayName());
           for (Ax25Address2 digi : digipeaters) {
               dos.writeByte(',');
               dos.writeBytes(digi.getDisplayName());
           }
           dos.writeByte(':');
           dos.write(info);
           dos.flush();
       } catch (IOException ex) {
       }
       return bos.toByteArray();
    }

    static Ax25Frame parseFrame(byte[] rawFrame)
    {
        Ax25Frame frame = new Ax25Frame();
        // The CRC covers the whole array, with the last two bytes as the checksum. parseOffset
        // records the first byte after the address fields so that parseBody can resume there.
        if (!hasValidCrc(rawFrame) || (frame.parseOffset = frame.parseAddresses(rawFrame)) < 0) {
            return null;
        }
        return frame;
    }

    public static boolean isValidCallSign(byte[] rawAddress, int offset)
    {
        int invalidCount = 0;
        // Reads exactly six bytes from offset, so the caller must ensure offset + 6 does not
        // exceed the array length. One character outside space, A to Z and 0 to 9 is tolerated; a
        // second one rejects the callsign.
        for (int i = offset; i < offset + 6; ++i) {
            byte value = (byte)((rawAddress[i] >> 1) & 0x7F);
            if (value == ' ' || value >= 'A' && value <= 'Z' || value >= '0' && value <= '9') {
                continue;
            }
            ++invalidCount;
            if (invalidCount > 1)
                return false;
        }
        return true;
    }

    public static boolean isValidCallSignText(String callSign)
    {
        return CoordinateUtils.isValidCallsign(callSign, false) && callSign.length() <= 6;
    }
    
    private void appendBinary(StringBuilder output) {
       CoordinateUtils.appendBinaryInfo(output, info);
    }
    
    private void appendDescription(StringBuilder output, Context appContext)
    {
        destination.appendTo(output, true, false);
        output.append(" < ");
        source.appendTo(output, true, true);
        appendVia(output, true, appContext);
        output.append(" ");
        if (kind != null) {
            output.append("C|R=" + kind.name() + " ");
        }
        control.describe(output, kind);
        if (control.hasUserData()) {
            output.append(String.format(" PID=%02X", pid));
        }
        appendBinary(output);
    }
    
    /**
     * Returns -1 and adds nothing when fewer than seven bytes remain for the address.
     */
    private int parseDigipeater(byte[] headerBytes, int offset)
    {
        Ax25Address2 digipeater = new Ax25Address2();
        if ((offset = digipeater.parse(headerBytes, offset)) != -1) {
            digipeaters.add(digipeater);
        }
        return offset;
    }
    
    private int parseAddresses(byte[] headerBytes)
    {
        int offset = 0;
        // A source with its last bit set ends the address list, so no digipeaters are read.
        if ((offset = destination.parse(headerBytes, offset)) != -1 && (offset = source.parse(headerBytes, offset)) != -1 && !source.isLast()) {
            digipeaters.clear();
            // The loop body is empty because the update clause does the parsing. It stops when
            // parsing fails, when the latest digipeater has its last bit, or once more than eight
            // digipeaters are held. The offset check comes first, so get is never reached after a
            // failed parse.
            for (offset = parseDigipeater(headerBytes, offset); offset != -1 && !digipeaters.get(digipeaters.size() - 1).isLast() && digipeaters.size() <= 8; offset = parseDigipeater(headerBytes, offset)) {
            }
        }
        if (offset != -1) {
            // Destination bit set and source clear means Command, the reverse means Response, and
            // equal bits fall back to PreviousVersion.
            kind = FrameKind.PreviousVersion;
            if (destination.isRepeated() != source.isRepeated()) {
                if (destination.isRepeated()) {
                    kind = FrameKind.Command;
                } else {
                    kind = FrameKind.Response;
                }
            }
        }
        return offset;
    }
    
    private int parseControl(byte[] rawFrame, int offset)
    {
        return control.decode(rawFrame, offset);
    }

    private boolean addDigipeater(Ax25Address additionalStop)
    {
        boolean result = false;
        if (additionalStop != null && additionalStop.getCallsign() != null && !additionalStop.getCallsign().isEmpty()) {
            Ax25Address2 digipeater = new Ax25Address2();
            // set trims the callsign and rejects callsigns over six characters or an SSID outside
            // 0 to 15, so an invalid stop is not added.
            if (digipeater.set(additionalStop.getCallsign(), additionalStop.getSsid()) && digipeaters.add(digipeater)) {
                result = true;
            }
        }
        return result;
    }

    private int parseInfo(byte[] rawFrame, int offset)
    {
        if (control.isCommandFrame()) {
            // Info runs up to the two CRC bytes at the end. Example: a 20-byte frame with offset
            // 16 copies bytes 16 and 17, and the returned offset becomes 18.
            if (offset < 0 || offset > rawFrame.length - 2) {
                return -1;
            }
            info = Arrays.copyOfRange(rawFrame, offset, rawFrame.length - 2);
            offset = rawFrame.length - 2;
        }
        return offset;
    }
    
    private void writeByte(byte value) {
        buffer.write(value);
    }
    
    private int parsePid(byte[] rawFrame, int offset) {
        if (control.hasUserData()) {
            // A PID is expected only when the control type carries user data; otherwise the offset
            // passes through unchanged.
            if (offset >= rawFrame.length) {
                return -1;
            }
            pid = rawFrame[offset++];
        }
        return offset;
    }
      
    private void writeBytes(byte[] bytes) {
        buffer.write(bytes, 0, bytes.length);
    }
    
    private static int crc16(byte[] commandFrame)
    {
        return crc16Upto(commandFrame, commandFrame.length);
    }
    
    private static int crc16Upto(byte[] commandFrame, int stop)
    {
        return crc16Range(commandFrame, 0, stop);
    }
    
    /**
     * Starts at 0xFFFF and inverts the result, returning 16 bits. stop is clamped to the array
     * length, and a start beyond stop restarts from 0 rather than returning the empty-range value.
     */
    public static int crc16Range(byte[] commandFrame, int start, int stop)
    {
        int crc = 0xFFFF;
        if (stop > commandFrame.length) {
            stop = commandFrame.length;
        }
        int startValue = start;
        if (startValue > stop) {
            startValue = 0;
        }
        for (int i = startValue; i < stop; ++i) {
            crc = ChecksumUtil.update(crc, commandFrame[i]);
        }
        crc ^= 0xFFFF;
        return crc & 0xFFFF;
    }
    
    private void writeAddresses()
    {
        // Kind is encoded in the high bit of the destination and source SSID bytes, mirroring
        // parseAddresses. Any kind other than Command, including PreviousVersion, is written as a
        // Response.
        if (kind == FrameKind.Command) {
            destination.setRepeated(true);
            source.setRepeated(false);
        } else {
            destination.setRepeated(false);
            source.setRepeated(true);
        }
        // The last-address bit goes on the final address written: the source when there are no
        // digipeaters, otherwise the last digipeater.
        if (digipeaters.isEmpty()) {
            source.markLast();
        } else {
            digipeaters.get(digipeaters.size() - 1).markLast();
        }
        // If the destination or source callsign is too long, the method returns before writing any
        // digipeaters.
        if (!destination.write(buffer) || !source.write(buffer)) {
            return;
        }
        for (Ax25Address2 digi : digipeaters) {
            digi.write(buffer);
        }
    }
    
    private static boolean hasValidCrc(byte[] rawFrame)
    {
        return checkCrc(rawFrame, rawFrame.length);
    }
    
    private boolean writeControl()
    {
        return control.encode(buffer);
    }
    
    public static boolean checkCrc(byte[] frameBuffer, int frameLength) {
        // The checksum sits in the last two bytes, low byte first, and covers everything before
        // it. Only frameLength bytes count, not the whole array, so a partly filled buffer can be
        // checked.
        int payloadLength = frameLength - 2;
        boolean crcValid = false;
        if (frameLength > 1) {
            int crc = crc16Upto(frameBuffer, payloadLength);
            if ((frameBuffer[payloadLength] & 0xFF) == (crc & 0xFF) && (frameBuffer[payloadLength + 1] & 0xFF) == (crc >> 8 & 0xFF)) {
                crcValid = true;
            }
        }
        return crcValid;
    }
    
    private void resetState() {
    }
    
    // Flips each bit in turn until the CRC matches; a matching flip is left in the buffer.
    public static boolean repairSingleBitError(byte[] frameBuffer, int frameLength)
    {
        // crc is advanced past each byte only after all its bit flips have been tried. Each
        // candidate therefore recomputes only from the flipped byte onward instead of from the
        // start.
        int payloadLength = frameLength - 2;
        boolean repaired = false;
        if (frameLength > 1) {
            int expectedLow = frameBuffer[payloadLength] & 0xFF;
            int expectedHigh = frameBuffer[frameLength - 1] & 0xFF;
            int crc = 0xFFFF;
            for (int byteIndex = 0; byteIndex < payloadLength; crc = ChecksumUtil.update(crc, frameBuffer[byteIndex]), ++byteIndex) {
                byte originalByte = frameBuffer[byteIndex];
                for (int bitIndex = 0; bitIndex < 8; ++bitIndex) {
                    byte bitMask = (byte)(1 << bitIndex & 0xFF);
                    if ((frameBuffer[byteIndex] & bitMask) == 0) {
                        frameBuffer[byteIndex] |= bitMask;
                    } else {
                        frameBuffer[byteIndex] &= (byte)(~bitMask);
                    }
                    int candidateCrc = crc;
                    for (int crcIndex = byteIndex; crcIndex < payloadLength; ++crcIndex) {
                        candidateCrc = ChecksumUtil.update(candidateCrc, frameBuffer[crcIndex]);
                    }
                    if (expectedLow == (candidateCrc & 0xFF) && expectedHigh == (candidateCrc >> 8 & 0xFF)) {
                        repaired = true;
                        break;
                    }
                    // The original byte is restored after every failed flip, so at most one bit
                    // per byte is changed at a time.
                    frameBuffer[byteIndex] = originalByte;
                }
            }
        }
        return repaired;
    }

    private void writeCrc() {
        // The CRC covers every byte written so far, so it must be written after addresses,
        // control, PID and info. It is appended low byte first, matching checkCrc.
        int crc = crc16(buffer.toByteArray());
        writeByte((byte)(crc & 0xFF));
        writeByte((byte)(crc >> 8 & 0xFF));
    }

    private void writeInfo() {
        if (info != null && control.isCommandFrame()) {
            writeBytes(info);
        }
    }
    
    private void writePid() {
        if (control.hasUserData()) {
            writeByte(pid);
        }
    }
    
    public static void setCrc(byte[] frameBuffer, int crc) {
        // Overwrites the last two bytes of the whole array, so the array must be sized exactly to
        // the frame including the checksum.
        if (frameBuffer.length >= 2) {
            frameBuffer[frameBuffer.length - 2] = (byte)(crc & 0xFF);
            frameBuffer[frameBuffer.length - 1] = (byte)(crc >> 8 & 0xFF);
        }
    }

    static Ax25Frame createInformation(byte[] infoBytes, String frameOrigin)
    {
        Ax25Frame frame = new Ax25Frame();
        frame.control.setType(ControlType.I_Information);
        // The caller's array is cloned, so later changes to it do not alter the frame.
        frame.info = infoBytes.clone();
        frame.pid = Ax25Pid.PID_NO_LAYER_3_PROTOCOL.getValue();
        frame.origin = frameOrigin;
        return frame;
    }

    private void setSegmentHeader(int header) {
        if (info != null && info.length > 0) {
            // Only the low byte of the header is kept in info[0], ahead of the payload.
            info[0] = (byte)(header & 0xFF);
        }
    }

    static Ax25Frame createSegmentInfo(byte[] segmentPayload, int segmentHeader, boolean lastSegment, String frameOrigin)
    {
        Ax25Frame frame = new Ax25Frame();
        // Byte 0 holds the segment header and the payload follows from index 1. That is why
        // copyInfoFrom skips the first byte.
        frame.info = new byte[segmentPayload.length + 1];
        frame.control.setType(ControlType.I_Information);
        frame.pid = Ax25Pid.PID_SEGMENTATION_FRAGMENT.getValue();
        if (lastSegment) {
            // OR-ing 0xFFFFFF80 sets bit 7 of the stored low byte to mark the final segment.
            // Example: header 5 becomes 0x85.
            frame.setSegmentHeader(segmentHeader | 0xFFFFFF80);
        } else {
            frame.setSegmentHeader(segmentHeader);
        }
        frame.origin = frameOrigin;
        System.arraycopy(segmentPayload, 0, frame.info, 1, segmentPayload.length);
        return frame;
    }

    static Ax25Frame createUnnumberedSegment(byte[] segmentPayload, int segmentHeader, boolean lastSegment, String frameOrigin)
    {
        Ax25Frame frame = new Ax25Frame();
        frame.info = new byte[segmentPayload.length + 1];
        frame.control.setType(ControlType.U_UnnumberedInformation);
        frame.pid = Ax25Pid.PID_SEGMENTATION_FRAGMENT.getValue();
        if (lastSegment) {
            frame.setSegmentHeader(segmentHeader | 0xFFFFFF80);
        } else {
            frame.setSegmentHeader(segmentHeader);
        }
        frame.origin = frameOrigin;
        System.arraycopy(segmentPayload, 0, frame.info, 1, segmentPayload.length);
        return frame;
    }

    static Ax25Frame createSupervisory(boolean pollFinal, ControlType requestedType, Ax25Frame.FrameKind frameKind, int receiveSeq, String frameOrigin)
    {
        Ax25Frame frame = new Ax25Frame();
        // Unlike the other factories, the kind is supplied by the caller instead of staying at the
        // Command default.
        frame.setCommandFlag(pollFinal);
        frame.control.setType(requestedType);
        frame.setReceiveSeq(receiveSeq);
        frame.origin = frameOrigin;
        frame.kind = frameKind;
        return frame;
    }

    static Ax25Frame createXid(boolean pollFinal, byte[] xidPayload, String frameOrigin)
    {
        Ax25Frame frame = new Ax25Frame();
        frame.setCommandFlag(pollFinal);
        frame.control.setType(ControlType.U_ExchangeIdentification);
        frame.info = xidPayload.clone();
        frame.pid = Ax25Pid.PID_NO_LAYER_3_PROTOCOL.getValue();
        frame.origin = frameOrigin;
        return frame;
    }

    static Ax25Frame createUi(byte[] messageBytes, String frameOrigin)
    {
        Ax25Frame frame = new Ax25Frame();
        frame.control.setType(ControlType.U_UnnumberedInformation);
        frame.info = messageBytes.clone();
        frame.pid = Ax25Pid.PID_NO_LAYER_3_PROTOCOL.getValue();
        frame.origin = frameOrigin;
        return frame;
    }

    static Ax25Frame createCommand(boolean pollFinal, ControlType requestedType, String frameOrigin)
    {
        Ax25Frame frame = new Ax25Frame();
        frame.setCommandFlag(pollFinal);
        frame.control.setType(requestedType);
        frame.setKindFromControl();
        frame.origin = frameOrigin;
        return frame;
    }

    private void setKindFromControl() {
        // Only these six types change the kind; every other type keeps the current kind, which is
        // Command for a new frame.
        switch (control.getType()) {
            case U_SetAsyncBalancedMode:
            case U_SetAsyncBalancedModeExtended:
            case U_Disconnect:
                kind = FrameKind.Command;
                break;
            case U_DisconnectedMode:
            case U_UnnumberedAcknowledge:
            case U_FrameReject:
                kind = FrameKind.Response;
                break;
        }
    }
    
    public int getInfoLength() {
        return (info != null) ? info.length : 0;
    }

    byte getFirstInfoByte() {
        return info != null && info.length > 0 ? info[0] : 0;
    }

    byte getPid() {
        return pid;
    }
    
    public byte[] getWireBytes() {
        return (buffer != null) ? buffer.toByteArray() : null;
    }

    int getSendSeq() {
        return control.getSendSeq();
    }

    int getReceiveSeq() {
        return control.getReceiveSeq();
    }

    public String getOrigin() {
        return origin;
    }

    public Ax25Address2 getSource() {
        return source;
    }

    boolean hasInformation()
    {
        ControlType type = control.getType();
        return type == ControlType.U_SetAsyncBalancedModeExtended
            || type == ControlType.U_SetAsyncBalancedMode
            || type == ControlType.U_Disconnect
            || type == ControlType.U_DisconnectedMode
            || type == ControlType.U_UnnumberedAcknowledge
            || type == ControlType.S_ReceiveReady
            || type == ControlType.S_ReceiveNotReady
            || type == ControlType.S_Reject
            || type == ControlType.S_SelectiveReject
            ? getInfoLength() > 0
            : false;
    }

    boolean isUnpolledPayload() {
        return getInfoLength() > 0 ? !control.isCommandFrame() : false;
    }

    public boolean isCommand() {
        return (kind == FrameKind.Command);
    }

    boolean isPollBitSet() {
        return control.isPollFinal();
    }

    public boolean isResponse() {
        return (kind == FrameKind.Response);
    }
    
    void logPacket(Context appContext)
    {
        StringBuilder sb = new StringBuilder(16);
        // An APRS summary is tried first; a frame the summary cannot handle is logged with its
        // full description at the other-packet severity.
        if (!AprsPacketParser.appendSummary(this, sb, appContext)) {
            String description = toDisplayString(appContext);
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, description, null);
        } else {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_APRS, sb.toString(), null);
        }
    }
    
    public void logPacketAt(String localDestination, Context appContext)
    {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_PACKET, toDisplayString(appContext), localDestination);
    }
    
    void logPacketMessage(String localDestination, Context appContext)
    {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_PACKET, toDisplayString(appContext), localDestination);
    }

    public void appendVia(StringBuilder output, boolean includeSsid, Context appContext)
    {
        if (!digipeaters.isEmpty()) {
            if (appContext != null) {
                output.append(" ").append(appContext.getString(R.string.ax25_path_via)).append(" ");
            } else {
                output.append(" via ");
            }
            // The SSID is always shown; this method's includeSsid argument is passed on as the
            // trailer switch that adds " [last]". The last element is detected by equals against
            // the final list entry, so no separator follows it.
            for (Ax25Address2 digipeater : digipeaters) {
                digipeater.appendTo(output, true, includeSsid);
                if (!digipeater.equals(digipeaters.get(digipeaters.size() - 1))) {
                    output.append(", ");
                }
            }
        }
    }

    int copyInfoFrom(Ax25Frame sourceFrame, int offset)
    {
        if (sourceFrame.getInfoLength() > 0 && info != null && offset >= 0 && offset <= info.length) {
            // The source's first info byte is its segment header, so copying starts at index 1 and
            // is capped by the space left. Example: 11 source bytes, a 30-byte info and offset 25
            // give min(10, 5) = 5 bytes copied.
            int copyLength = Math.min(sourceFrame.getInfoLength() - 1, info.length - offset);
            System.arraycopy(sourceFrame.info, 1, info, offset, copyLength);
            return copyLength;
        } else {
            return 0;
        }
    }
    
    public void writeTo(OutputStream stream) throws IOException {
        stream.write(info);
    }
    
    void sendIfEligible(Ax25Config dataLinkConfig, Context context, Ax25Address primaryAddress)
    {
        // Forwarding needs iGate forwarding enabled, a non-empty server, a UI frame and a
        // non-empty info field.
        if (dataLinkConfig.isIgateForward() && dataLinkConfig.getIgateServer() != null && !dataLinkConfig.getIgateServer().isEmpty() && control.getType() == ControlType.U_UnnumberedInformation && getInfoLength() > 0) {
            Ax25Address igateAddress = (!dataLinkConfig.isUsePrimaryCallsign()) ? dataLinkConfig.getIgateAddress() : primaryAddress;
            boolean igateEligible = true;
            for (Ax25Address2 digi : digipeaters) {
                for (String ignore : ignoredPaths) {
                    if (digi.getCallsign().equals(ignore)) {
                        igateEligible = false;
                        break;
                    }
                }
            }
            boolean gated = false;
            for (String gp : gatewayPaths) {
                if (source.getCallsign().startsWith(gp)) {
                    gated = true;
                    break;
                }
            }
            if (igateEligible && !gated) {
                // The text encoding from encode is sent on a new named thread, so this method
                // returns without waiting for the network.
                Runnable worker = new AprsPacketSender(dataLinkConfig.getIgateServer(), igateAddress, context.getString(R.string.aprs_is_software_name), CoordinateUtils.getVersionName(true), encode(), context);
                final Thread connectionWorker = new Thread(worker);
                connectionWorker.setName("WoAD_APRS_IS_SEND_PACKET");
                connectionWorker.start();
            }
        }
    }
    
    void copyAddressesFrom(DataLinkStateMachine dataLink)
    {
        source.set(dataLink.getLocalAddress().getCallsign(), dataLink.getLocalAddress().getSsid());
        destination.set(dataLink.getAlternateAddress().getCallsign(), dataLink.getAlternateAddress().getSsid());
        digipeaters.clear();
        // The second stop, taken from getDestinationAddress, is added only if the first one was
        // accepted. The results of set for source and destination are not checked.
        if (addDigipeater(dataLink.getRemoteAddress())) {
            addDigipeater(dataLink.getDestinationAddress());
        }
    }
    
    public boolean buildWire(boolean extendedFrame) {
        // The buffer is created once and reset on later builds, so getWireBytes always reflects
        // the latest build.
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
        } else {
            buffer.reset();
        }
        resetState();
        writeAddresses();
        // The PID, info and CRC are written only if the control field encodes. On failure the
        // buffer keeps the partly written addresses and the method returns false.
        if (writeControl()) {
            writePid();
            writeInfo();
            // The flag decides only whether the CRC is appended; all earlier steps run either way.
            if (extendedFrame) {
                writeCrc();
            }
            resetState();
            return true;
        }
        return false;
    }

    void setKind(FrameKind requestedKind)
    {
        kind = requestedKind;
    }

    boolean isInvalid()
    {
        return control.hasNoType();
    }

    public void setInfo(byte[] infoPayload)
    {
        // Stores the caller's array itself, unlike the factory methods, which clone their input.
        info = infoPayload;
    }

    void setControlFlag(boolean extendedControl)
    {
        control.setExtended(extendedControl);
    }

    void setCommandFlag(boolean pollFinal)
    {
        control.setPollFinal(pollFinal);
    }

    void setPid(byte pidValue)
    {
        pid = pidValue;
    }

    void setReceiveSeq(int receiveSeq)
    {
        control.setReceiveSeq(receiveSeq);
    }

    void setSendSeq(int sendSeq)
    {
        control.setSendSeq(sendSeq);
    }
    
    public String toDisplayString(Context appContext) {
        StringBuilder output = new StringBuilder(16);
        appendDescription(output, appContext);
        return output.toString();
    }
    
    boolean parseBody(byte[] rawFrame, boolean extendedControl)
    {
        // parseOffset is set only by parseFrame, so this must run on a frame returned from it.
        // Control, PID and info are then decoded in wire order, each step starting where the
        // previous one ended.
        int offset = parseOffset;
        int cursor;
        // The extended flag is stored on the same control object that decode then fills, so it is
        // set before decoding begins.
        control.setExtended(extendedControl);
        if ((cursor = parseControl(rawFrame, offset)) != -1) {
            if ((cursor = parsePid(rawFrame, cursor)) != -1 && parseInfo(rawFrame, cursor) != -1) {
                return true;
            }
        }
        return false;
    }
    
    public FrameControl getControl() {
        return control;
    }
    
    public Ax25Address2 getDestination() {
        return destination;
    }

    public Ax25Address2 getDigipeater(int index)
    {
        // Indices past the end give null instead of throwing.
        if (index < digipeaters.size()) {
            return digipeaters.get(index);
        } else {
            return null;
        }
    }

    public ControlType getFrameType() {
        return control.getType();
    }
    
    public byte[] getInfo() {
        return info;
    }
}
