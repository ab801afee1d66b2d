/*
 * Holds one AX.25 control field (type, N(S), N(R), the poll/final bit and a modulo-128 flag) and
 * converts it to and from bytes. encode writes one byte for unnumbered frames and for modulo-8
 * frames, and two bytes for modulo-128 information and supervisory frames. decode reads the same
 * layouts at a given offset and returns the offset just past the control field. The extended flag
 * must be set before decode, because a numbered frame's bytes do not say whether it uses one
 * control byte or two. describe renders the fields as text for logs.
 */
package ax25;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class FrameControl {
    private int sendSeq;
    private int receiveSeq;
    private boolean pollFinal;
    private boolean extended;
    private ControlType type;

    public enum FrameType {
        AX25FrameTypeInvalid,
        AX25FrameTypeInformation,
        AX25FrameTypeSupervisory,
        AX25FrameTypeUnnumbered
    }

    FrameControl() {
        // sendSeq starts at -1 here, while decode sets it to 0 for every frame that is not an
        // information frame.
        sendSeq = -1;
        receiveSeq = 0;
        pollFinal = false;
        extended = false;
        type = null;
    }

    /**
     * Switches on type, so it needs a type to be set; describe checks for null before calling it,
     * while encode assumes a type is present.
     */
    private FrameType frameType(){
        switch (type){
            case I_Information:
                return FrameType.AX25FrameTypeInformation;
            case S_ReceiveReady:
            case S_ReceiveNotReady:
            case S_Reject:
            case S_SelectiveReject:
                return FrameType.AX25FrameTypeSupervisory;
            case U_SetAsyncBalancedModeExtended:
            case U_SetAsyncBalancedMode:
            case U_Disconnect:
            case U_DisconnectedMode:
            case U_UnnumberedAcknowledge:
            case U_FrameReject:
            case U_UnnumberedInformation:
            case U_ExchangeIdentification:
            case U_Test:
                return FrameType.AX25FrameTypeUnnumbered;
            default:
                return FrameType.AX25FrameTypeInvalid;
        }
    }

    boolean hasUserData(){
        return type == ControlType.I_Information || type == ControlType.U_UnnumberedInformation;
    }

    /**
     * Writes the control field to the stream and returns true. It returns false, with nothing
     * written, only when the type maps to no frame class.
     */
    boolean encode(ByteArrayOutputStream toHdlcFrame) {
        byte controlField = 0;
        // Unnumbered frames stay one byte even in modulo-128 mode, with P/F in bit 4; for example
        // UA 0x63 with F set becomes 0x73.
        if( frameType() == FrameType.AX25FrameTypeUnnumbered ){
            controlField = type.getCode();
            if( pollFinal )
                controlField |= 0x10;
            toHdlcFrame.write(controlField);
            return true;
        }
        if( extended ){
            if( frameType() == FrameType.AX25FrameTypeInformation ){
                controlField = (byte)( 0xFE & ( ( sendSeq % 128 ) << 1 ) ); // AND with fe makes sure low order bit is 0
                toHdlcFrame.write(controlField);
                controlField = (byte)( 0xFE & ( ( receiveSeq % 128 ) << 1 ) ); // AND with fe makes sure low order bit is 0
                if( pollFinal )
                    controlField |= 0x01; // set P/F (which is low order bit of second byte)
                toHdlcFrame.write(controlField);
                return true;
            }
            else if( frameType() == FrameType.AX25FrameTypeSupervisory ){
                controlField = type.getCode();
                toHdlcFrame.write(controlField);
                controlField = (byte)( 0xFE & ( ( receiveSeq % 128 ) << 1 ) ); // AND with fe makes sure low order bit is 0
                if( pollFinal )
                    controlField |= 0x01; // set P/F (which is low order bit of second byte)
                toHdlcFrame.write(controlField);
                return true;
            }
            return false;
        }
// so next thing is non-extended frames
        if( frameType() == FrameType.AX25FrameTypeInformation ){
            // The modulo-8 layout puts N(R) in bits 5-7, P/F in bit 4, N(S) in bits 1-3 and 0 in
            // bit 0. For example, N(R)=3 with P set and N(S)=5 gives 0x60|0x10|0x0A = 0x7A. The %
            // 8 wraps larger counters, so 9 is encoded as 1.
            controlField = (byte)( ( receiveSeq % 8 ) << 5 );
            if( pollFinal )
                controlField |= 0x10;
            controlField |= (byte)( ( sendSeq % 8 ) << 1 ); // send sequence aligned to the 1-3 bits
            controlField |= type.getCode(); // put in whatever the type is, which for I frames is zero

            toHdlcFrame.write(controlField);
            return true;
        }
        else if( frameType() == FrameType.AX25FrameTypeSupervisory ){
            // Supervisory frames drop N(S); RR (0x01) with N(R)=2 and no poll encodes as 0x41.
            controlField = (byte)( ( receiveSeq % 8 ) << 5 );
            if( pollFinal )
                controlField |= 0x10;
            controlField |= type.getCode();
            toHdlcFrame.write(controlField);
            return true;
        }
        return false;
    }

    public ControlType getType() {
        return type;
    }
    int getReceiveSeq() {
        return receiveSeq;
    }
    int getSendSeq() {
        return sendSeq;
    }

    boolean isCommandFrame() {
        return type == ControlType.I_Information || type == ControlType.U_UnnumberedInformation || type == ControlType.U_ExchangeIdentification || type == ControlType.U_Test || type == ControlType.U_FrameReject;
    }

    boolean hasNoType(){return null == type; }

    boolean isExtended() {return extended;}

    boolean isPollFinal() {
        return pollFinal;
    }

    void describe(StringBuilder description, Ax25Frame.FrameKind kind) {

        if( null != type )
        {
            FrameType frameType = frameType();
            description.append(type.name());
            if( frameType == FrameType.AX25FrameTypeInformation || frameType == FrameType.AX25FrameTypeSupervisory ) {
                description.append(" N(R)=");
                if (extended)
                    description.append(String.format(Locale.US, "%03d", receiveSeq));
                else
                    description.append(receiveSeq);
                if (frameType == FrameType.AX25FrameTypeInformation) {// show N(S)
                    description.append(" N(S)=");
                    if (extended)
                        description.append(String.format(Locale.US, "%03d", sendSeq));
                    else
                        description.append(sendSeq);
                }
            }
            if( kind == Ax25Frame.FrameKind.Command ) {
                if( pollFinal )
                    description.append(" P=1");
                else
                    description.append(" P=0");
            }
            else if( kind == Ax25Frame.FrameKind.Response ) {
                if( pollFinal )
                    description.append(" F=1");
                else
                    description.append(" F=0");
            }
            else {
                if (pollFinal)
                    description.append(" P/F=1");
                else
                    description.append(" P/F=0");
            }
        }
    }

    /**
     * Unnumbered frames are tested first, so they are read as one byte in either mode. When the
     * bytes fit no layout or are too short, type becomes null and the offset comes back unchanged,
     * which hasNoType reports. An unnumbered byte with an unlisted code also leaves type null but
     * still advances by one.
     */
    int decode(final byte[] bytesFromHdlcFrame, int offset){
        // begin unnumbered frame
        if( offset < bytesFromHdlcFrame.length && (bytesFromHdlcFrame[offset] & 0x03) == 0x03 ){
            // we have an unnumbered frame
            pollFinal = (bytesFromHdlcFrame[offset] & 0x10) != 0;
            // Minus binds tighter than &, so the mask is 0xEF, which clears only the P/F bit; for
            // example 0x3F becomes 0x2F, SABM.
            type = ControlType.fromCode( (byte)( bytesFromHdlcFrame[offset] & 0xFF - 0x10 )); // strip off P/F bit that's sitting in the middle
            receiveSeq = 0;
            sendSeq = 0;
            offset += 1;
        } // end unnumbered frame
        else if( extended ){
            // begin extended frame


            if( ( offset + 1 ) < bytesFromHdlcFrame.length && (bytesFromHdlcFrame[offset] & 0x01) == 0 ){
                // we have extended information frame (and we know both control bytes are present)
                pollFinal = (bytesFromHdlcFrame[offset + 1] & 0x01 ) != 0 ;
                // The byte is sign-extended before >>>, so the 0x7F mask is what drops the extra
                // high bits; for example a second byte of 0x07 gives N(R)=3 with P set.
                receiveSeq = 0x7F & ( bytesFromHdlcFrame[offset + 1] >>> 1 );
                sendSeq = 0x7F & ( bytesFromHdlcFrame[offset] >>> 1 );
                // Bit 0 is known to be 0 here, so the lookup always uses code 0, the information
                // type.
                type = ControlType.fromCode( (byte)( bytesFromHdlcFrame[offset] & 0x01 ));
                offset += 2;
            } // end extended information
            else if( ( offset + 1 ) < bytesFromHdlcFrame.length && (bytesFromHdlcFrame[offset] & 0x03) == 0x01 ) {
                // extended supervisory
                pollFinal = (bytesFromHdlcFrame[offset + 1] & 0x01) != 0;
                receiveSeq = 0x7F & (bytesFromHdlcFrame[offset + 1] >>> 1);
                sendSeq = 0;
                // Only the low four bits of the first byte pick the supervisory type; the rest of
                // that byte is ignored in modulo-128 mode.
                type = ControlType.fromCode( (byte)( bytesFromHdlcFrame[offset] & 0x0F ) );
                offset += 2;
            } // end extended supervisory
            else
                type = null;
        } // end extended frame
        else { // non-extended frame
            // begin non-extended information
            if( offset < bytesFromHdlcFrame.length && (bytesFromHdlcFrame[offset] & 0x01) == 0 ){
                // we have non-extended information frame
                pollFinal = (bytesFromHdlcFrame[offset] & 0x10) != 0 ;
                // The masks after >>> discard the sign-extended bits. Example: 0x7A decodes to
                // N(R)=3, P set and N(S)=5, reversing the encode example.
                receiveSeq = 0x07 & ( bytesFromHdlcFrame[offset] >>> 5 );
                sendSeq = 0x07 & ( bytesFromHdlcFrame[offset] >>> 1 );
                type = ControlType.fromCode( (byte)( bytesFromHdlcFrame[offset] & 0x01 ));
                offset += 1;
            } // end non-extended information
            else if( offset < bytesFromHdlcFrame.length && (bytesFromHdlcFrame[offset] & 0x03) == 0x01 ) {
                // non-extended supervisory
                pollFinal = (bytesFromHdlcFrame[offset] & 0x10) != 0;
                receiveSeq = 0x07 & (bytesFromHdlcFrame[offset] >>> 5);
                sendSeq = 0;
                // Masking with 0x0F removes N(R) and P/F, so 0x41 gives 0x01, RR.
                type = ControlType.fromCode((byte) (bytesFromHdlcFrame[offset] & 0x0F));
                offset += 1;
            }// end non-extended supervisory
            else
                type = null;
        }
        return offset;
    }

    void setType(ControlType type) {
        this.type = type;
    }

    void setExtended(boolean extended) {
        this.extended = extended;
    }

    void setPollFinal(boolean pollFinal) {
        this.pollFinal = pollFinal;
    }

    void setReceiveSeq(int receiveSeq) {
        this.receiveSeq = receiveSeq;
    }

    void setSendSeq(int sendSeq) {
        this.sendSeq = sendSeq;
    }

}
