/*
 * Downloads a point forecast over HTTP and turns its JSON into compact comma-separated text
 * records. fetch builds the query URL, opens the connection and hands the body to a chain of
 * streaming readers: readRoot, then readGeometry and readFeature, then readMeta and
 * readTimeseries, then readData, readTimeStep, readSymbol and readDetails. These readers share
 * state only through instance fields, which they fill as tokens arrive. readTimeseries clears the
 * per-step fields for each array element and then appends that element's buildRecord output. fetch
 * then puts a header record in front of the step records in result, stores any exception message
 * in errorMessage and returns the HTTP status.
 */
package app.weather;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * All parsing state lives in instance fields, so an instance should run one fetch at a time; the
 * shared SimpleDateFormat is not thread-safe either.
 */
public final class ForecastClient {

    /**
     * Values from the "instant" details of the current time step; null means the value was absent
     * and is written as an empty field.
     */
    private Double temperature;
    private Double windDirection;
    private Double windSpeed;
    private Double windGust;

    /**
     * Values from the "next_1_hours" block of the current time step.
     */
    private Double precipitation1h;
    private Double probability1h;
    private Integer symbol1h;

    /**
     * Values from the "next_6_hours" block of the current time step.
     */
    private Double precipitation6h;
    private Double probability6h;
    private Double minTemperature6h;
    private Double maxTemperature6h;
    private Integer symbol6h;

    /**
     * Whole hours from the first time step to the current one; while null, buildRecord emits
     * nothing for the step.
     */
    private Long stepHours;
    /**
     * The 'Z' is matched as a literal, and the constructor sets the format's time zone to UTC.
     * Only differences between parsed times are used.
     */
    private final DateFormat timeFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    /**
     * Taken from meta.updated_at and placed second in the header record.
     */
    private String updatedAt = null;
    private final double latitude;
    private final double longitude;
    private final Integer altitude;
    /**
     * Coordinates as text, exactly as the response geometry gives them, so the header repeats the
     * server's values rather than the requested doubles.
     */
    private String latitudeText;
    private String longitudeText;
    private String altitudeText;
    /**
     * Raw time string of the first time step, copied into the header record.
     */
    private String startTime;
    /**
     * Concatenated step records; stays null until a timeseries array is read, and fetch builds
     * result only when it is set.
     */
    private String forecastData;
    /**
     * Milliseconds for the If-Modified-Since request header; zero or below sends no such header.
     */
    private final long ifModifiedSince;
    /**
     * Null until a response has been parsed into a header record plus step records.
     */
    public String result;
    /**
     * Starts empty and receives the message of the last caught I/O or URL exception.
     */
    public String errorMessage;
    /**
     * The forecast service; the setting weather_forecast_url may point it at another server.
     */
    public String serviceUrl = "https://api.met.no/weatherapi/locationforecast/2.0/complete";

    /**
     * Stores the request parameters, clears all parse state and fills the table from symbol names
     * to numeric codes 0 to 82, the same numbers SymbolIconMap uses as keys.
     */
    public ForecastClient(double latitude, double longitude, Integer altitude, long ifModifiedSince) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        latitudeText = null;
        longitudeText = null;
        altitudeText = null;
        startTime = null;
        forecastData = null;
        this.ifModifiedSince = ifModifiedSince;
        result = null;
        errorMessage = "";
        // Without UTC, the default zone's daylight-saving shifts could add or remove an hour from
        // the differences between parsed step times.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Leaves every per-step field null before any response has been read.
        resetValues();
        symbolCodes = new HashMap<>(89);
        symbolCodes.put("clearsky_day", 0);
        symbolCodes.put("clearsky_night", 1);
        symbolCodes.put("clearsky_polartwilight", 2);
        symbolCodes.put("cloudy", 3);
        symbolCodes.put("fair_day", 4);
        symbolCodes.put("fair_night", 5);
        symbolCodes.put("fair_polartwilight", 6);
        symbolCodes.put("fog", 7);
        symbolCodes.put("heavyrain", 8);
        symbolCodes.put("heavyrainandthunder", 9);
        symbolCodes.put("heavyrainshowersandthunder_day", 10);
        symbolCodes.put("heavyrainshowersandthunder_night", 11);
        symbolCodes.put("heavyrainshowersandthunder_polartwilight", 12);
        symbolCodes.put("heavyrainshowers_day", 13);
        symbolCodes.put("heavyrainshowers_night", 14);
        symbolCodes.put("heavyrainshowers_polartwilight", 15);
        symbolCodes.put("heavysleet", 16);
        symbolCodes.put("heavysleetandthunder", 17);
        symbolCodes.put("heavysleetshowersandthunder_day", 18);
        symbolCodes.put("heavysleetshowersandthunder_night", 19);
        symbolCodes.put("heavysleetshowersandthunder_polartwilight", 20);
        symbolCodes.put("heavysleetshowers_day", 21);
        symbolCodes.put("heavysleetshowers_night", 22);
        symbolCodes.put("heavysleetshowers_polartwilight", 23);
        symbolCodes.put("heavysnow", 24);
        symbolCodes.put("heavysnowandthunder", 25);
        symbolCodes.put("heavysnowshowersandthunder_day", 26);
        symbolCodes.put("heavysnowshowersandthunder_night", 27);
        symbolCodes.put("heavysnowshowersandthunder_polartwilight", 28);
        symbolCodes.put("heavysnowshowers_day", 29);
        symbolCodes.put("heavysnowshowers_night", 30);
        symbolCodes.put("heavysnowshowers_polartwilight", 31);
        symbolCodes.put("lightrain", 32);
        symbolCodes.put("lightrainandthunder", 33);
        symbolCodes.put("lightrainshowersandthunder_day", 34);
        symbolCodes.put("lightrainshowersandthunder_night", 35);
        symbolCodes.put("lightrainshowersandthunder_polartwilight", 36);
        symbolCodes.put("lightrainshowers_day", 37);
        symbolCodes.put("lightrainshowers_night", 38);
        symbolCodes.put("lightrainshowers_polartwilight", 39);
        symbolCodes.put("lightsleet", 40);
        symbolCodes.put("lightsleetandthunder", 41);
        symbolCodes.put("lightsleetshowers_day", 42);
        symbolCodes.put("lightsleetshowers_night", 43);
        symbolCodes.put("lightsleetshowers_polartwilight", 44);
        symbolCodes.put("lightsnow", 45);
        symbolCodes.put("lightsnowandthunder", 46);
        symbolCodes.put("lightsnowshowers_day", 47);
        symbolCodes.put("lightsnowshowers_night", 48);
        symbolCodes.put("lightsnowshowers_polartwilight", 49);
        symbolCodes.put("lightsleetshowersandthunder_day", 50);
        symbolCodes.put("lightsleetshowersandthunder_night", 51);
        symbolCodes.put("lightsleetshowersandthunder_polartwilight", 52);
        // Both spellings of these light sleet and snow shower-and-thunder names share codes 50 to
        // 55, so either name yields the same icon.
        symbolCodes.put("lightssleetshowersandthunder_day", 50);
        symbolCodes.put("lightssleetshowersandthunder_night", 51);
        symbolCodes.put("lightssleetshowersandthunder_polartwilight", 52);
        symbolCodes.put("lightsnowshowersandthunder_day", 53);
        symbolCodes.put("lightsnowshowersandthunder_night", 54);
        symbolCodes.put("lightsnowshowersandthunder_polartwilight", 55);
        symbolCodes.put("lightssnowshowersandthunder_day", 53);
        symbolCodes.put("lightssnowshowersandthunder_night", 54);
        symbolCodes.put("lightssnowshowersandthunder_polartwilight", 55);
        symbolCodes.put("partlycloudy_day", 56);
        symbolCodes.put("partlycloudy_night", 57);
        symbolCodes.put("partlycloudy_polartwilight", 58);
        symbolCodes.put("rain", 59);
        symbolCodes.put("rainandthunder", 60);
        symbolCodes.put("rainshowersandthunder_day", 61);
        symbolCodes.put("rainshowersandthunder_night", 62);
        symbolCodes.put("rainshowersandthunder_polartwilight", 63);
        symbolCodes.put("rainshowers_day", 64);
        symbolCodes.put("rainshowers_night", 65);
        symbolCodes.put("rainshowers_polartwilight", 66);
        symbolCodes.put("sleet", 67);
        symbolCodes.put("sleetandthunder", 68);
        symbolCodes.put("sleetshowersandthunder_day", 69);
        symbolCodes.put("sleetshowersandthunder_night", 70);
        symbolCodes.put("sleetshowersandthunder_polartwilight", 71);
        symbolCodes.put("sleetshowers_day", 72);
        symbolCodes.put("sleetshowers_night", 73);
        symbolCodes.put("sleetshowers_polartwilight", 74);
        symbolCodes.put("snow", 75);
        symbolCodes.put("snowandthunder", 76);
        symbolCodes.put("snowshowersandthunder_day", 77);
        symbolCodes.put("snowshowersandthunder_night", 78);
        symbolCodes.put("snowshowersandthunder_polartwilight", 79);
        symbolCodes.put("snowshowers_day", 80);
        symbolCodes.put("snowshowers_night", 81);
        symbolCodes.put("snowshowers_polartwilight", 82);
    }

    /**
     * A zero value prints as "0" and any other value is rounded to one decimal, so 2.46 becomes
     * "2.5". A null prints as an empty string, but the separator is still appended so the later
     * fields keep their positions.
     */
    private static String formatDouble(Double value, boolean separator) {
        // skip field if value is null
        return (value != null
                // output zero without decimal digit
                ? (value == 0.0 ? String.format(Locale.US, "%1$.0f", value)
                // output value with one decimal digit
                : String.format(Locale.US, "%1$.1f", value))
                // or output nothing for null values
                : "" ) +
                // add separator
                separator(separator);
    }

    /**
     * Null gives an empty field followed by the separator, as in formatDouble.
     */
    private static String formatInteger(Integer value, boolean separator) {
        return (value != null
                ? String.format(Locale.US, "%1$d", value)
                : "") + separator(separator);
    }

    private static String formatLong(Long value, boolean separator) {
        return (value != null
                ? String.format(Locale.US, "%1$d", value)
                : "") + separator(separator);
    }

    /**
     * Rounds half up to a whole number, so 47.5 gives "48" and 359.6 gives "360"; null gives an
     * empty field.
     */
    private static String formatRounded(Double value, boolean separator) {
        return (value != null
                ? String.format(Locale.US, "%1$d", Math.round(value))
                : "") + separator(separator);
    }

    /**
     * Passing true ends the record with "\r"; buildRecord passes true only for the last of its 13
     * fields.
     */
    private static String separator(boolean newRecord) {
        return newRecord ? "\r" : ",";
    }

    /**
     * Writes one step as 13 fields in a fixed order: step hours, 1h symbol, 6h symbol,
     * temperature, 6h min, 6h max, 1h precipitation, 1h probability, 6h precipitation, 6h
     * probability, wind speed, gust and direction. For example, step 6, 6h symbol 3, temperature
     * 12.46 and direction 200.4, with everything else null, give "6,,3,12.5,,,,,,,,,200\r". A step
     * whose time never parsed gives an empty string, so it adds no record at all.
     */
    private String buildRecord() {
        StringBuilder recordBuilder = new StringBuilder(13);
        if (stepHours != null) {
            for (int i = 0; i < 13; i++) {
                switch(i) {
                    case 0: {
                        recordBuilder.append(formatLong(stepHours, false));
                        break;
                    }
                    case 1: {
                        recordBuilder.append(formatInteger(symbol1h, false));
                        break;
                    }
                    case 2: {
                        recordBuilder.append(formatInteger(symbol6h, false));
                        break;
                    }
                    case 3: {
                        recordBuilder.append(formatDouble(temperature, false));
                        break;
                    }
                    case 4: {
                        recordBuilder.append(formatDouble(minTemperature6h, false));
                        break;
                    }
                    case 5: {
                        recordBuilder.append(formatDouble(maxTemperature6h, false));
                        break;
                    }
                    case 6: {
                        recordBuilder.append(formatDouble(precipitation1h, false));
                        break;
                    }
                    case 7: {
                        recordBuilder.append(formatRounded(probability1h,false));
                        break;
                    }
                    case 8: {
                        recordBuilder.append(formatDouble(precipitation6h, false));
                        break;
                    }
                    case 9: {
                        recordBuilder.append(formatRounded(probability6h, false));
                        break;
                    }
                    case 10: {
                        recordBuilder.append(formatDouble(windSpeed, false));
                        break;
                    }
                    case 11: {
                        recordBuilder.append(formatDouble(windGust, false));
                        break;
                    }
                    case 12: {
                        recordBuilder.append(formatRounded(windDirection,true));
                        break;
                    }
                }
            }
        }
        return recordBuilder.toString();
    }

    /**
     * readTimeseries calls this before each array element, so a value missing from one step is
     * written empty and not carried over from the step before.
     */
    private void resetValues() {
        stepHours = null;
        precipitation1h = null;
        probability1h = null;
        precipitation6h = null;
        probability6h = null;
        temperature = null;
        minTemperature6h = null;
        maxTemperature6h = null;
        windDirection = null;
        windSpeed = null;
        windGust = null;
        symbol1h = null;
        symbol6h = null;
    }

    /**
     * Raw map from symbol_code names to Integer codes; a name that is not in the table looks up as
     * null, and the symbol field is then written empty.
     */
    private final Map symbolCodes;

    /**
     * Reads a "summary" object and stores the mapped symbol_code in the 1-hour or 6-hour slot
     * chosen by level; summaries at any other level, such as "instant", set nothing.
     */
    private void readSymbol(JsonReader reader, String level) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("symbol_code")) {
                    if (level.equals("next_1_hours")) {
                        symbol1h = (Integer) symbolCodes.get(reader.nextString());
                    } else if (level.equals("next_6_hours")) {
                        symbol6h = (Integer) symbolCodes.get(reader.nextString());
                    }
                }
            }
            reader.endObject();
        } catch (IOException e) {
        }
    }

    /**
     * Reads a "details" object and routes each named value to the field for its level. Names a
     * level does not use are skipped, so the reader stays aligned on the next name. An unknown
     * level skips every value.
     */
    private void readDetails(JsonReader reader, String level) {
        int selected;
        String name;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                switch(level) {
                    case "instant": {
                        selected = 0;
                        break;
                    }
                    case "next_1_hours": {
                        selected = 1;
                        break;
                    }
                    case "next_6_hours": {
                        selected = 2;
                        break;
                    }
                    default:{
                        selected = -1;
                        break;
                    }
                }
                // The same name can mean different things per level; "precipitation_amount" fills
                // precipitation1h under next_1_hours but precipitation6h under next_6_hours.
                switch (selected) {
                    case 0: {
                        switch (name) {
                            case "air_temperature": {
                                temperature = reader.nextDouble();
                                break;
                            }
                            case "wind_from_direction": {
                                windDirection = reader.nextDouble();
                                break;
                            }
                            case "wind_speed": {
                                windSpeed = reader.nextDouble();
                                break;
                            }
                            case "wind_speed_of_gust": {
                                windGust = reader.nextDouble();
                                break;
                            }
                            default: {
                                reader.skipValue();
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (name) {
                            case "probability_of_precipitation": {
                                probability1h = reader.nextDouble();
                                break;
                            }
                            case "precipitation_amount": {
                                precipitation1h = reader.nextDouble();
                                break;
                            }
                            default: {
                                reader.skipValue();
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (name) {
                            case "air_temperature_max": {
                                maxTemperature6h = reader.nextDouble();
                                break;
                            }
                            case "air_temperature_min": {
                                minTemperature6h = reader.nextDouble();
                                break;
                            }
                            case "precipitation_amount": {
                                precipitation6h =  reader.nextDouble();
                                break;
                            }
                            case "probability_of_precipitation": {
                                probability6h = reader.nextDouble();
                                break;
                            }
                            default:{
                                reader.skipValue();
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        reader.skipValue();
                        break;
                    }
                }
            }
            reader.endObject();
        } catch (IOException e) {
        }
    }

    /**
     * Passes the enclosing block name down as level, so summary and details of one block land in
     * the matching 1-hour, 6-hour or instant fields.
     */
    private void readTimeStep(JsonReader reader, String level){
        String name;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                switch (name) {
                    case "summary": {
                        readSymbol(reader, level);
                        break;
                    }
                    case "details": {
                        readDetails(reader, level);
                        break;
                    }
                }
            }
            reader.endObject();
        } catch (IOException e) {
        }
    }

    /**
     * Reads a time step's "data" object, whose keys name the forecast horizon; only instant,
     * 1-hour and 6-hour blocks are kept, and the 12-hour block is skipped.
     */
    private void readData(JsonReader reader) {
        String name;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                switch (name) {
                    case "instant", "next_6_hours", "next_1_hours": {
                        readTimeStep(reader, name);
                        break;
                    }
                    case "next_12_hours": {
                        reader.skipValue();
                        break;
                    }
                }
            }
            reader.endObject();
        } catch (IOException e) {
        }
    }

    /**
     * Turns the timeseries array into concatenated records, one per element. Because the record is
     * built only after the element's object has been fully read, "time" and "data" may arrive in
     * either order. A time that fails to parse leaves stepHours null, and that element contributes
     * no record.
     */
    private String readTimeseries(JsonReader reader) {
        String name;
        Date timepart;
        Date lastTimepart = null;
        StringBuilder forecastBuilder = new StringBuilder(20);
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                resetValues();
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    switch(name) {
                        case "time": {
                            try {
                                String tsname = reader.nextString();
                                timepart = timeFormat.parse(tsname);
                                if (timepart != null) {
                                    // steps are counted in hours from the first time step
                                    if (lastTimepart != null) {
                                        // lastTimepart is set only for the first step, so every
                                        // difference is measured from it: a first step at 06:00
                                        // and a later one at 09:00 the same day give 3, and 06:00
                                        // the next day gives 24. toHours truncates, so 90 minutes
                                        // gives 1.
                                        stepHours = TimeUnit.MILLISECONDS.toHours(timepart.getTime() - lastTimepart.getTime());
                                    } else {
                                        stepHours = 0L;
                                        // The first parsed step also fixes startTime for the
                                        // header and becomes the reference time for all later
                                        // steps.
                                        startTime = tsname;
                                        lastTimepart = timepart;
                                    }
                                }
                            } catch (ParseException ex) {
                            }
                            break;
                        }
                        case "data": {
                            readData(reader);
                            break;
                        }
                    }
                }
                // record delivered to forecast builder
                forecastBuilder.append(buildRecord());
                reader.endObject();
            }
            reader.endArray();
        } catch (IOException e) {
        }
        return forecastBuilder.toString();
    }

    /**
     * Reads the "properties" object; meta supplies updatedAt and timeseries supplies forecastData,
     * while any other entry is skipped.
     */
    private void readFeature(JsonReader reader) {
        String name;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                switch(name) {
                    case "meta": {
                        readMeta(reader);
                        break;
                    }
                    case "timeseries": {
                        forecastData = readTimeseries(reader);
                        break;
                    }
                    default:{
                        reader.skipValue();
                        break;
                    }
                }
            }
            reader.endObject();
        } catch (IOException e) {
        }
    }

    /**
     * Reads the meta object only when the next token opens an object; units are skipped and
     * updated_at is kept as text.
     */
    private void readMeta(JsonReader reader) {
        String name;
        try {
            // body of the meta object
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    switch (name) {
                        case "units": {
                            reader.skipValue();
                            break;
                        }
                        case "updated_at": {
                            updatedAt = reader.nextString();
                            break;
                        }
                    }
                }
                // end of meta object
                if (reader.peek() == JsonToken.END_OBJECT) reader.endObject();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the geometry object; the type value is consumed and discarded, and the coordinates
     * array fills the text fields by position.
     */
    private void readGeometry(JsonReader reader) {
        try {
            int coordinateIndex = 0;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "type": {
                        reader.nextString();
                        break;
                    }
                    case "coordinates": {
                        reader.beginArray();
                        coordinateIndex = 0;
                        // coordinates are given as longitude, latitude, altitude
                        while (reader.hasNext()) {
                            switch (coordinateIndex) {
                                case 0: {
                                    // Gson's nextString also accepts number tokens and returns
                                    // their literal text, so no formatting is applied to the
                                    // coordinates.
                                    longitudeText = reader.nextString();
                                    break;
                                }
                                case 1: {
                                    latitudeText = reader.nextString();
                                    break;
                                }
                                case 2: {
                                    altitudeText = reader.nextString();
                                    break;
                                }
                                default:
                            }
                            coordinateIndex++;
                        }
                        reader.endArray();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            reader.endObject();
        } catch (IOException e) {
        }
    }

    /**
     * Reads the top-level object; geometry goes to readGeometry, properties goes to readFeature
     * and any other member is skipped.
     */
    private void readRoot(JsonReader reader) {
        String name;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                switch (name) {
                    case "type": {
                        reader.nextString();
                        break;
                    }
                    case "geometry": {
                        readGeometry(reader);
                        break;
                    }
                    case "properties": {
                        readFeature(reader);
                        break;
                    }
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {

        }
    }

    /**
     * Returns the HTTP status, or 0 when an exception occurs before a response code is read. On
     * status 200 with parseable JSON, result holds a header record followed by the step records.
     */
    public int fetch() {
        // Latitude and longitude are written with four decimals in US locale, so 59.91273 becomes
        // "59.9127" whatever the device's locale.
        String url = serviceUrl + "?" +
                String.format(Locale.US, "lat=%1$2.4f&lon=%2$2.4f", latitude, longitude);
        if (altitude != null) {
            // Altitude is sent only when it lies strictly between -1000 and 10000, so 9999 is
            // included and 10000 is left out.
            if ((altitude < 10000.0) && (altitude > -1000.0))
                url = url + String.format(Locale.US, "&altitude=%1$d", altitude);
        }
        int status = 0;
        try {
            URL weatherUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) weatherUrl.openConnection();
            urlConnection.setRequestProperty("User-Agent", "forecast-client.example");
            // With If-Modified-Since set, an unchanged forecast can come back as 304; that is not
            // 200, so nothing is parsed and the status alone is returned.
            if (ifModifiedSince > 0) urlConnection.setIfModifiedSince(ifModifiedSince);
            try {
                urlConnection.connect();
                status = urlConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    try {
                        InputStream in = urlConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(in);
                        // Both header dates are read before parsing and are 0 when the server
                        // sends no such header.
                        final long expiration = urlConnection.getExpiration();
                        final long lastModified = urlConnection.getLastModified();
                        try {
                            // The nested readers catch IOException themselves; an unexpected token
                            // makes JsonReader throw IllegalStateException, which is caught below
                            // and leaves result unset while status stays 200.
                            readRoot(new JsonReader(isr));
                            if (forecastData != null) {
                                // header record, followed by one record per time step
                                result = String.format(Locale.US,"%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$d,%8$d\r",
                                        0,
                                        updatedAt.trim(),
                                        latitudeText.trim(),
                                        longitudeText.trim(),
                                        altitudeText.trim(),
                                        startTime.trim(),
                                        expiration,
                                        lastModified
                                );
                                // The header takes the form
                                // "0,updatedAt,lat,lon,altitude,startTime,expiration,lastModified"
                                // and ends with "\r"; the step records, each also ending in "\r",
                                // follow it directly.
                                result = result + forecastData;
                            }
                        } catch (IllegalStateException e) {
                        }
                    } catch (SocketTimeoutException e) {
                        errorMessage = e.getMessage();
                    } catch (IOException e) {
                        errorMessage = e.getMessage();
                    }
                }
            } catch (SocketTimeoutException e) {
                errorMessage = e.getMessage();
            } catch (IOException e) {
                errorMessage = e.getMessage();
            }
        } catch (MalformedURLException e) {
            errorMessage = e.getMessage();
        } catch (IOException e) {
            errorMessage = e.getMessage();
        }
        // The caller treats any status other than 200 as a failure and shows errorMessage
        // alongside this value.
        return status;
    }
}
