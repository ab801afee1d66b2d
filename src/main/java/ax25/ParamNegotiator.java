/*
 * Negotiates link parameters carried in XID frames. onRequest decodes an incoming parameter set,
 * applies each known key to the shared Ax25Config and sends back a response frame listing the
 * accepted values. onResponse applies a peer's answer without replying. Each key has its own apply
 * method, which decodes the bytes, replaces out-of-range values with a default, writes the config
 * and optionally records a reply entry. onResponse and onTimeout act only in MDL_NEGOTIATING. The
 * TM201 timer drives onTimeout, which resends and counts retries.
 */
package ax25;

import app.modem.PhysicalLayer;

public class ParamNegotiator {
    private Ax25DataLinkAccessPoint listener;
    private LinkMultiplexer sender;
    private final Ax25Config config;
    private final Ax25Timer timer;
    private NegotiationState state;
    /**
     * Counts TM201 expiries while negotiating; onTimeout reports MDL_ERROR_C once the count passes
     * 10.
     */
    private int t201RetryCount;
    /**
     * Together with response, this is the frame pair that onTimeout resends; nothing is resent
     * unless both are non-null.
     */
    private DataLinkStateMachine request;
    private Ax25Frame response;

    ParamNegotiator(Ax25DataLinkAccessPoint listener, LinkMultiplexer sender, Ax25Config config) {
        this.state = NegotiationState.MDL_READY;
        this.listener = listener;
        this.sender = sender;
        this.config = config;
        this.t201RetryCount = 0;
        this.request = null;
        this.response = null;
        // The timer calls back onTimeout. In this class it is started only from onTimeout, each
        // time with 1000.
        this.timer = new Ax25Timer(this::onTimeout, "TM201");
    }

    /**
     * Key 2 must hold exactly 2 bytes. Bit 64 of the first byte selects duplex; otherwise bit 32
     * selects simplex; if both are set, duplex wins. The reply's first byte becomes 65 for duplex
     * or 33 for simplex. If neither bit is set, the byte stays 1 and the config is untouched. The
     * second reply byte is always 0.
     */
    private void applyDuplexAndReply(NegotiationParams params, NegotiationParams reply) {
        Byte key = (byte) 2;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length == 2) {
                byte[] encoded = new byte[]{(byte) (((byte) 1) | ((byte) 0)), (byte) 0};
                byte value = data[0];
                if ((value & 64) != 0) {
                    encoded[0] = (byte) ((((byte) (((byte) (((byte) 1) | 64)) | 0))) | 0);
                    this.config.setPhysicalLayer(PhysicalLayer.PhysicalLayerType.PHYSICAL_LAYER_DUPLEX);
                } else if ((value & 32) != 0) {
                    encoded[0] = (byte) (((byte) 1) | 32);
                    this.config.setPhysicalLayer(PhysicalLayer.PhysicalLayerType.PHYSICAL_LAYER_SIMPLEX);
                }
                if (reply != null) {
                    reply.put(key, encoded);
                }
            }
        }
    }

    /**
     * Key 3 must hold exactly 3 bytes, read little-endian. Bit 2048 picks one of two bases. Then
     * exactly one of bits 2, 4 and 2097152 is set in the reply and the other two are cleared,
     * checked in the order 2097152, then 4, then 2.
     */
    private void applyRejectAndReply(NegotiationParams params, NegotiationParams reply) {
        Byte key = (byte) 3;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length == 3) {
                int value = decodeLittleEndian(data);
                int base;
                // Bit 0x800 requests modulo-128 sequence numbering
                if ((value & 2048) == 2048) {
                    this.config.setModulo128(true);
                    base = 174208;
                } else {
                    this.config.setModulo128(false);
                    base = 173184;
                }
                int result;
                // Both 2097152 and 4 select SREJ mode; REJ applies only when neither is set.
                if ((value & 2097152) == 2097152) {
                    result = (base | 2097152) & ~6;
                    this.config.setDataLinkState(DataLinkStateMachine.RejectMode.DL_REJECT_SREJ);
                } else if ((value & 4) == 4) {
                    result = (base | 4) & ~2097154;
                    this.config.setDataLinkState(DataLinkStateMachine.RejectMode.DL_REJECT_SREJ);
                } else {
                    result = (base | 2) & ~2097156;
                    this.config.setDataLinkState(DataLinkStateMachine.RejectMode.DL_REJECT_REJ);
                }
                if (reply != null) {
                    // Written back as exactly 3 little-endian bytes to match the input length
                    // check; 2097152 is bit 21, so it fits in 24 bits.
                    reply.put(key, encodeLittleEndian(result, 3));
                }
            }
        }
    }

    /**
     * Writes the most significant byte first. A size of 0 or less uses the fewest bytes that hold
     * the highest set bit. For 300 (0x12C) the highest bit is 8, so the size is 2 and the bytes
     * are 0x01, 0x2C. A value of 0 gives a highest bit of -1 and one zero byte, and a negative
     * value takes all 4 bytes.
     */
    private static byte[] encodeBigEndian(int value, int size) {
        if (size <= 0) {
            int highestBit = 31 - Integer.numberOfLeadingZeros(value);
            size = (highestBit / 8) + 1;
        }
        byte[] encoded = new byte[size];
        for (int i = 0; i < size; i++) {
            // A fixed size smaller than needed drops the high bytes; size 1 turns 300 into 0x2C.
            encoded[(size - i) - 1] = (byte) (value & 255);
            value >>= 8;
        }
        return encoded;
    }

    /**
     * Uses the same byte-count rule, but the least significant byte goes first, so 300 with size 3
     * gives 0x2C, 0x01, 0x00.
     */
    private static byte[] encodeLittleEndian(int value, int size) {
        if (size <= 0) {
            int highestBit = 31 - Integer.numberOfLeadingZeros(value);
            size = (highestBit / 8) + 1;
        }
        byte[] encoded = new byte[size];
        for (int i = 0; i < size; i++) {
            encoded[i] = (byte) ((value >> (i * 8)) & 255);
        }
        return encoded;
    }

    /**
     * Shifts each byte in as unsigned 0..255, so 0x01, 0x2C gives 300. With more than 4 bytes, the
     * earliest bytes shift out of the int.
     */
    private static int decodeBigEndian(byte[] data) {
        int length = data.length;
        int result = 0;
        for (int i = 0; i < length; i++) {
            result = (result << 8) | (((int) data[i]) & 255);
        }
        return result;
    }

    /**
     * The first byte is the lowest, so 0x2C, 0x01, 0x00 gives 300. Masking each byte with 255
     * keeps its sign bit from spreading.
     */
    private static int decodeLittleEndian(byte[] data) {
        int length = data.length;
        int result = 0;
        for (int i = 0; i < length; i++) {
            result |= (data[i] & 255) << (i * 8);
        }
        return result;
    }

    private void setState(NegotiationState newState) {
        if (this.state != newState) {
            this.state = newState;
        }
    }

    private void applyDuplexQuiet(NegotiationParams params) {
        applyDuplexAndReply(params, null);
    }

    private void applyRejectQuiet(NegotiationParams params) {
        applyRejectAndReply(params, null);
    }

    /**
     * Key 5 carries a size in bits. A value from 256 to 2040 is divided by 8 (800 gives 100); any
     * other value becomes 128. The accepted value is put into the reply under key 6, in minimal
     * big-endian form.
     */
    private void applyFrameSizeAndReply(NegotiationParams params, NegotiationParams reply) {
        Byte key = (byte) 5;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length > 0) {
                int bits = decodeBigEndian(data);
                int tx = (bits < 256 || bits > 2040) ? 128 : bits / 8;
                this.config.setMaxPacketLength(tx);
                if (reply != null) {
                    reply.put((byte) 6, encodeBigEndian(tx, 0));
                }
            }
        }
    }

    /**
     * Applies key 5 with the same rule but without a reply; onResponse uses this method.
     */
    private void applyFrameSize(NegotiationParams params) {
        Byte key = (byte) 5;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length > 0) {
                int bits = decodeBigEndian(data);
                int tx = (bits < 256 || bits > 2040) ? 128 : bits / 8;
                this.config.setMaxPacketLength(tx);
            }
        }
    }

    /**
     * Key 8 must be one byte. A value of 0 or above 127 is replaced by 4, so 200 becomes 4, and
     * the result is echoed back as one byte.
     */
    private void applyWindowAndReply(NegotiationParams params, NegotiationParams reply) {
        Byte key = (byte) 8;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length == 1) {
                int value = decodeBigEndian(data);
                if (value < 1 || value > 127) {
                    value = 4;
                }
                this.config.setMaxFrames(value);
                if (reply != null) {
                    reply.put(key, encodeBigEndian(value, 1));
                }
            }
        }
    }

    private void applyWindowQuiet(NegotiationParams params) {
        Byte key = (byte) 8;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length == 1) {
                int value = decodeBigEndian(data);
                if (value < 1 || value > 127) {
                    value = 4;
                }
                this.config.setMaxFrames(value);
            }
        }
    }

    /**
     * Key 10 may be any length. A value outside 0..15 becomes 10, which also catches a 4-byte
     * input that decodes negative. The reply uses minimal length, so 10 is the single byte 0x0A.
     */
    private void applyRetryCountAndReply(NegotiationParams params, NegotiationParams reply) {
        Byte key = (byte) 10;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length > 0) {
                int retryCount = decodeBigEndian(data);
                if (retryCount < 0 || retryCount > 15) {
                    retryCount = 10;
                }
                this.config.setMaxRetries(retryCount);
                if (reply != null) {
                    reply.put(key, encodeBigEndian(retryCount, 0));
                }
            }
        }
    }

    private void applyRetryCountQuiet(NegotiationParams params) {
        Byte key = (byte) 10;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length > 0) {
                int retryCount = decodeBigEndian(data);
                if (retryCount < 0 || retryCount > 15) {
                    retryCount = 10;
                }
                this.config.setMaxRetries(retryCount);
            }
        }
    }

    /**
     * Key 9: a value outside 0..10000 becomes 3000, which is replied as the two bytes 0x0B, 0xB8.
     */
    private void applyTimeoutAndReply(NegotiationParams params, NegotiationParams reply) {
        Byte key = (byte) 9;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length > 0) {
                int timeout = decodeBigEndian(data);
                if (timeout < 0 || timeout > 10000) {
                    timeout = 3000;
                }
                this.config.setTimeout(timeout);
                if (reply != null) {
                    reply.put(key, encodeBigEndian(timeout, 0));
                }
            }
        }
    }

    private void applyTimeoutQuiet(NegotiationParams params) {
        Byte key = (byte) 9;
        if (params.containsKey(key)) {
            byte[] data = params.get(key);
            if (data != null && data.length > 0) {
                int timeout = decodeBigEndian(data);
                if (timeout < 0 || timeout > 10000) {
                    timeout = 3000;
                }
                this.config.setTimeout(timeout);
            }
        }
    }

    /**
     * Runs when TM201 expires. Expiries outside MDL_NEGOTIATING are ignored.
     */
    private void onTimeout() {
        if (this.state != NegotiationState.MDL_NEGOTIATING) {
            return;
        }
        this.t201RetryCount++;
        // Expiries 1 through 10 resend and restart the timer. The 11th reports MDL_ERROR_C and
        // returns to MDL_READY without restarting the timer.
        if (this.t201RetryCount > 10) {
            this.listener.mdlErrorIndication(ErrorCode.MDL_ERROR_C);
            setState(NegotiationState.MDL_READY);
            return;
        }
        if (this.response != null && this.request != null) {
            this.sender.lmDataRequest(this.request, this.response);
        }
        this.timer.start(1000L);
        setState(NegotiationState.MDL_NEGOTIATING);
    }

    /**
     * Acts only in MDL_READY. The sender parameter is the DataLinkStateMachine the reply is
     * addressed to; it is not the this.sender multiplexer, which transmits the reply.
     */
    void onRequest(Ax25Frame frame, DataLinkStateMachine sender) {
        if (this.state == NegotiationState.MDL_READY) {
            // A request without the poll bit gets MDL_ERROR_A, and nothing is applied.
            if (!frame.isPollBitSet()) {
                this.listener.mdlErrorIndication(ErrorCode.MDL_ERROR_A);
                return;
            }
            NegotiationParams negotiated = NegotiationParams.decode(frame.getInfo());
            NegotiationParams reply = new NegotiationParams();
            // If the info field fails to decode, no reply is sent and no config changes.
            if (negotiated != null) {
                applyDuplexAndReply(negotiated, reply);
                applyRejectAndReply(negotiated, reply);
                applyFrameSizeAndReply(negotiated, reply);
                applyWindowAndReply(negotiated, reply);
                applyRetryCountAndReply(negotiated, reply);
                applyTimeoutAndReply(negotiated, reply);

                byte[] encodedReply = reply.encode();
                Ax25Frame response = Ax25Frame.createXid(true, encodedReply, this.listener.getLogTag());
                // Marks the XID as a response so the peer can tell it apart from a request.
                response.setKind(Ax25Frame.FrameKind.Response);
                this.sender.lmDataRequest(sender, response);
                setState(NegotiationState.MDL_READY);
            }
        }
    }

    void onResponse(Ax25Frame frame) {
        switch (this.state) {
            case MDL_NEGOTIATING:
                // A reply with the poll bit set ends negotiation: values are applied without
                // building a reply, the timer stops and the listener is confirmed. Without the
                // poll bit, MDL_ERROR_D is reported and the timer keeps running.
                if (frame.isPollBitSet()) {
                    NegotiationParams negotiated = NegotiationParams.decode(frame.getInfo());
                    applyDuplexQuiet(negotiated);
                    applyRejectQuiet(negotiated);
                    applyFrameSize(negotiated);
                    applyWindowQuiet(negotiated);
                    applyRetryCountQuiet(negotiated);
                    applyTimeoutQuiet(negotiated);

                    this.timer.stop();
                    this.listener.negotiateConfirm();
                    setState(NegotiationState.MDL_READY);
                    return;
                }
                this.listener.mdlErrorIndication(ErrorCode.MDL_ERROR_D);
                setState(NegotiationState.MDL_NEGOTIATING);
                return;
            case MDL_READY:
                // A response that arrives while not negotiating is reported as MDL_ERROR_B.
                this.listener.mdlErrorIndication(ErrorCode.MDL_ERROR_B);
                setState(NegotiationState.MDL_READY);
                return;
            default:
        }
    }

    /**
     * Drops only the listener and multiplexer references. The config and timer are kept, and the
     * timer is not stopped here.
     */
    void release() {
        if (this.listener != null) {
            this.listener = null;
        }
        if (this.sender != null) {
            this.sender = null;
        }
    }

    public enum NegotiationState {
        MDL_READY,
        MDL_NEGOTIATING
    }

    /**
     * In this class, A marks a request without the poll bit, B a response while ready, C exhausted
     * retries and D a response without the poll bit while negotiating.
     */
    public enum ErrorCode {
        MDL_ERROR_A,
        MDL_ERROR_B,
        MDL_ERROR_C,
        MDL_ERROR_D,
        MDL_ERROR_E
    }
}
