/*
 * Static conversions between stored column values and app types. A preference map is stored as
 * JSON through Gson, dates as epoch milliseconds, and severity, message mode and session state as
 * short codes. Null JSON read back and null dates in either direction pass through as null.
 * Unrecognised codes fall back to a default member instead of failing.
 */
package com.prisavia.woad;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prisavia.common.SeverityLevel;

import java.lang.reflect.Type;
import java.util.Date;

public abstract class DatabaseConverters {
    public static PreferenceMap fromJson(String json) {
        if (json != null) {
            Type type = new TypeToken<PreferenceMap>(){}.getType();
            return new Gson().fromJson(json, type);
        }
        return null;
    }

    public static String toJson(PreferenceMap data) {
        return new Gson().toJson(data);
    }

    public static Date longToDate(Long value) {
        return (value != null)? new Date(value) : null;
    }

    public static Long dateToLong(Date date) {
        return (date != null)? date.getTime() : null;
    }

    public static SeverityLevel shortToSeverity(Short value) {
        SeverityLevel result = SeverityLevel.fromCode(value);
        // If fromCode returns null for a stored code, the value reads as SEVERITY_LEVEL_NONE.
        return result == null ? SeverityLevel.SEVERITY_LEVEL_NONE : result;
    }

    public static Short severityToShort(SeverityLevel value) {
        return value.getCode();
    }

    public static SessionConfig.MessageMode shortToMessageDirection(Short value) {
        // Codes 1 to 4 map to explicit modes, and 0 or any other value reads as MESSAGE_TX_AND_RX.
        // messageDirectionToShort writes that mode as 0, so the pair round-trips.
        return switch (value) {
            case 1 -> SessionConfig.MessageMode.MESSAGE_TX_ONLY;
            case 2 -> SessionConfig.MessageMode.MESSAGE_RX_ONLY;
            case 3 -> SessionConfig.MessageMode.MESSAGE_TX_AND_ASK_RX;
            case 4 -> SessionConfig.MessageMode.MESSAGE_ASK_RX;
            default -> SessionConfig.MessageMode.MESSAGE_TX_AND_RX;
        };
    }

    public static Short messageDirectionToShort(SessionConfig.MessageMode value) {
        return switch (value) {
            case MESSAGE_TX_ONLY -> 1;
            case MESSAGE_RX_ONLY -> 2;
            case MESSAGE_TX_AND_ASK_RX -> 3;
            case MESSAGE_ASK_RX -> 4;
            default -> 0;
        };
    }

    /**
     * Uses the same scheme: a stored 5 reads as UNKNOWN, and UNKNOWN is written back as 0.
     */
    public static SessionConfig.SessionState shortToState(Short value) {
        return switch (value) {
            case 1 -> SessionConfig.SessionState.RUNNING;
            case 2 -> SessionConfig.SessionState.STOPPED;
            case 3 -> SessionConfig.SessionState.STOPPING;
            case 4 -> SessionConfig.SessionState.WAITING;
            default -> SessionConfig.SessionState.UNKNOWN;
        };
    }

    public static Short stateToShort(SessionConfig.SessionState value) {
        return switch (value) {
            case RUNNING -> 1;
            case STOPPED -> 2;
            case STOPPING -> 3;
            case WAITING -> 4;
            default -> 0;
        };
    }
}
