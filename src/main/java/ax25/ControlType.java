/*
 * Lists AX.25 control types with the byte each carries once poll/final and sequence bits are
 * cleared, and looks a type up from such a byte.
 */
package ax25;

import android.util.SparseArray;

public enum ControlType {
    I_Information((byte)0x00),

    S_ReceiveReady((byte)0x01),
    S_ReceiveNotReady((byte)0x05),
    S_Reject((byte)0x09),
    S_SelectiveReject((byte)0x0D),

    U_SetAsyncBalancedModeExtended( (byte)0x6F),
    U_SetAsyncBalancedMode((byte)0x2F),
    U_Disconnect((byte)0x43),
    U_DisconnectedMode((byte)0x0F),
    U_UnnumberedAcknowledge((byte)0x63),
    U_FrameReject((byte)0x87),
    U_UnnumberedInformation((byte)0x03),
    U_ExchangeIdentification( (byte)0xAF),
    U_Test( (byte)0xE3);

    byte getCode() { return code; }

    private final byte code;

    /**
     * Keys are the codes widened to int with sign extension, so 0x87 is stored under -121;
     * fromCode widens the same way, so the lookups still match.
     */
    private static final SparseArray typeByCode = new SparseArray<>();

    static {
        for (ControlType action : values())
            typeByCode.put(action.code, action);
    }

    /**
     * Returns null for a byte matching no listed code.
     */
    public static ControlType fromCode( byte code ){
        return (ControlType)typeByCode.get(code);
    }

    ControlType(byte code) {
        this.code = code;
    }
}
