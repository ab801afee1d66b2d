/*
 * Base for Welvito radio drivers: it holds the byte sequences that the subclass handshakes send to
 * leave KISS mode and enter command mode, names the radio type, and accepts any KISS layer. Port
 * configuration sends the KISS-exit bytes and reports success without waiting for a reply.
 */
package app.welvito;

import android.content.Context;

import com.prisavia.woad.R;

import app.modem.KissLayer;

abstract public class WelvitoDriver extends HandshakeDriver {
    protected static final byte[] exitKissBytes = {(byte) 0xc0, (byte) 0xff, (byte) 0xc0, (byte) 0xc0, (byte) 0xff, (byte) 0xc0, 0x0d};
    protected static final byte[] enterCommandBytes = {0x03, 0x03, 0x03};

    @Override
    public String getDisplayName(Context context) {
        if (context != null )
            return context.getString(R.string.packet_radio_type_welvito);
        else return null;
    }

    @Override
    public String getTypeId() {
        return "WELVITO";
    }

    // All Welvito TNCs are generically compatible with KISS
    @Override
    public boolean isCompatible(KissLayer kissLayer) {
        return true;
    }

    @Override
    public boolean configurePort(KissLayer kissLayer) {
        kissLayer.sendBytes(exitKissBytes);
        return true;
    }

}
