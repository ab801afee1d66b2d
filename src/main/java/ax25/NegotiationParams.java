package ax25;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of an XID information field, keyed by parameter identifier. On the wire: format
 * identifier 0x82, group identifier 0x80, the group length in two bytes (high byte first), then
 * each parameter as identifier, length and value.
 */
class NegotiationParams extends LinkedHashMap<Byte, byte[]> {
    private static final int FORMAT_IDENTIFIER = 0x82;
    private static final int GROUP_IDENTIFIER = 0x80;

    /**
     * Returns null when the field is missing, has another format or group identifier, or a
     * parameter runs past the group.
     */
    static NegotiationParams decode(byte[] info) {
        if (info == null || info.length < 4
                || (info[0] & 0xFF) != FORMAT_IDENTIFIER || (info[1] & 0xFF) != GROUP_IDENTIFIER) {
            return null;
        }
        int groupLength = ((info[2] & 0xFF) << 8) | (info[3] & 0xFF);
        int end = 4 + groupLength;
        if (end > info.length) {
            return null;
        }
        NegotiationParams params = new NegotiationParams();
        int offset = 4;
        while (offset < end) {
            if (offset + 2 > end) {
                return null;
            }
            byte key = info[offset];
            int length = info[offset + 1] & 0xFF;
            offset += 2;
            if (offset + length > end) {
                return null;
            }
            byte[] value = new byte[length];
            System.arraycopy(info, offset, value, 0, length);
            params.put(key, value);
            offset += length;
        }
        return params;
    }

    byte[] encode() {
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        for (Map.Entry<Byte, byte[]> entry : entrySet()) {
            byte[] value = entry.getValue();
            group.write(entry.getKey());
            group.write(value.length);
            group.write(value, 0, value.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FORMAT_IDENTIFIER);
        out.write(GROUP_IDENTIFIER);
        out.write(group.size() >> 8);
        out.write(group.size() & 0xFF);
        byte[] body = group.toByteArray();
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
