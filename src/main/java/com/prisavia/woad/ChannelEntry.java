/*
 * Describes a radio channel: station callsign, frequency, mode, optional radio details, and the
 * distance and bearing from a given location. An entry can be built from a JSON object, copied,
 * rebuilt from a "callsign|frequency|mode" key, or parceled. The key, equals and hashCode all
 * depend on callsign, frequency and mode. Static helpers turn mode integers into label and
 * description resources and display text.
 */
package com.prisavia.woad;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.GeoPointRounded;
import com.prisavia.common.RadianCoordinate;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelEntry implements Parcelable {
    /////////////////////////////////////////////////////////
    // If you make changes to this class, make sure you update
    // the copy constructor below with the new items added!
    /////////////////////////////////////////////////////////
    public long timestamp;
    /**
     * Creation time; the JSON constructor takes it from the caller, and the other plain
     * constructors use the current time.
     */
    public long created;
    public String callsign;
    public String baseCallsign;
    public String gridSquare;
    public long frequency;
    public int mode;
    public int baud;
    public int power;
    public int height;
    public int gain;
    public int direction;
    public String operatingHours;
    public String serviceCode;
    public String locator;
    /**
     * distance and bearing come from CoordinateUtils.distanceBearingTo and are 0 when no result is
     * available.
     */
    public int distance;
    public int bearing;
    /**
     * Lookup key "callsign|frequency|mode"; it is empty in the default constructor.
     */
    public String key;

    /**
     * The pipe is escaped because | is a regex alternation character; unescaped, split would not
     * break on it.
     */
    private static final Pattern PIPE_PATTERN = Pattern.compile("\\|");

    /**
     * Copies field by field. Any new field must be added here, in writeToParcel and in the Parcel
     * constructor.
     */
    public ChannelEntry(ChannelEntry theCopy) {
        this.key = theCopy.key;
        this.timestamp = theCopy.timestamp;
        this.created = theCopy.created;
        this.callsign = theCopy.callsign;
        this.baseCallsign = theCopy.baseCallsign;
        this.gridSquare = theCopy.gridSquare;
        this.frequency = theCopy.frequency;
        this.mode = theCopy.mode;
        this.baud = theCopy.baud;
        this.power = theCopy.power;
        this.height = theCopy.height;
        this.gain = theCopy.gain;
        this.direction = theCopy.direction;
        this.operatingHours = theCopy.operatingHours;
        this.serviceCode = theCopy.serviceCode;
        this.locator = theCopy.locator;
        this.distance = theCopy.distance;
        this.bearing = theCopy.bearing;
    }

    /**
     * callsign starts as "" rather than null, because equals calls callsign.equals.
     */
    public ChannelEntry() {
        this.timestamp = new Date().getTime();
        this.created = new Date().getTime();
        this.callsign = "";
        this.baseCallsign = null;
        this.gridSquare = null;
        this.frequency = 0;
        this.mode = 0;
        this.baud = 0;
        this.power = 0;
        this.height = 0;
        this.gain = 0;
        this.direction = 0;
        this.operatingHours = null;
        this.serviceCode = null;
        this.locator = null;
        this.distance = 0;
        this.bearing = 0;
        this.key = "";
    }

    /**
     * Callsign, ServiceCode, Frequency and Mode are required, and a missing one throws
     * JSONException. Every other value falls back to a default.
     */
    public ChannelEntry(JSONObject jsonObject, String locator, RadianCoordinate location, long created) throws JSONException {
        this.timestamp = new Date().getTime();
        this.created = created;
        this.baseCallsign = null;
        this.gridSquare = null;
        this.operatingHours = null;

        this.baud = 0;
        this.power = 0;
        this.height = 0;
        this.gain = 0;
        this.direction = 0;

        try {
            String tsString = jsonObject.getString("Timestamp");
            // Takes characters at index 5 up to 18 (14 characters) and parses them as a long. A
            // short string, a missing key or non-digits leave the current time in place.
            tsString = tsString.substring(5, 19);
            this.timestamp = Long.parseLong(tsString);
        } catch (IndexOutOfBoundsException | JSONException | NumberFormatException ex) {
            // Keep the current time as the timestamp
        }
        this.callsign = jsonObject.getString("Callsign");
        try {
            this.baseCallsign = jsonObject.getString("BaseCallsign");
        } catch (JSONException ex) {
            // Swallow the exception and leave the base callsign null
        }
        try {
            this.gridSquare = jsonObject.getString("GridSquare");
        } catch (JSONException ex) {
            // Ignore the missing grid square, see next
        }
        // The alternate "Gridsquare" spelling is tried only when "GridSquare" is missing.
        if (null == this.gridSquare) {
            try {
                this.gridSquare = jsonObject.getString("Gridsquare");
            } catch (JSONException ex) {
                // Ignore the missing grid square, see next
            }
        }
        // Example: "FN31PR" becomes "FN31pr", while a 4-character "FN31" is unchanged. A missing
        // or invalid value becomes "", so the distance calculation below receives "" rather than
        // null.
        if (null != this.gridSquare && CoordinateUtils.isValidGridSquare(this.gridSquare)) {
            // Show the subsquare letters in lower case
            if (this.gridSquare.length() >= 6) {
                this.gridSquare = this.gridSquare.substring(0, 4)
                        + this.gridSquare.substring(4, 6).toLowerCase()
                        + this.gridSquare.substring(6);
            }
        } else {
            // If it isn't a valid grid square, reset the value to empty.
            this.gridSquare = "";
        }
        try {
            this.operatingHours = jsonObject.getString("OperatingHours");
        } catch (JSONException ex) {
            // Swallow the exception.
        }
        // "Hours" is the fallback key when "OperatingHours" is missing.
        if (null == this.operatingHours) {
            try {
                this.operatingHours = jsonObject.getString("Hours");
            } catch (JSONException ex) {
                // Swallow the exception.
            }
        }
        this.serviceCode = jsonObject.getString("ServiceCode");
        this.frequency = jsonObject.getLong("Frequency");
        this.mode = jsonObject.getInt("Mode");
        // One try covers all five reads, so the first missing key stops the rest. If Height is
        // absent, Height, Power, Gain and Direction all stay 0 even when present.
        try {
            this.baud = jsonObject.getInt("Baud");
            this.height = jsonObject.getInt("Height");
            this.power = jsonObject.getInt("Power");
            this.gain = jsonObject.getInt("Gain");
            this.direction = jsonObject.getInt("Direction");
        } catch (JSONException ex) {
            // Swallow the exception, these values may be missing.
        }
        this.locator = locator;

        // Distance is taken from the result's latitude field and bearing from its longitude in
        // degrees; a null result gives 0 for both.
        GeoPointRounded distanceBearing = CoordinateUtils.distanceBearingTo(location, this.gridSquare);
        if (null != distanceBearing) {
            this.distance = distanceBearing.getLatitude();
            this.bearing = distanceBearing.getLongitudeDegrees();
        } else {
            this.distance = 0;
            this.bearing = 0;
        }

        // Built last, once callsign, frequency and mode are set.
        this.key = this.buildKey();
    }

    // Translate a requested baud value
    static int baudFromList(List list) {
        int baud = 0;
        if (null != list && !list.isEmpty()) {
            int u = (Integer) list.get(0);
            switch (u) {
                case 0: {
                    baud = 1200;
                    break;
                }
                case 1: {
                    baud = 2400;
                    break;
                }
                case 2: {
                    baud = 4800;
                    break;
                }
                case 3: {
                    baud = 9600;
                    break;
                }
                default: {
                    // Other modes have no baud value
                    break;
                }
            }
        }
        return baud;
    }

    // Translate a requested mode value
    private static int modeLabelResOf(int mode) {
        int modeLabelRes = R.string.channel_mode_p2p;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 51:
            case 52:
                modeLabelRes = R.string.channel_mode_pk;
                break;
            case 30:
            case 40:
            case 41:
            case 42:
            case 43:
            case 50:
            case 53:
            case 54: {
                modeLabelRes = R.string.channel_mode_p2p;
                break;
            }
            default: {
                break;
            }
        }

        return modeLabelRes;
    }

    /**
     * Uses only the first element; a null or empty list gives the p2p label.
     */
    static int modeLabelResFromList(List list) {
        int modeLabelRes = R.string.channel_mode_p2p;
        if (null != list && !list.isEmpty()) {
            modeLabelRes = modeLabelResOf((Integer) list.get(0));
        }

        return modeLabelRes;
    }

    /**
     * Helper method to return the translated label resource of the rate
     *
     * @return The label resource
     */
    private static int rateLabelResOf(int mode) {
        int labelRes = R.string.channel_default_speed_unknown;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3: {
                labelRes = R.string.channel_default_speed;
                break;
            }
            default: {
                labelRes = R.string.channel_default_speed_unknown;
                break;
            }
        }

        return labelRes;
    }

    /**
     * Uses only the first element; a null or empty list gives the unknown label.
     */
    static int rateLabelResFromList(List list) {
        int labelRes = R.string.channel_default_speed_unknown;
        if (null != list && !list.isEmpty()) {
            int labelMode = (Integer) list.get(0);
            labelRes = rateLabelResOf(labelMode);
        }

        return labelRes;
    }

    /**
     * Helper method to construct the key from the callsign, frequency and mode.
     *
     * @return The key to use to look up a channel
     */
    private String buildKey() {
        return formatKey(callsign, frequency, mode);
    }

    /**
     * Format a key given a channel consisting of callsign, frequency, mode.
     *
     * @param callsign  Callsign part of the channel
     * @param frequency Frequency part of the channel
     * @param mode      Transport mode
     * @return The key to use to look up a channel
     */
    public static String formatKey(String callsign, Long frequency, Integer mode) {
        // Locale.US keeps the digits ASCII whatever the device locale is. Example: "CALL",
        // 3585000, 0 gives "CALL|3585000|0".
        return String.format(Locale.US, "%1$s|%2$d|%3$d", callsign, frequency, mode);
    }

    /**
     * Creates a ChannelEntry from a key.
     *
     * @param key The logical primary key to the table
     * @return The constructed entry, or null if the key does not have three parts.
     */
    public static ChannelEntry fromKey(String key) {
        ChannelEntry result = null;

        // A callsign containing a pipe gives more than 3 parts, so null is returned. Trailing
        // empty parts are dropped, so "CALL|100|" gives 2 parts and also null. An unparseable
        // frequency or mode stays 0, and the key is kept exactly as given.
        String[] split = PIPE_PATTERN.split(key);
        if (split.length == 3) {
            result = new ChannelEntry();
            result.callsign = split[0];
            try {
                result.frequency = Long.parseLong(split[1]);
            } catch (NumberFormatException ex) {
                // Do nothing
            }
            try {
                result.mode = Integer.parseInt(split[2]);
            } catch (NumberFormatException ex) {
                // Do nothing
            }
            result.key = key;
        }

        return result;
    }

    /**
     * Return the mode text.
     *
     * @param context Activity context.
     * @return The friendly name of the mode for UI display
     */
    public String modeText(Context context) {
        String result;

        // Modes 0–3 show the baud number, 11–20 show P-level lists, and 40–43 show fixed numbers.
        // Modes 50–54 use string resources; 30 and unlisted modes give "".
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
            case 3: {
                result = String.format(Locale.getDefault(), "%1$d", this.baud);
                break;
            }
            case 20:
                result = "P4";
                break;
            case 19:
                result = "P4, P3";
                break;
            case 18:
                result = "P4, P3, P2";
                break;
            case 17:
                result = "P4, P3, P2, P1";
                break;
            case 16:
                result = "P3";
                break;
            case 15:
                result = "P3, P2";
                break;
            case 14:
                result = "P2";
                break;
            case 13:
                result = "P3, P2, P1";
                break;
            case 12:
                result = "P2, P1";
                break;
            case 11:
                result = "P1";
                break;
            case 30:
                result = "";
                break;
            case 40:
                result = "200";
                break;
            case 41:
                result = "500";
                break;
            case 42:
                result = "1000";
                break;
            case 43:
                result = "2000";
                break;
            case 50:
                result = context.getString(R.string.channel_mode_vara_hf);
                break;
            case 51:
                result = context.getString(R.string.channel_mode_vara_fm_narrow);
                break;
            case 52:
                result = context.getString(R.string.channel_mode_vara_fm_wide);
                break;
            case 53:
                result = context.getString(R.string.channel_mode_vara_hf_500);
                break;
            case 54:
                result = context.getString(R.string.channel_mode_vara_hf_2750);
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    @Override
    public boolean equals(Object theOther) {
        boolean rc = false;
        // An identical reference is equal right away. Otherwise callsign, frequency and mode must
        // all match, and callsign must be non-null on this side.
        if (this != theOther) {
            if (theOther instanceof ChannelEntry) {
                ChannelEntry channelEntry = (ChannelEntry) theOther;
                if (this.callsign.equals(channelEntry.callsign) &&
                        this.frequency == channelEntry.frequency &&
                        this.mode == channelEntry.mode) {
                    rc = true;
                }
            }
        } else {
            rc = true;
        }
        return rc;
    }

    public int modeLabelRes() {
        return modeLabelResOf(this.mode);
    }

    @Override
    public int hashCode() {
        // Casting frequency to int drops its high 32 bits. Equal entries share frequency and mode,
        // so they still get the same hash.
        return (int) this.frequency + this.mode;
    }

    public int rateLabelRes() {
        return rateLabelResOf(this.mode);
    }

    String frequencyText() {
        String frequencyText;
        // Modes 0–3, 51 and 52 use formatMicroScaled; every other mode uses formatKilometers.
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 51:
            case 52: {
                frequencyText = CoordinateUtils.formatMicroScaled(this.frequency);
                break;
            }
            default: {
                frequencyText = CoordinateUtils.formatKilometers(this.frequency);
                break;
            }
        }
        return frequencyText;
    }

    int descriptionRes() {
        // Unlisted modes keep the p2p description.
        int descriptionRes = R.string.channel_description_p2p;
        switch (this.mode) {
            case 30:
                descriptionRes = R.string.channel_description_torsavo_winlink;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                descriptionRes = R.string.channel_description_pk;
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                descriptionRes = R.string.channel_description_p2_packet;
                break;
            case 50:
            case 53:
            case 54:
                descriptionRes = R.string.channel_description_p2_vara;
                break;
            case 51:
            case 52:
                descriptionRes = R.string.channel_description_pk_vara;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                descriptionRes = R.string.channel_description_p2_winepack;
                break;
            default:
                break;
        }

        return descriptionRes;
    }

    /**
     * gridSquare is left unchanged; only the locator, distance and bearing are recomputed, exactly
     * as in the JSON constructor.
     */
    public void updateLocation(String locator, RadianCoordinate location) {
        // Update the locator and recompute the bearing and distance values.
        this.locator = locator;
        GeoPointRounded distanceBearing = CoordinateUtils.distanceBearingTo(location, this.gridSquare);
        if (null != distanceBearing) {
            this.distance = distanceBearing.getLatitude();
            this.bearing = distanceBearing.getLongitudeDegrees();
        } else {
            this.distance = 0;
            this.bearing = 0;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor read by read.
        dest.writeString(this.key);
        dest.writeLong(this.timestamp);
        dest.writeLong(this.created);
        dest.writeString(this.callsign);
        dest.writeString(this.baseCallsign);
        dest.writeString(this.gridSquare);
        dest.writeLong(this.frequency);
        dest.writeInt(this.mode);
        dest.writeInt(this.baud);
        dest.writeInt(this.power);
        dest.writeInt(this.height);
        dest.writeInt(this.gain);
        dest.writeInt(this.direction);
        dest.writeString(this.operatingHours);
        dest.writeString(this.serviceCode);
        dest.writeString(this.locator);
        dest.writeInt(this.distance);
        dest.writeInt(this.bearing);
    }

    /**
     * Reads fields in the same order writeToParcel writes them, starting with the key.
     */
    public ChannelEntry(Parcel in) {
        this.key = in.readString();
        this.timestamp = in.readLong();
        this.created = in.readLong();
        this.callsign = in.readString();
        this.baseCallsign = in.readString();
        this.gridSquare = in.readString();
        this.frequency = in.readLong();
        this.mode = in.readInt();
        this.baud = in.readInt();
        this.power = in.readInt();
        this.height = in.readInt();
        this.gain = in.readInt();
        this.direction = in.readInt();
        this.operatingHours = in.readString();
        this.serviceCode = in.readString();
        this.locator = in.readString();
        this.distance = in.readInt();
        this.bearing = in.readInt();
    }

    public static final Creator<ChannelEntry> CREATOR = new Creator<ChannelEntry>() {
        @Override
        public ChannelEntry createFromParcel(Parcel in) {
            return new ChannelEntry(in);
        }

        @Override
        public ChannelEntry[] newArray(int size) {
            return new ChannelEntry[size];
        }
    };
}
