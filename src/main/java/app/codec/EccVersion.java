package app.codec;

/**
 * The FX.25 code blocks: the correlation tag sent ahead of the block, the block length and the
 * number of Reed-Solomon check bytes at its end.
 */
public enum EccVersion {
    RS_255_239(0xB74DB7DF8A532F3EL, 255, 16),
    RS_144_128(0x26FF60A600CC8FDEL, 144, 16),
    RS_80_64(0xC7DC0508F3D9B09EL, 80, 16),
    RS_48_32(0x8F056EB4369660EEL, 48, 16),
    RS_255_223(0x6E260B1AC5835FAEL, 255, 32),
    RS_160_128(0xFF94DC634F1CFF4EL, 160, 32),
    RS_96_64(0x1EB7B9CDBC09C00EL, 96, 32),
    RS_64_32(0xDBF869BD2DBB1776L, 64, 32),
    RS_255_191(0x3ADB0C13DEAE2836L, 255, 64),
    RS_192_128(0xAB69DB6A543188D6L, 192, 64),
    RS_128_64(0x4A4ABEC4A724B796L, 128, 64);

    private final long tag;
    private final int blockLength;
    private final int eccLength;

    EccVersion(long tag, int blockLength, int eccLength) {
        this.tag = tag;
        this.blockLength = blockLength;
        this.eccLength = eccLength;
    }

    /** The 64-bit correlation tag, sent least significant bit first. */
    public long getTag() {
        return tag;
    }

    /** Bytes sent after the tag: data and check bytes. */
    public int getBlockLength() {
        return blockLength;
    }

    public int getDataLength() {
        return blockLength - eccLength;
    }

    public int getEccLength() {
        return eccLength;
    }

    /** Index into GaloisField.GENERATORS: 0, 1 or 2 for 16, 32 or 64 check bytes. */
    public int getGeneratorIndex() {
        return eccLength == 16 ? 0 : eccLength == 32 ? 1 : 2;
    }

    /**
     * The smallest block with the given number of check bytes that holds dataLength bytes, or
     * null when there is none.
     */
    public static EccVersion forData(int checkBytes, int dataLength) {
        EccVersion best = null;
        for (EccVersion version : values()) {
            if (version.eccLength == checkBytes && version.getDataLength() >= dataLength
                    && (best == null || version.blockLength < best.blockLength)) {
                best = version;
            }
        }
        return best;
    }

    /** The version whose tag differs from the given 64 bits in at most maxErrors bits, or null. */
    public static EccVersion forTag(long bits, int maxErrors) {
        for (EccVersion version : values()) {
            if (Long.bitCount(version.tag ^ bits) <= maxErrors) {
                return version;
            }
        }
        return null;
    }
}
