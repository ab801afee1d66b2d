/*
 * Enumerates log entry categories, each pairing a numeric code with a title string resource and a
 * small icon drawable. The codes are sparse (0–2, 10–11, 20–21, 30–31, 40–42, 99), so a static
 * SparseArray built once at class load maps a stored code back to its constant through fromCode.
 */
package com.prisavia.common;

import android.util.SparseArray;

import androidx.annotation.DrawableRes;

import com.prisavia.woad.R;

public enum SeverityLevel {
    SEVERITY_LEVEL_INFO((short) 0, R.string.SEVERITY_INFO, R.drawable.small_info_icon),
    SEVERITY_LEVEL_WARNING((short) 1, R.string.SEVERITY_WARNING, R.drawable.small_warning_icon),
    SEVERITY_LEVEL_ERROR((short) 2, R.string.SEVERITY_ERROR, R.drawable.small_error_icon),
    SEVERITY_LEVEL_TRAFFIC((short) 10, R.string.SEVERITY_TRAFFIC, R.drawable.small_traffic_icon),
    SEVERITY_LEVEL_APRS((short) 11, R.string.SEVERITY_APRS, R.drawable.small_aprs_icon),
    SEVERITY_LEVEL_PACKET((short) 20, R.string.SEVERITY_PACKET, R.drawable.small_packet_icon),
    SEVERITY_LEVEL_OTHER_PACKET((short) 21, R.string.SEVERITY_OTHER_PACKET, R.drawable.small_other_packet_icon),
    SEVERITY_LEVEL_FBB_0((short) 30, R.string.SEVERITY_FBB_0, R.drawable.small_unknown_packet_icon),
    SEVERITY_LEVEL_FBB_1((short) 31, R.string.SEVERITY_FBB_1, R.drawable.small_unknown_packet_icon),
    SEVERITY_LEVEL_AX25_0((short) 40, R.string.SEVERITY_AX25_0, R.drawable.small_unknown_packet_icon),
    SEVERITY_LEVEL_AX25_1((short) 41, R.string.SEVERITY_AX25_1, R.drawable.small_unknown_packet_icon),
    SEVERITY_LEVEL_AX25_ERROR((short) 42, R.string.SEVERITY_AX25_ERROR, R.drawable.small_unknown_packet_icon),
    /**
     * Reuses the packet title string, so it renders with the same label as SEVERITY_LEVEL_PACKET.
     */
    SEVERITY_LEVEL_NONE((short) 99, R.string.SEVERITY_PACKET, R.drawable.small_unknown_packet_icon);

    /**
     * Declared after the constants but before the static block, so it exists when the block fills
     * it; Java builds all enum constants before running static initializers.
     */
    private static final SparseArray<SeverityLevel> levelsByCode = new SparseArray<>();

    static {
        for (SeverityLevel level : values()) {
            levelsByCode.put(level.getCode(), level);
        }
    }

    private final short code;
    private final int titleRes;
    private final int iconRes;

    SeverityLevel(short code, int titleRes, int iconRes) {
        this.code = code;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    /**
     * Returns null for a code with no constant, e.g. fromCode((short) 5), so callers must handle
     * that.
     */
    public static SeverityLevel fromCode(short code) {
        return levelsByCode.get(code);
    }

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public short getCode() {
        return code;
    }
}
