/*
 * Static helpers used across the app: Maidenhead grid conversion, great-circle distance and
 * bearing, latitude and longitude formatting at several precisions, unit conversions, and checks
 * on callsigns, tactical names and address lists. They also cover hex and printable views of raw
 * data, resource-array lookups and WebView printing. Grid strings go through gridToLatLon into
 * RadianCoordinate values, which angularDistance and computeDistanceBearing consume; toGridSquare
 * goes the other way in the same integer grid units. The only shared mutable state is one Random
 * instance. exportWebViewPdf starts an asynchronous chain that ends when PrintPageClient calls
 * printWebView after the rebuilt page finishes loading.
 */
package com.prisavia.common;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.prisavia.woad.BaseFormWebViewClient;
import com.prisavia.woad.R;
import com.prisavia.woad.PrintAdapterWrapper;
import com.prisavia.woad.TemplateWebView;

import app.aprs.PositionAccuracy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CoordinateUtils {

    // All angles are in radians unless otherwise noted
    private static double angularDistance(RadianCoordinate pointA, RadianCoordinate pointB) {
        // Spherical law of cosines: d is the cosine of the central angle, sin φA sin φB + cos φA
        // cos φB cos(λA − λB).
        double d = Math.sin(pointB.getLatitudeRadians()) * Math.sin(pointA.getLatitudeRadians()) + Math.cos(pointA.getLongitudeRadians() - pointB.getLongitudeRadians()) * Math.cos(pointB.getLatitudeRadians()) * Math.cos(pointA.getLatitudeRadians());

        // Rounding can push d to 1 or just above for identical or very close points, where acos
        // would return NaN, so such pairs count as zero apart.
        if (d >= 1) {
            return 0.0;
        }

        // The central angle is in radians within [0, π]; callers turn it into kilometres by
        // multiplying by 6366.71.
        return Math.acos(d);
    }

    /**
     * Returns the distance in kilometres and the initial bearing from A to B in radians, clockwise
     * from north, within [0, 2π].
     */
    private static GeoPointRounded computeDistanceBearing(RadianCoordinate pointA, RadianCoordinate pointB) {
        double d = angularDistance(pointA, pointB);
        double c;
        // At a pole cos φ is near zero, and the division below would blow up. From the north pole
        // the result is π (south) after the final flip, and from the south pole it is 0 (north).
        if (Math.cos(pointA.getLatitudeRadians()) < ulpOfOne) {
            if (pointA.getLatitudeRadians() > 0) { // pointA is a pole
                c = Math.PI;
            } else {
                c = 2 * Math.PI;
            }
        } else {
            // r is the cosine of the bearing, found from the spherical triangle with the pole as
            // (sin φB − sin φA cos d) / (sin d cos φA).
            double r = (Math.sin(pointB.getLatitudeRadians()) - Math.sin(pointA.getLatitudeRadians()) * Math.cos(d)) / (Math.sin(d) * Math.cos(pointA.getLatitudeRadians()));
            // Rounding can push r just past ±1 for points due north or south, where acos would give
            // NaN; it is held to the range.
            r = Math.max(-1.0, Math.min(1.0, r));
            // A negative sin Δλ puts B west of A, so c = acos r and 2π − c lands in the western
            // half; otherwise c = 2π − acos r and the bearing is acos r. Worked case: A at (0, 0)
            // and B at (0, 0.1) give d = 0.1, r = 0, c = 3π/2, so the bearing is π/2 (due east)
            // and the distance 636.671 km.
            if (Math.sin(pointB.getLongitudeRadians() - pointA.getLongitudeRadians()) < 0 && Math.sin(d) != 0.0) {
                c = Math.acos(r);
            } else {
                if (Math.sin(d) != 0.0) {
                    c = 2 * Math.PI - Math.acos(r);
                } else {
                    // Coincident points (sin d = 0) get c = 2π, which becomes a bearing of 0.
                    c = 2 * Math.PI;
                }
            }
        }

        // GeoPointRounded receives the central angle times 6366.71 as kilometres, and the bearing
        // flipped to 2π − c.
        return new GeoPointRounded(d * 6366.71, 2 * Math.PI - c);
    }

    /**
     * The grid resolves to its south-west corner through gridToLatLon, so distance and bearing
     * point to that corner, not to the centre of the square. Returns null without a current
     * position or when the grid fails validation.
     */
    public static GeoPointRounded distanceBearingTo(RadianCoordinate currentPosition, String targetGridSquare) {
        // Distance and Bearing to another gridsquare
        RadianCoordinate gridSquareLatLonRadians = gridToLatLon(targetGridSquare);
        if (currentPosition == null || gridSquareLatLonRadians == null) {
            return null;
        }

        return computeDistanceBearing(currentPosition, gridSquareLatLonRadians);
    }

    /**
     * Positions are integer grid units: 120 per degree of longitude and 240 per degree of
     * latitude, so 43200 spans each full range. A field is 2400 units (20° of longitude or 10° of
     * latitude), giving 'A' to 'R'.
     */
    private static char fieldChar(long position) {
        return (char)((position % 43200) / 2400 + 'A');
    }

    /**
     * A square is 240 units (2° of longitude, 1° of latitude), one digit from 0 to 9 within its
     * field.
     */
    private static char squareChar(long position) {
        return (char)((position % 2400) / 240 + '0');
    }

    /**
     * A subsquare is 10 units (5′ of longitude, 2.5′ of latitude), giving 'a' to 'x' within its
     * square.
     */
    private static char subsquareChar(long position) {
        return (char)((position % 240) / 10 + 'a');
    }

    /**
     * The extended digit is the single leftover unit (0.5′ of longitude, 0.25′ of latitude), 0 to
     * 9 within its subsquare.
     */
    private static char extendedDigitChar(long position) {
        return (char)((position % 10) + '0');
    }

    /**
     * Gap between 1.0 and the next double, used as the near-zero threshold for cos φ when
     * detecting a pole.
     */
    private static final double ulpOfOne = Math.ulp(1.0);
    /**
     * Accepts 2, 4, 6 or 8 characters: two upper-case field letters A–R, then optionally two
     * digits, then optionally a subsquare pair a–x or A–X in one case, then optionally two more
     * digits. Lower-case field letters do not match.
     */
    private static final Pattern gridPattern = Pattern.compile("([A-R]{2})((([0-9]{2})((([a-x]{2}|[A-X]{2})(([0-9]{2})?))?))?)");
    public static boolean isValidGridSquare(String maidenheadGrid) {
        return gridPattern.matcher(maidenheadGrid).matches();
    }

    /**
     * Returns the south-west corner of the square in radians, or null when gridPattern rejects the
     * string. Worked case: "JN" gives 9 × 2400 = 21600 longitude units and 13 × 2400 = 31200
     * latitude units, that is 0° longitude and 40° latitude.
     */
    public static RadianCoordinate gridToLatLon(String maidenheadGrid) {
        // convert Maidenhead grid to radians
        if (!isValidGridSquare(maidenheadGrid) || maidenheadGrid.length() < 2) {
            return null;
        }

        double fieldLongitude = 0;
        double fieldLatitude = 0;

        // Field Resolution
        fieldLongitude += (long) (maidenheadGrid.toUpperCase().charAt(0) - 'A') * 2400;
        fieldLatitude += (long) (maidenheadGrid.toUpperCase().charAt(1) - 'A') * 2400;
        if (maidenheadGrid.length() >= 4) {
            // Square Resolution
            fieldLongitude += (long) (maidenheadGrid.charAt(2) - '0') * 240;
            fieldLatitude += (long) (maidenheadGrid.charAt(3) - '0') * 240;
            if (maidenheadGrid.length() >= 6) {
                // Subsquare Resolution
                fieldLongitude += (long) (maidenheadGrid.toLowerCase().charAt(4) - 'a') * 10;
                // Lower-casing lets an upper-case subsquare pair such as "MA" count the same as
                // "ma".
                fieldLatitude += (long) (maidenheadGrid.toLowerCase().charAt(5) - 'a') * 10;
                if (maidenheadGrid.length() >= 8) {
                    // Extended Square Resolution
                    fieldLongitude += (long) (maidenheadGrid.charAt(6) - '0');
                    fieldLatitude += (long) (maidenheadGrid.charAt(7) - '0');
                }
            }
        }

        // The datums put unit 0 at the south pole and at −180° longitude.
        double latDatumRadians = -Math.PI / 2;
        double lonDatumRadians = -Math.PI;

        // account for both the two rotational values of grid calculation and
        // convert back to radians
        double latitudeRadians = fieldLatitude / 13750.987083139758 + latDatumRadians;
        // 13750.987… equals 240 units per degree × 180/π and 6875.49… equals 120 × 180/π, so these
        // divisions turn unit sums into radians before the datum shift.
        double longitudeRadians = fieldLongitude / 6875.493541569879 + lonDatumRadians;

        return new RadianCoordinate(latitudeRadians, longitudeRadians);
    }

    /**
     * Values of 2 or less give two characters, 3–4 give four, 5–6 give six and 7 or more give
     * eight. Worked case: latitude 48 and longitude 11 give lon = 191 × 120 = 22920 and lat = 138
     * × 240 = 33120, which yields "JN58ma00" at length 8.
     */
    public static String toGridSquare(double latitude, double longitude, int maximumGridSquareLength) {
        StringBuilder gridSquare = new StringBuilder(8);
        // Adding 180 and taking the modulo twice folds any longitude, negative or beyond ±360,
        // into [0, 360) before scaling. Rounding can still reach 43200, which fieldChar's modulo
        // wraps back to field 'A'.
        long lon = Math.round(((longitude + 180) % 360 + 360) % 360 * 120);
        long lat = Math.round((latitude + 90) * 240);

        // Latitude is not folded, only held to the unit range [0, 43200].
        if (lat < 0) {
            lat = 0;
        } else if (lat > 43200) {
            lat = 43200;
        }

        gridSquare.append(fieldChar(lon));
        gridSquare.append(fieldChar(lat));
        if (maximumGridSquareLength > 2) {
            gridSquare.append(squareChar(lon));
            gridSquare.append(squareChar(lat));

            if (maximumGridSquareLength > 4) {
                gridSquare.append(subsquareChar(lon));
                gridSquare.append(subsquareChar(lat));

                if (maximumGridSquareLength > 6) {
                    gridSquare.append(extendedDigitChar(lon));
                    gridSquare.append(extendedDigitChar(lat));
                }
            }
        }

        return gridSquare.toString();
    }

    /**
     * A DecimalFormat built from a pattern uses the default locale's symbols, so the separator may
     * be a comma, unlike the Locale.US formatters below; 1500 m prints as 1.500 where the
     * separator is a point.
     */
    public static String formatKilometers(long value) {
        // assumes input in meters, and converts to kilometers
        return new DecimalFormat("0.000").format(metersToKilometers(value));
    }

    /**
     * Same three-decimal default-locale format; 2500000 becomes 2.500.
     */
    public static String formatMicroScaled(long value) {
        // scales the input by one millionth
        return new DecimalFormat("0.000").format(micrometersToMeters(value));
    }

    // Convert between distances in meters and kilometers and miles and nautical miles
    private static double metersToKilometers(double micrometers) {
        return micrometers * 0.001;
    }

    /**
     * Widened to double before scaling, so precision holds until the final float cast; 10 miles
     * give about 16.0934.
     */
    public static float milesToKilometers(int miles) {
        return (float) ((double) miles * 1.60934);
    }

    public static float milesToKilometersInt(int miles) {
        return milesToKilometers(miles);
    }

    /**
     * 1.852 km per nautical mile; 10 gives 18.52.
     */
    public static float nauticalMilesToKilometers(double miles) {
        return (float) (miles * 1.852);
    }

    private static double micrometersToMeters(double micrometers) {
        return micrometers * 0.000001;
    }

    public static float inchesToMeters(int inches) {
        return (float) ((double) inches * 0.254);
    }

    /**
     * 2.54 cm per inch; 10 gives 25.4.
     */
    public static float inchesToCentimeters(int inches) {
        return inches * 2.54f;
    }

    public static float inchesToMillimeters(float inches) {
        return 25.4f * inches;
    }

    public static float feetToMeters(float feet) {
        return 0.3048f * feet;
    }

    /**
     * 212 gives (212 − 32) × 5/9 = 100.
     */
    public static float fahrenheitToCelsius(float deg) {
        return (deg - 32) * (5f/9f);
    }

    /**
     * 100 gives 100 × 1.8 + 32 = 212.
     */
    public static double celsiusToFahrenheit(double deg) {
        return (deg * 1.8) + 32f;
    }

    /**
     * Shared generator used by randomAlphanumeric.
     */
    private static final Random random = new Random();
    /**
     * Returns 6 to 11 bullet characters. The length comes from a fresh Random and does not depend
     * on data, which is never read.
     */
    public static String maskedPlaceholder(String data) {
        char[] maskedDisplay = new char[6 + new Random().nextInt(6)];
        Arrays.fill(maskedDisplay, '\u2022');
        return new String(maskedDisplay);
    }

    /**
     * Twelve characters, each drawn from 36 values: 0–9 shift by 48 to '0'–'9' and 10–35 shift by
     * 55 to 'A'–'Z', so 10 + 55 = 65 gives 'A'.
     */
    public static String randomAlphanumeric() {
        char[] ascii = new char[12];
        StringBuilder alphanumeric = new StringBuilder(12);
        for (int i = 0; i < ascii.length; i++) {
            ascii[i] = (char) random.nextInt(36); // 26 characters + 10 digits
        }
        for (char character : ascii) {
            if (character < 10) {
                character += 48; // add to get "0" character;
                alphanumeric.append(character);
            } else {
                character += 55; // add to get "A" character;
                alphanumeric.append(character);
            }
        }
        return alphanumeric.toString();
    }

    public static String formatLongitudeDecimal(double longitude) {
        // wrap the longitude into the range [-180, 180]
        double lon = longitude % 360;
        // Java's % keeps the sign, so the remainder lies in (−360, 360) and one ±360 step brings
        // it into [−180, 180]: 190 becomes −170 and −540 stays −180. It prints with four decimals
        // and a point separator.
        if (lon > 180) {
            lon -= 360;
        } else if (lon < -180) {
            lon += 360;
        }
        return String.format(Locale.US, "%1$3.4f", lon);
    }

    public static String formatLatitudeDecimal(double latitude) {
        double lat = latitude;
        // Latitude is clamped, not wrapped: 95 prints as 90.0000.
        if (lat > 90) {
            lat = 90;
        } else if (lat < -90) {
            lat = -90;
        }
        return String.format(Locale.US, "%1$3.4f", lat);
    }

    public static void appendLongitudeDecimal(StringBuilder stringBuilder, double longitude, Context context) {
        // get the right directional character and decimal format of lon in the range of [0,360], then adjust accodingly
        double lon = (longitude % 360 + 360) % 360;
        boolean lonIsWest = false;
        if (lon >= 180) {
            lonIsWest = true;
            lon -= 360;
        }
        // The Locale.US NumberFormat is cast to DecimalFormat so applyPattern can fix four
        // decimals with a point separator.
        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0.0000");
        stringBuilder.append(decimalFormat.format(Math.abs(lon)));
        if (lonIsWest) stringBuilder.append(context.getString(R.string.west_abbrev)); else stringBuilder.append(context.getString(R.string.east_abbrev));
    }

    public static void appendLatitudeDecimal(StringBuilder stringBuilder, double latitude, Context context) {
        double lat = latitude;
        // No clamping or folding; zero counts as north and only negative values get the south
        // suffix.
        boolean latIsSouth = lat < 0;
        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0.0000");
        stringBuilder.append(decimalFormat.format(Math.abs(lat)));
        if (latIsSouth) stringBuilder.append(context.getString(R.string.south_abbrev)); else stringBuilder.append(context.getString(R.string.north_abbrev));
    }

    /**
     * Writes degrees and decimal minutes as D-MM.MM followed by a hemisphere suffix.
     */
    public static void appendLongitudeDegMin(StringBuilder stringBuilder, double longitude, Context context) {
        double lon = (longitude % 360 + 360) % 360;
        boolean lonIsWest = false;
        if (lon >= 180) {
            lon = lon - 360;
            lonIsWest = true;
        }

        // Rounds to hundredths of a minute (× 6000), then rescales to seconds (× 60 / 100) so the
        // split below works in seconds. Worked case: 10.5° gives 63000, then 37800 s, which is 10
        // degrees with 1800 s left, printed as 10-30.00 and the east suffix.
        lon = Math.round(Math.abs(lon * 6000)) * 60 / 100.0;

        double deg = Math.floor(lon / 3600);
        lon = lon - (deg * 3600);
        double min = lon / 60;
        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0");
        stringBuilder.append(decimalFormat.format(Math.round(deg)));
        stringBuilder.append("-");
        decimalFormat.applyPattern("0.00");
        stringBuilder.append(decimalFormat.format(min));
        if (lonIsWest) stringBuilder.append(context.getString(R.string.west_abbrev)); else stringBuilder.append(context.getString(R.string.east_abbrev));
    }

    public static void appendLatitudeDegMin(StringBuilder stringBuilder, double latitude, Context context) {
        double lat = latitude;
        boolean latIsSouth = lat < 0;

        // Same split after taking the remainder modulo 90: −33.25 gives 199500 hundredths of a
        // minute, then 119700 s, printed as 33-15.00 with the south suffix.
        lat = Math.round(Math.abs(lat % 90 * 6000)) * 60 / 100.0;

        double deg = Math.floor(lat / 3600);
        lat = lat - (deg * 3600);
        double min = lat / 60;
        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0");
        stringBuilder.append(decimalFormat.format(Math.round(deg)));
        stringBuilder.append("-");
        decimalFormat.applyPattern("0.00");
        stringBuilder.append(decimalFormat.format(min));
        if (latIsSouth) stringBuilder.append(context.getString(R.string.south_abbrev)); else stringBuilder.append(context.getString(R.string.north_abbrev));
    }

    /**
     * Degrees always print; minutes print for null, ACCURACY_FULL, ACCURACY_NEAREST_TEN_MINUTES,
     * ACCURACY_NEAREST_MINUTE and ACCURACY_NEAREST_ONE_TENTH_MINUTE. Seconds print only for null,
     * ACCURACY_FULL and ACCURACY_NEAREST_ONE_TENTH_MINUTE, and any other precision shows degrees
     * alone. Symbols and suffixes come from string resources.
     */
    public static String formatLatitudeAccuracy(double latitude, PositionAccuracy precision, Context context){
        StringBuilder stringBuilder = new StringBuilder(8);

        boolean latIsSouth = latitude < 0;

        // The hemisphere comes from the sign first, then the magnitude is capped at 90.
        latitude = Math.abs(latitude);
        if (latitude > 90) {
            latitude = 90;
        }
        // Converts to seconds. Ten-minute precision rounds to sixths of a degree and scales by 600
        // s; the other precisions round to hundredths of a second. Worked cases for 47.62:
        // ten-minute gives 286 × 600 = 171600 s, so 47° 40′; full gives 171432.00 s, so 47° 37′
        // 12.00″.
        latitude = precision == PositionAccuracy.ACCURACY_NEAREST_TEN_MINUTES ? Math.round(latitude * 6) * 600.0 : Math.round(latitude * 360000) / 100.0;

        double deg = Math.floor(latitude / 3600);
        latitude = latitude - (deg * 3600);
        double min = Math.floor(latitude / 60);
        latitude = latitude - (min * 60);

        stringBuilder.append(String.format(Locale.US, "%1$d", Math.round(deg)));
        stringBuilder.append(context.getString(R.string.degree_symbol_text));
        if (precision == null || precision == PositionAccuracy.ACCURACY_FULL || precision == PositionAccuracy.ACCURACY_NEAREST_TEN_MINUTES || precision == PositionAccuracy.ACCURACY_NEAREST_MINUTE || precision == PositionAccuracy.ACCURACY_NEAREST_ONE_TENTH_MINUTE) {
            double minResult = min;
            if (precision == PositionAccuracy.ACCURACY_NEAREST_TEN_MINUTES) {
                minResult = ((double) (Math.round(min / (double) 10))) * 10;
            }
            // %02d pads minutes to two digits, so 5 prints as 05.
            stringBuilder.append(String.format(Locale.US, "%1$02d", Math.round(minResult)));
            stringBuilder.append(context.getString(R.string.minute_symbol_text));
            if (precision == null || precision == PositionAccuracy.ACCURACY_FULL || precision == PositionAccuracy.ACCURACY_NEAREST_ONE_TENTH_MINUTE) {
                // %05.2f pads seconds to width five, so 5.3 prints as 05.30.
                stringBuilder.append(String.format(Locale.US, "%1$05.2f", latitude));
                stringBuilder.append(context.getString(R.string.seconds_symbol_text));
            }
        }
        if (latIsSouth) stringBuilder.append(context.getString(R.string.south_abbrev)); else stringBuilder.append(context.getString(R.string.north_abbrev));

        return stringBuilder.toString();
    }

    /**
     * Longitude twin of formatLatitudeAccuracy with the same precision rules. The value is first
     * folded into [0, 360), and anything from 180 up is treated as west and shifted negative
     * before its magnitude is taken.
     */
    public static String formatLongitudeAccuracy(double longitude, PositionAccuracy precision, Context context){
        StringBuilder stringBuilder = new StringBuilder(8);

        double lon = (longitude % 360 + 360) % 360;
        boolean lonIsWest = false;
        if (lon >= 180) {
            lon = lon - 360;
            lonIsWest = true;
        }

        lon = precision == PositionAccuracy.ACCURACY_NEAREST_TEN_MINUTES ? Math.round(Math.abs(lon * 6)) * 600.0 : Math.round(Math.abs(lon * 360000)) / 100.0;

        double deg = Math.floor(lon / 3600);
        lon = lon - (deg * 3600);
        double min = Math.floor(lon / 60);
        lon = lon - (min * 60);

        stringBuilder.append(String.format(Locale.US, "%1$d", Math.round(deg)));
        stringBuilder.append(context.getString(R.string.degree_symbol_text));
        if (precision == null || precision == PositionAccuracy.ACCURACY_FULL || precision == PositionAccuracy.ACCURACY_NEAREST_TEN_MINUTES || precision == PositionAccuracy.ACCURACY_NEAREST_MINUTE || precision == PositionAccuracy.ACCURACY_NEAREST_ONE_TENTH_MINUTE) {
            double minResult = min;
            if (precision == PositionAccuracy.ACCURACY_NEAREST_TEN_MINUTES) {
                minResult = ((double) (Math.round(min / (double) 10))) * 10;
            }
            stringBuilder.append(String.format(Locale.US, "%1$02d", Math.round(minResult)));
            stringBuilder.append(context.getString(R.string.minute_symbol_text));
            if (precision == null || precision == PositionAccuracy.ACCURACY_FULL || precision == PositionAccuracy.ACCURACY_NEAREST_ONE_TENTH_MINUTE) {
                stringBuilder.append(String.format(Locale.US, "%1$05.2f", lon));
                stringBuilder.append(context.getString(R.string.seconds_symbol_text));
            }
        }
        if (lonIsWest) stringBuilder.append(context.getString(R.string.west_abbrev)); else stringBuilder.append(context.getString(R.string.east_abbrev));

        return stringBuilder.toString();
    }

    /**
     * Latitude and longitude strings at the same precision, joined by one space.
     */
    public static String formatCoordinates(double latitude, double longitude, PositionAccuracy precision, Context context) {
        String result = formatLatitudeAccuracy(latitude, precision, context);
        result += " ";
        result += formatLongitudeAccuracy(longitude, precision, context);
        return result;
    }

    /**
     * Degree and decimal-minute pair from appendLatitudeDegMin and appendLongitudeDegMin,
     * separated by a space.
     */
    public static String formatLatLonDms(double latitude, double longitude, Context context) {
        StringBuilder stringBuilder = new StringBuilder(16);
        appendLatitudeDegMin(stringBuilder, latitude, context);
        stringBuilder.append(" ");
        appendLongitudeDegMin(stringBuilder, longitude, context);
        return stringBuilder.toString();
    }

    /**
     * Builds targetCharacter, then the latitude and longitude magnitudes to six decimals with
     * hemisphere suffixes, then the time in parentheses. Zero counts as north and east here.
     */
    public static String formatPositionLabel(String targetCharacter, String eventTimeDisplay, float latitude, float longitude, Context context) {
        StringBuilder label = new StringBuilder(4);
        label.append(targetCharacter);
        label.append(String.format(Locale.US,"%1$1.6f", Math.abs(latitude)));
        if (latitude >= 0) {
            label.append(context.getString(R.string.north_abbrev));
        } else {
            label.append(context.getString(R.string.south_abbrev));
        }
        label.append(", ");
        label.append(String.format(Locale.US,"%1$1.6f", Math.abs(longitude)));
        if (longitude >= 0) {
            label.append(context.getString(R.string.east_abbrev));
        } else {
            label.append(context.getString(R.string.west_abbrev));
        }
        label.append(" (").append(eventTimeDisplay).append(")");
        return label.toString();
    }

    public static float identityFloat(float f) {
        return f;
    }

    public static int multiplyByTen(int i) {
        return i * 10;
    }

    private static final Pattern debugSuffixPattern = Pattern.compile(".debug", Pattern.LITERAL);
    public static String getVersionName(boolean dev) {
        if (dev) {
            Matcher matcher = debugSuffixPattern.matcher("1.5.17");
            return matcher.replaceAll(Matcher.quoteReplacement(".0"));
        }
        return "1.5.17";
    }

    /**
     * Approximate size of the square in whole kilometres: the distance from its south-west corner
     * to that of the diagonal neighbour one step away in the last pair. Odd and empty lengths return 1, and
     * results under 1 km become 1. Example: "JN00" is compared with "JN11".
     */
    public static int gridResolution(String gridSquare) {
        // based on number of chracters in the grid square
        int charCount = gridSquare.length();
        int result;
        // Odd lengths and the empty string skip the lookup and fall through to 1.
        if (charCount % 2 == 0 && charCount > 0) {
            // An even-length string must pass isValidGridSquare, because a null from either
            // gridToLatLon call goes straight into angularDistance.
            RadianCoordinate gridSquareLatLonRadians = gridToLatLon(gridSquare);
            String smallerGridSquare = "";
            smallerGridSquare = gridSquare.substring(0,charCount - 2);
            // The last pair is stepped against the start character of its level, so the
            // two-character case is upper-cased to meet 'A' and the six-character case lower-cased
            // to meet 'a'. For "JN58" the neighbour is "JN47", 2° of longitude and 1° of latitude
            // away.
            if (charCount == 2){
                smallerGridSquare += decrementGridChars('A', gridSquare.toUpperCase());
            } else if (charCount == 4){
                smallerGridSquare += decrementGridChars('0', gridSquare);
            } else if (charCount == 6){
                smallerGridSquare += decrementGridChars('a', gridSquare.toLowerCase());
            } else if (charCount == 8){
                smallerGridSquare += decrementGridChars('0', gridSquare);
            }
            if (!gridSquare.equalsIgnoreCase(smallerGridSquare)) {
                result = (int) Math.floor(angularDistance(gridSquareLatLonRadians, gridToLatLon(smallerGridSquare)) * 6366.71);
                if (result == 0) {
                    result = 1 ;
                }
            } else {
                result = 1;
            }
        } else {
            result = 1;
        }

        return result;
    }

    /**
     * Returns two characters. Each is the matching character of the last pair moved one step down,
     * or one step up when it already sits at startValue, so the neighbour stays in range; ('a',
     * "JN58ma") gives "lb".
     */
    private static String decrementGridChars(char startValue, String gridSquare) {
        String result;
        if (gridSquare.charAt(gridSquare.length() - 2) != startValue) {
            result = "" + (char) (gridSquare.charAt(gridSquare.length() - 2) - 1);
        } else {
            result = "" + (char) (startValue + 1);
        }

        if (gridSquare.charAt(gridSquare.length() - 1) != startValue) {
            result += (char) (gridSquare.charAt(gridSquare.length() - 1) - 1);
        } else {
            result += (char) (startValue + 1);
        }
        return result;
    }

    /**
     * Does nothing unless the picker's first child is an EditText. Otherwise it clears that
     * field's InputFilters, so typed input is no longer held by them.
     */
    public static void removeInputFilters(NumberPicker picker) {
        final View child = picker.getChildAt(0);
        if (child instanceof EditText) {
            ((EditText)child).setFilters(new InputFilter[0]);
        }
    }

    /**
     * Returns true once the clip is set. A null context or any RuntimeException, such as from a
     * missing clipboard service, gives false.
     */
    public static boolean copyToClipboard(Context context, String label, String text){
        if (context != null) {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
                return true;
            } catch (RuntimeException e) {
                // do nothing
            }
        }
        return false;
    }

    /**
     * Collects the host address text of every interface, skipping loopback when asked and any
     * address containing ':' (the IPv6 form), so only IPv4 strings remain. A SocketException ends
     * the scan and returns whatever was gathered before it.
     */
    public static List localHostAddresses(boolean excludeLoopback) {
        final List<String> result = new ArrayList<>(1);

        try {
            final List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress inetAddress : inetAddresses) {
                    if (excludeLoopback && inetAddress.isLoopbackAddress()){
                        continue;
                    }
                    final String address = inetAddress.getHostAddress();
                    if (address == null || address.indexOf(':') >= 0){
                        continue;
                    }
                    result.add(address);
                }
            }
        } catch (SocketException e) {
            // do nothing
        }

        return result;
    }

    /**
     * True on API 29 and above or without a context, with no permission check there; below that,
     * true unless READ_EXTERNAL_STORAGE is denied.
     */
    public static boolean hasReadStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= 29 || context == null
                || ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Appends "-N" only for a numeric SSID from 1 to 15, so "7" adds "-7" and "16" adds nothing. A
     * null, zero, out-of-range or non-numeric SSID leaves the callsign as it is, and a null
     * callsign gives null.
     */
    public static String appendSsid(String callsign, String ssid) {
        if (callsign == null) {
            return null;
        }
        if (ssid != null) {
            int ssidValue = 0;
            try {
                ssidValue = Integer.parseInt(ssid);
            } catch (NumberFormatException e) {
                // keep zero, no SSID is appended
            }
            if (ssidValue > 0 && ssidValue <= 15) {
                callsign = callsign + "-" + ssidValue;
            }
        }
        return callsign;
    }

    // Returns the entry whose position in the values array matches the given value
    public static String lookupArrayEntry(Context context, int entriesId, int valuesId, String value) {
        // Entries and values are parallel arrays. Different lengths or no match give null, and
        // value must not be null because its equals method is called.
        String[] entries = context.getResources().getStringArray(entriesId);
        String[] values = context.getResources().getStringArray(valuesId);
        int count = entries.length;
        if (count == values.length) {
            for (int i = 0; i < count; i++) {
                if (value.equals(values[i])) {
                    return entries[i];
                }
            }
        }
        return null;
    }

    public static String getPreferenceEntry(SharedPreferences preferences, Context context, int entriesId, int valuesId, String key, int defaultValueId) {
        // Reads the stored value for key, falling back to the string resource defaultValueId, and
        // maps it to its display entry.
        return lookupArrayEntry(context, entriesId, valuesId, preferences.getString(key, context.getString(defaultValueId)));
    }

    /**
     * Splits on semicolons, commas and spaces, and adds each non-empty token, lower-cased if it is
     * an e-mail address and upper-cased otherwise. The first token that is not an e-mail address,
     * a callsign with optional SSID, a tactical name or a 3–10 character alphanumeric is left as
     * the name; the result is then disabled and parsing stops.
     */
    public static MessageState parseAddressList(String addresses) {
        MessageState result = new MessageState();
        String[] tokens = separatorPattern.split(addresses.trim());
        if (tokens.length > 0) {
            result.setCount(0);
            for (String token : tokens) {
                String address = token.trim();
                if (!address.isEmpty()) {
                    result.setName(address);
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    if (!emailPattern.matcher(address).matches()) {
                        Locale locale = Locale.ENGLISH;
                        if (!isValidCallsign(address.toUpperCase(locale), true) && !isValidTacticalName(address.toUpperCase(locale))
                                && !isValidAlphanumeric(address.toUpperCase(locale))) {
                            result.setName(address);
                            result.setEnabled(false);
                            return result;
                        }
                    }
                    if (emailPattern.matcher(address).matches()) {
                        result.addItem(address.toLowerCase(Locale.ENGLISH));
                    } else {
                        result.addItem(address.toUpperCase(Locale.ENGLISH));
                    }
                    if (result.getCount().intValue() != -1) {
                        // Count holds the offset just past the last accepted token in the original
                        // string. The search starts at the previous offset, so repeated tokens
                        // resolve in order. Worked case: "A1B, C2D" gives 0 + 3 = 3, then "C2D" at
                        // index 5 gives 8.
                        result.setCount(addresses.indexOf(address, result.getCount().intValue()) + address.length());
                    }
                }
            }
        }
        return result;
    }

    public static boolean isValidAlphanumeric(String alphanumeric) {
        return alphanumericPattern.matcher(alphanumeric).matches();
    }
    /**
     * Upper-case letters and digits only, 3 to 10 characters.
     */
    private static final Pattern alphanumericPattern = Pattern.compile("^[A-Z0-9]{3,10}$");

    public static boolean isValidCallsign(String callsign, boolean includeSsid) {
        // Input is trimmed before matching but not upper-cased, so callers pass upper case.
        if ((includeSsid && callsignSsidPattern.matcher(callsign.trim()).matches()) ||
            (!includeSsid && callsignPattern.matcher(callsign.trim()).matches())) {
            return true;
        }
        return false;
    }
    /**
     * One to three letters or digits, then a digit, up to three more, and a final letter.
     */
    private static final Pattern callsignPattern = Pattern.compile("[A-Z0-9]{1,3}[0-9][A-Z0-9]{0,3}[A-Z]");
    /**
     * Same shape with an optional suffix "-1" to "-15"; "-0" and "-16" do not match.
     */
    private static final Pattern callsignSsidPattern = Pattern.compile("[A-Z0-9]{1,3}[0-9][A-Z0-9]{0,3}[A-Z]((-)((1[0-5])|([1-9])))?");

    public static boolean isValidTacticalName(String tacticalname) {
        return tacticalNamePattern.matcher(tacticalname).matches();
    }
    /**
     * 3 to 24 characters starting with three letters, followed either by letters only or by
     * letters, a single hyphen and then letters or digits. So "ABC-1" and "ABCDEF" match and "AB"
     * does not.
     */
    private static final Pattern tacticalNamePattern = Pattern.compile("^(?=.{3,24}$)[A-Z]{3}(?:(?=[A-Z]*-)[A-Z]*-([A-Z0-9])*|(?!.*-)[A-Z]*)$");

    /**
     * Null on either side counts as a match. Dot-separated parts compare as integers, so "1.05"
     * matches "1.5", and "*" on either side matches any part: "1.*.17" matches "1.5.17" but
     * "1.6.17" does not. Versions with different part counts are not compared and count as
     * matching. A non-numeric part other than "*" throws NumberFormatException.
     */
    public static boolean versionMatches(final String appVersion, final String configVersion) {
        if (appVersion == null || configVersion == null) {
            return true;
        }
        final String[] localParts = appVersion.split("\\.");
        final String[] remoteParts = configVersion.split("\\.");
        if (localParts.length == remoteParts.length) {
            for (int i = 0; i < localParts.length; i++) {
                if (localParts[i].trim().equals("*") || remoteParts[i].trim().equals("*")) {
                    continue;
                }
                if (!(Integer.parseInt(localParts[i].trim()) == Integer.parseInt(remoteParts[i].trim()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Hands back a BitmapDrawable's own bitmap when it has one. Any other drawable is rendered
     * into a new ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // drawables without an intrinsic size get a single pixel bitmap
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas because draw renders into the drawable's current
        // bounds; this also leaves the drawable with these bounds afterwards.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A null stream gives null. Otherwise every line gets a trailing "\n", decoding uses the
     * platform default charset, and an IOException returns the text read so far; the try block
     * closes the reader and with it the stream.
     */
    public static StringBuilder readStreamToString(InputStream inputStream) {
        if (inputStream != null) {
            StringBuilder stringBuilder = new StringBuilder(8);
            String nextLine;
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                while ((nextLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(nextLine).append("\n");
                }
            } catch (IOException e) {
                // do nothing
            }

            return stringBuilder;
        }
        return null;
    }

    /**
     * Uses sRGB relative luminance with 0.05 already added. luminance / 0.05 is the contrast ratio
     * against black and 1.05 / luminance the ratio against white, and the larger one picks the
     * colour. White gives 21 against 1 (black), black gives 1 against 21 (white), and mid-grey 128
     * about 5.3 against 3.9 (black).
     */
    public static int contrastColor(int color) {
        double luminance = (0.2126f * linearizeChannel(Color.red(color)) +
                            0.7152f * linearizeChannel(Color.green(color)) +
                            0.0722f * linearizeChannel(Color.blue(color)) + 0.05);
        return (luminance / 0.05) > ( 1.05 / luminance) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Removes sRGB gamma from one 0–255 channel: small values are divided by 12.92, the rest use
     * ((v + 0.055) / 1.055)^2.4.
     */
    private static double linearizeChannel(int colorPattern) {
        double dc = colorPattern;
        double value = dc / 255;
        return (value <= 0.03928)
                ? (value / 12.92)
                : Math.pow(((value + 0.055) / 1.055), 2.4);
    }

    /**
     * 48 dp in pixels, so density 2.0 gives 96; without a context it returns 48 unscaled.
     */
    public static int defaultTouchTargetPx(Context context) {
        if (context != null) {
            return (int) (48 * context.getResources().getDisplayMetrics().density);
        }
        return 48;
    }

    /**
     * Matches by fully qualified class name against every entry ActivityManager reports; a null
     * context gives false.
     */
    public static boolean isServiceRunning(final Class serviceClass, final Context context) {
        boolean result = false;
        if (context != null) {
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Printable ASCII passes through. Each character at or below 0x1F or at or above 0x7F becomes
     * [XX] from its low byte, with a space wherever output switches between text and hex, so A,
     * char 1, B becomes "A [01] B".
     */
    public static String toHexDisplay(String data) {
        StringBuilder result = new StringBuilder(16);
        char[] chars = data.toCharArray();
        boolean isText = true;
        for (char character : chars) {
            if (character <= 0x1F || character >= 0x7F) {
                if (isText) {
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    isText = false;
                }
                result.append(String.format("[%02X]", (byte) character));
            } else {
                if (!isText) {
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    isText = true;
                }
                result.append(character);
            }
        }
        return result.toString();
    }

    /**
     * Printable bytes 32–126 pass through. Each run of other bytes, including every negative one,
     * is written as joined hex inside one pair of brackets, so bytes 41 00 FF 42 give "A[00FF]B";
     * a trailing run is closed after the loop.
     */
    public static String bytesToPrintableString(byte[] data) {
        StringBuilder result = new StringBuilder(data.length);
        boolean isText = true;
        for (byte b : data) {
            if (b >= 32 && b <= 126) {
                if (!isText) {
                    result.append("]");
                    isText = true;
                }
                result.append((char) b);
            } else {
                if (isText) {
                    result.append("[");
                    isText = false;
                }
                // %02X on a byte prints its unsigned value, so −1 gives FF.
                result.append(String.format("%02X", b));
            }
        }
        if (!isText) {
            result.append("]");
        }
        return result.toString();
    }

    private static final byte[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Two upper-case digits per byte: masking with 0xFF gives 0–255, the high nibble picks the
     * first digit and the low nibble the second, so 0xAB gives "AB".
     */
    public static String bytesToHex(byte[] bytes) {
        byte[] hexChars = new byte[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Same bracketed hex runs as bytesToPrintableString, but over chars. A char above 0xFF shows
     * only its low byte, and a char of 0xE9 becomes "[E9]".
     */
    public static String escapeNonPrintable(String data) {
        StringBuilder out = new StringBuilder(data.length());
        boolean isText = true;
        for (int i = 0; i < data.length(); i++) {
            char character = data.charAt(i);
            if (character >= 32 && character <= 126) {
                if (!isText) {
                    out.append("]");
                    isText = true;
                }
                out.append(character);
            } else {
                if (isText) {
                    out.append("[");
                    isText = false;
                }
                out.append(String.format("%02X", (byte) character));
            }
        }
        if (!isText) {
            out.append("]");
        }
        return out.toString();
    }

    /**
     * Appends nothing for a null or empty payload. ISO control bytes other than CR and LF are
     * counted: with none, the text shows in brackets with controls turned into spaces and trimmed;
     * otherwise only the byte count shows. So "hi" plus CR LF gives " info: [hi] ", while a
     * payload with a zero byte gives the count form.
     */
    public static void appendBinaryInfo(StringBuilder frame, byte[] payload) {
        if (payload != null && payload.length > 0) {
            int dataBytesCount = 0;
            StringBuilder ascData = new StringBuilder(16);
            for (byte data : payload) {
                if (Character.isISOControl(data)) {
                    ascData.append(' ');
                    if (data != 0x0a && data != 0x0d) {
                        dataBytesCount++;
                    }
                } else {
                    ascData.append((char) data);
                }

            }
            frame.append(" info: ");
            if (dataBytesCount == 0) {
                frame.append("[");
                frame.append(ascData.toString().trim());
                frame.append("] ");
            } else {
                frame.append("[");
                frame.append(payload.length).append(" bytes");
                frame.append("]");
            }
        }
    }

                              /**
                               * Matches a whole string wrapped in the same quote character at both
                               * ends, checked by backreference; '.' does not cross line breaks, so
                               * multi-line text is left as it is.
                               */
                              private static final Pattern quotedPattern = Pattern.compile("^(['\"])(.*)\\1$");
    /**
     * 'abc' and "abc" both become abc, while a mismatched pair is returned unchanged.
     */
    public static String unquote(String message) {
        return CoordinateUtils.quotedPattern.matcher(message).replaceAll("$2");
    }

    /**
     * A null target returns the list untouched. Otherwise the list is rebuilt from splitList,
     * without duplicates and without the trimmed target (compared ignoring case), and joined with
     * ';' whatever separators the input used.
     */
    public static String removeFromList(String sourceList, String target) {
        if (target != null) {
            target = target.trim();
            return joinExcludingValue(splitList(sourceList), target);
        }
        return sourceList;
    }

    public static String joinExcluding(List list, String term) {
        final String[] stringArray = new String[list.size()];
        list.toArray(stringArray);
        return joinExcludingValue(stringArray, term);
    }

    /**
     * Iterates a HashSet, so duplicates collapse before trimming and the output order is not the
     * input order.
     */
    private static String joinExcludingValue(String[] array, String excludeValue) {
        final Set _set = new HashSet(Arrays.asList(array));
        final StringBuilder result = new StringBuilder(8);
        final Iterator iterator = _set.iterator();
        while(iterator.hasNext()) {
            final String item = ((String)iterator.next()).trim();
            if (!item.equalsIgnoreCase(excludeValue)) {
                result.append(item);
                if (iterator.hasNext()) {
                    result.append(";");
                }
            }
        }
        return result.toString();
    }

    /**
     * Each separator splits on its own, so "a, b" yields "a", "" and "b". Trailing empty strings
     * are dropped by split, and an empty input gives one empty string.
     */
    public static String[] splitList(String list) {
        return separatorPattern.split(list.trim());
    }
    private static final Pattern separatorPattern = Pattern.compile("[;, ]");

    /**
     * Package-level entry point that PrintPageClient calls once its page has loaded.
     */
    static boolean printWebView(WebView webView, Context context, String fileName) {
        return printWebPage(webView, context, fileName);
    }

    /**
     * Returns true once a PrintJob is created. It gives false when the device lacks printing
     * support, no PrintManager is available, or no adapter or job results.
     */
    private static boolean printWebPage(WebView webView, Context context, String fileName) {
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
            // The adapter's document name is a fixed prefix, the current date formatted by
            // DateFormatUtils, and fileName with a trailing ".html" removed; the print job itself
            // is named by the unmodified fileName.
            String jobName = "WoAD_template_" + DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME) + "_" + fileName;
            final PrintManager printManager = ((PrintManager) context.getSystemService(Context.PRINT_SERVICE));
            if (printManager != null) {
                if (jobName.endsWith(".html")) {
                    jobName = jobName.substring(0, jobName.length() - 5);
                }
                PrintDocumentAdapter printDocumentAdapter = null;
                // Before Lollipop the adapter factory takes no name, so the document name built
                // above goes unused there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    printDocumentAdapter = webView.createPrintDocumentAdapter(jobName);
                } else {
                    printDocumentAdapter = webView.createPrintDocumentAdapter();
                }
                if (printDocumentAdapter != null) {
                    PrintJob printJob = printManager.print(fileName, new PrintAdapterWrapper(printDocumentAdapter), new PrintAttributes.Builder().build());
                    if (printJob != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Saves the current page as a web archive in the app's files directory. The save callback then
     * builds a separate WebView with the source's layout parameters, restores the saved bundle
     * into it and loads the HTML. Printing happens after this method returns, when PrintPageClient
     * sees the new page finish loading.
     */
    public static boolean exportWebViewPdf(WebView webView, Context context, String fileName, String html) {
        if (webView != null && context != null) {
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            // Only a TemplateWebView supplies saved form state; other views give null, which also
            // skips the form filling below.
            Bundle bundle = (webView instanceof TemplateWebView) ? ((TemplateWebView) webView).getBundle() : null;

            webView.saveWebArchive(context.getFilesDir().getAbsolutePath() + File.separator + "save_to_pdf.mht",
                false,
                (value) -> {
                    final WebView pageView = new WebView(context);

                    // One-element array shared with PrintPageClient, so the client can mark
                    // printing as started and ignore later page-finished events.
                    final boolean[] loaded = new boolean[1];
                    loaded[0] = false;
                    PrintPageClient printPageClient = new PrintPageClient(loaded, pageView, context, fileName);

                    WebSettings webSettings = pageView.getSettings();
                    if (webSettings != null) {
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setLoadWithOverviewMode(false);
                        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
                        webSettings.setUseWideViewPort(false);
                        webSettings.setDomStorageEnabled(true);
                        webSettings.setAllowFileAccess(true);
                        webSettings.setDatabaseEnabled(true);
                    }

                    pageView.setWebViewClient(printPageClient);
                    pageView.setLayoutParams(layoutParams);

                    // restore the state of the source view into the print view
                    pageView.restoreState(bundle);

                    // fall back to loading the HTML directly when the template view cannot load it
                    if (html != null) {
                        if (!TemplateWebView.loadHtml(pageView, context, html)) {
                            // loadData with the "base64" encoding decodes the content before
                            // showing it, so no character in the HTML needs URL escaping.
                            String base64_report = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
                            pageView.loadData(base64_report, "text/html", "base64");
                        }
                    }

                    if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
                        // Runs once the content present at this point has been drawn, and the id 0
                        // matches the request id passed here. Form fields are then filled from the
                        // bundle and submit buttons hidden, which is why a saved bundle is needed.
                        WebViewCompat.postVisualStateCallback(pageView, 0L, id -> {
                            if (id == 0 && bundle != null) {
                                BaseFormWebViewClient.fillFormFields(bundle, pageView, false);
                                BaseFormWebViewClient.hideSubmitButtons(pageView);
                            }
                        });
                    }
                });
        }
        return false;
    }

    /**
     * Returns the entry of the labels array that stands at the index of the value in the values
     * array, or the value itself where the values array lacks it.
     */
    public static String translateOption(Context context, int labelsArrayId, int valuesArrayId, String value) {
        String[] labels = context.getResources().getStringArray(labelsArrayId);
        String[] values = context.getResources().getStringArray(valuesArrayId);
        // Stops at the shorter array, so mismatched lengths cannot overrun; a null value never
        // matches and comes back as null.
        for (int i = 0; i < values.length && i < labels.length; i++) {
            if (values[i].equals(value))
                return labels[i];
        }
        return value;
    }
}
