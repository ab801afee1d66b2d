package ax25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class Ax25AddressTest {
    @Test
    public void addressIsShiftedPaddedAndCarriesTheFlagsInTheSsidByte() {
        Ax25Address2 address = new Ax25Address2();
        assertTrue(address.set(" AB1C ", (byte) 7));
        address.markRepeated();
        address.markLast();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(address.write(out));
        byte[] wire = out.toByteArray();
        assertArrayEquals(new byte[] {(byte) 0x82, (byte) 0x84, 0x62, (byte) 0x86, 0x40, 0x40, (byte) 0xEF}, wire);

        Ax25Address2 parsed = new Ax25Address2();
        assertEquals(7, parsed.parse(wire, 0));
        assertEquals("AB1C", parsed.getCallsign());
        assertEquals(7, parsed.getSsid());
        assertTrue(parsed.isRepeated());
        assertTrue(parsed.isLast());
        assertEquals("AB1C-7", parsed.getDisplayName());
    }

    @Test
    public void tooLongCallsignOrSsidIsRefusedAndATruncatedFieldDoesNotParse() {
        Ax25Address2 address = new Ax25Address2();
        assertFalse(address.set("ABCDEFG", (byte) 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertFalse(address.write(out));
        assertEquals(0, out.size());
        assertFalse(address.set("N0CALL", (byte) 16));

        address.set("N0CALL", (byte) 0);
        assertEquals("N0CALL", address.getDisplayName());
        out.reset();
        address.write(out);
        byte[] wire = out.toByteArray();
        assertEquals(0x60, wire[6] & 0xFF);
        byte[] truncated = new byte[6];
        System.arraycopy(wire, 0, truncated, 0, 6);
        assertEquals(-1, new Ax25Address2().parse(truncated, 0));
    }
}
