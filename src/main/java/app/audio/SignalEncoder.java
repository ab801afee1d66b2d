package app.audio;

import android.media.AudioFormat;

import app.codec.EccVersion;
import app.ecc.ReedSolomonEncoder;
import ax25.Ax25Frame;

import com.prisavia.woad.SessionConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Base of the modulators. It turns frames into the bit stream of a transmission (opening flags,
 * each frame bit-stuffed or inside an FX.25 block, closing flags) and hands every bit to the
 * subclass's writeBit. The subclass writes samples with writeFrame; flushOutput plays them through
 * the PttController, which keys the transmitter around the audio.
 */
public abstract class SignalEncoder {
    private static final int FLAG = 0x7E;

    private final int baudRate;
    private final int leadingFlags;
    private final int trailingFlags;
    private final int txDelay;
    private final int txTail;
    private final int channelMode;
    private final boolean pttTone;
    private final float pttFrequency;
    private final float pttRelativeVolume;
    private final int fx25CheckBytes;
    private final PttController ptt;
    private final ByteArrayOutputStream output;
    private boolean finished;

    /**
     * @param baudRate        bits per second on the air
     * @param leadingFlags    flags sent before the frames on top of those for txDelay
     * @param trailingFlags   flags sent after the frames on top of those for txTail
     * @param txDelay         milliseconds of flags before the first frame
     * @param txTail          milliseconds of flags after the last frame
     * @param channelMode     1 right, 2 left, 3 both channels carry the signal
     * @param pttTone         a tone on the other channel keys a VOX interface
     * @param pttFrequency    frequency of that tone
     * @param pttRelativeVolume volume of that tone relative to the signal
     * @param fx25CheckBytes  FX.25 check bytes per block: 0 (plain AX.25), 16, 32 or 64
     * @param config          the session, for the audio device
     */
    protected SignalEncoder(int baudRate, int leadingFlags, int trailingFlags, int txDelay, int txTail, int channelMode, boolean pttTone, float pttFrequency, float pttRelativeVolume, int fx25CheckBytes, SessionConfig config) {
        this.baudRate = baudRate;
        this.leadingFlags = leadingFlags;
        this.trailingFlags = trailingFlags;
        this.txDelay = txDelay;
        this.txTail = txTail;
        this.channelMode = channelMode;
        this.pttTone = pttTone;
        this.pttFrequency = pttFrequency;
        this.pttRelativeVolume = pttRelativeVolume;
        this.fx25CheckBytes = fx25CheckBytes;
        this.ptt = new PttController(AudioFormat.CHANNEL_OUT_STEREO, config);
        this.output = new ByteArrayOutputStream();
        this.finished = false;
    }

    /** Sends one bit of the stream; the subclass modulates it. */
    protected abstract void writeBit(boolean bit);

    /** The output sample rate. */
    protected int getCodecStatus() {
        return ptt.getNativeSampleRate();
    }

    /** Frequency of the PTT tone. */
    protected float getBaseLevel() {
        return pttFrequency;
    }

    /** True when the second channel carries the PTT tone rather than the signal. */
    protected boolean isDualChannel() {
        return pttTone && channelMode != 3;
    }

    /**
     * Writes one stereo sample: the signal on the chosen channel (or both), the PTT tone, scaled
     * by its relative volume, on the other. Values are clipped to -1..1.
     */
    protected void writeFrame(float signal, float tone) throws IOException {
        if (finished) {
            throw new IOException("audio output closed");
        }
        short left;
        short right;
        if (channelMode == 3) {
            left = toPcm(signal);
            right = left;
        } else if (channelMode == 2) {
            left = toPcm(signal);
            right = toPcm(tone * pttRelativeVolume);
        } else {
            left = toPcm(tone * pttRelativeVolume);
            right = toPcm(signal);
        }
        // 16-bit little-endian, left sample first.
        output.write(left & 0xFF);
        output.write((left >> 8) & 0xFF);
        output.write(right & 0xFF);
        output.write((right >> 8) & 0xFF);
    }

    private static short toPcm(float value) {
        float clipped = Math.max(-1.0f, Math.min(1.0f, value));
        return (short) Math.round(clipped * 32767.0f);
    }

    /** Plays the samples written so far and waits until they have been sent. */
    protected void flushOutput() {
        if (output.size() > 0 && !finished) {
            ptt.playAudio(output);
        }
        output.reset();
    }

    /**
     * Sends the frames (Ax25Frame, wire bytes with CRC) as one transmission. Subclasses reset
     * their modulator state, call this and then flushOutput.
     */
    public void encodePackets(List frames) {
        writeFlags(leadingFlags + txDelay * baudRate / 8000);
        for (Object frame : frames) {
            byte[] bytes = ((Ax25Frame) frame).getWireBytes();
            if (bytes == null || bytes.length == 0) {
                continue;
            }
            if (!writeFx25(bytes)) {
                writeFlags(1);
                writeStuffed(bytes);
                writeFlags(1);
            }
        }
        writeFlags(trailingFlags + txTail * baudRate / 8000);
    }

    private void writeFlags(int count) {
        for (int i = 0; i < count; i++) {
            writeByte(FLAG);
        }
    }

    // Least significant bit first, without stuffing.
    private void writeByte(int value) {
        for (int i = 0; i < 8; i++) {
            writeBit(((value >> i) & 1) != 0);
        }
    }

    // Least significant bit first, with a zero after every five ones.
    private void writeStuffed(byte[] bytes) {
        int ones = 0;
        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> i) & 1) != 0;
                writeBit(bit);
                if (bit) {
                    ones++;
                    if (ones == 5) {
                        writeBit(false);
                        ones = 0;
                    }
                } else {
                    ones = 0;
                }
            }
        }
    }

    /**
     * Sends the frame as an FX.25 block: correlation tag, then the data part (flag, stuffed frame,
     * flags to fill) and the check bytes. Returns false when FX.25 is off or the frame fits no
     * block, and nothing was sent.
     */
    private boolean writeFx25(byte[] frame) {
        if (fx25CheckBytes <= 0) {
            return false;
        }
        BitPacker packer = new BitPacker();
        packer.addFlag();
        int ones = 0;
        for (byte b : frame) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> i) & 1) != 0;
                packer.add(bit);
                if (bit) {
                    ones++;
                    if (ones == 5) {
                        packer.add(false);
                        ones = 0;
                    }
                } else {
                    ones = 0;
                }
            }
        }
        packer.addFlag();
        EccVersion version = EccVersion.forData(fx25CheckBytes, (packer.bits + 7) / 8);
        if (version == null) {
            return false;
        }
        int dataLength = version.getDataLength();
        while (packer.bits < dataLength * 8) {
            packer.addFlag();
        }
        // The data stands at the end of the 255 - check bytes of a full code word; the leading
        // bytes are zero and are not sent.
        byte[] message = new byte[255 - version.getEccLength()];
        System.arraycopy(packer.bytes, 0, message, message.length - dataLength, dataLength);
        byte[] check = ReedSolomonEncoder.encode(message, version);
        if (check == null) {
            return false;
        }
        long tag = version.getTag();
        for (int i = 0; i < 64; i++) {
            writeBit(((tag >>> i) & 1L) != 0);
        }
        for (int i = 0; i < dataLength; i++) {
            writeByte(packer.bytes[i] & 0xFF);
        }
        for (byte b : check) {
            writeByte(b & 0xFF);
        }
        return true;
    }

    /** Collects bits least significant first into at most 255 bytes; extra bits are dropped. */
    private static final class BitPacker {
        final byte[] bytes = new byte[255];
        int bits = 0;

        void add(boolean bit) {
            if (bits < bytes.length * 8) {
                if (bit) {
                    bytes[bits >> 3] |= (byte) (1 << (bits & 7));
                }
            }
            bits++;
        }

        void addFlag() {
            for (int i = 0; i < 8; i++) {
                add(((FLAG >> i) & 1) != 0);
            }
        }
    }

    /** Releases the audio output and the PTT devices. */
    public void finish() {
        finished = true;
        output.reset();
        ptt.close();
    }

    /** PTT by RTS on the serial port with this name and identifier. */
    public void addEntry(String port, String identifier) {
        ptt.openRtsPort(port, identifier);
    }

    /** PTT by DTR on the serial port with this name and identifier. */
    public void addComment(String port, String identifier) {
        ptt.openDtrPort(port, identifier);
    }

    /** PTT by CAT commands on a serial port. */
    public void addMetadata(String port, String identifier, boolean useDeviceSettings, String baudRate, String dataBits, String stopBits, String parity, boolean dtr, boolean rts, byte[] pttOn, byte[] pttOff) {
        ptt.openSerialPort(port, identifier, useDeviceSettings, baudRate, dataBits, stopBits, parity, dtr, rts, pttOn, pttOff);
    }

    /** PTT by a GPIO pin of a CM108-type USB sound device. */
    public void addTitle(String pin) {
        ptt.openGpioDevice(pin);
    }

    /** PTT through rigctld at this address and port. */
    public void addHeaderField(String address, String port) {
        ptt.connectHamlib(address, port);
    }
}
