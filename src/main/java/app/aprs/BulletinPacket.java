/*
 * Handles bulletin payloads that start with ":BLN" and have ':' at index 10. matches checks that
 * frame, and parse splits it into a one-character id, a blank-trimmed group name and the trimmed
 * text. appendDescription then picks a string resource by the bulletin type parse derived, so it
 * relies on a prior successful parse.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import java.util.Arrays;

public class BulletinPacket extends AprsPacket {

    private enum BulletinType {
        GENERAL_BULLETIN,
        ANNOUNCEMENT,
        GROUP_BULLETIN
    }

    private BulletinType bulletinType = null;
    private String group = null;
    private String bulletinId = null;
    private String message = null;

    BulletinPacket() {}

    @Override
    public boolean parse(Ax25Address2 sourceAddress, byte[] infoBytes) {
        boolean result = false;

        if (infoBytes.length >= 11) {
            // Byte 4 is the id, bytes 5–9 the group and byte 10 the separator. For example,
            // ":BLN3WX   :Storm" gives id "3", group "WX" and message "Storm". parse does not
            // recheck the prefix and relies on matches for it.
            bulletinId = new String(Arrays.copyOfRange(infoBytes, 4, 5));
            group = (new String(Arrays.copyOfRange(infoBytes, 5, 10))).trim();
            if (group.isEmpty()) {
                group = null;
            }
            // With exactly 11 bytes the message is empty.
            if (infoBytes.length > 11) {
                message = (new String(Arrays.copyOfRange(infoBytes, 11, infoBytes.length))).trim();
            } else {
                message = "";
            }

            // A digit id makes a general bulletin, or a group bulletin when a group is named; any
            // other id is an announcement.
            if (Character.isDigit(bulletinId.charAt(0))) {
                if (group == null) {
                    bulletinType = BulletinType.GENERAL_BULLETIN;
                } else {
                    bulletinType = BulletinType.GROUP_BULLETIN;
                }
            } else {
                bulletinType = BulletinType.ANNOUNCEMENT;
            }

            result = true;
        }

        return result;
    }

    @Override
    public boolean matches(byte[] infoBytes) {
        boolean result = false;

        if (infoBytes != null && infoBytes.length >= 11) {
            if (infoBytes[0] == ':' && infoBytes[1] == 'B' && infoBytes[2] == 'L' && infoBytes[3] == 'N' && infoBytes[10] == ':') {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void appendDescription(StringBuilder result, Context context){
        // bulletinType is null before parse and after reset(), and switching on null throws
        // NullPointerException.
        switch (bulletinType) {
            case GENERAL_BULLETIN:
                appendField(result, context.getString(R.string.aprs_general_bulletin, bulletinId, message));
                break;
            case GROUP_BULLETIN:
                appendField(result, context.getString(R.string.aprs_group_bulletin, group, bulletinId, message));
                break;
            case ANNOUNCEMENT:
                appendField(result, context.getString(R.string.aprs_announcement, bulletinId, message));
                break;
        }

    }

    @Override
    protected void reset() {
        super.reset();
        bulletinType = null;
        group = null;
        bulletinId = null;
        message = null;
    }
}
