/*
 * Stand-in for the forecast web API that app.weather.ForecastClient reads (plain HTTP on 127.0.0.1;
 * the app's setting weather_forecast_url points at it). It is a small test program written from the
 * client's parser, not a copy of any service: for the lat/lon it is asked for it answers a GeoJSON
 * Feature with meta.updated_at and an hourly time series of 48 steps followed by six-hourly steps
 * to five days, the values computed from the position and the hour, and Expires / Last-Modified
 * headers. The answer starts at the current hour, so it is never in the past.
 *
 * Run:  java -cp target/test-classes forecast.ForecastStandIn <port>
 * then set weather_forecast_url to http://127.0.0.1:<port>/weatherapi/locationforecast/2.0/complete
 */
package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ForecastStandIn implements AutoCloseable {
    public static final String PATH = "/weatherapi/locationforecast/2.0/complete";
    private static final String[] SYMBOLS = {"clearsky_day", "fair_day", "partlycloudy_day", "cloudy",
            "lightrain", "rain", "heavyrain", "rainandthunder", "fog", "snow"};
    private final HttpServer server;

    public ForecastStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    /** The symbol name the stand-in gives for a position and a step (hours from the start). */
    public static String symbol(double lat, double lon, int hour) {
        return SYMBOLS[(int) (Math.abs(Math.round(lat * 7 + lon * 3)) + hour / 6) % SYMBOLS.length];
    }

    private void answer(HttpExchange exchange) throws IOException {
        double lat = 0, lon = 0;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals("lat")) lat = Double.parseDouble(kv[1]);
                if (kv.length == 2 && kv[0].equals("lon")) lon = Double.parseDouble(kv[1]);
            }
        }
        byte[] body = forecast(lat, lon, System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("Expires", http.format(new Date(now + 30 * 60_000L)));
        exchange.getResponseHeaders().add("Last-Modified", http.format(new Date(now - 60_000L)));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON answer for a position, its steps starting at the hour of {@code now}. */
    public static String forecast(double lat, double lon, long now) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = now - now % 3_600_000L;
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\","
                + "\"coordinates\":[%.4f,%.4f,10]},\"properties\":{\"meta\":{\"updated_at\":\"%s\","
                + "\"units\":{\"air_temperature\":\"celsius\"}},\"timeseries\":[", lon, lat, iso.format(new Date(now))));
        int hour = 0;
        boolean first = true;
        while (hour <= 120) {
            double temperature = 20 - Math.abs(lat) / 3 + 4 * Math.sin(hour * Math.PI / 12);
            if (!first) sb.append(',');
            first = false;
            sb.append(String.format(Locale.US, "{\"time\":\"%s\",\"data\":{\"instant\":{\"details\":{"
                    + "\"air_temperature\":%.1f,\"wind_from_direction\":%.1f,\"wind_speed\":%.1f,"
                    + "\"wind_speed_of_gust\":%.1f}}", iso.format(new Date(start + hour * 3_600_000L)),
                    temperature, (lon + 180 + hour * 5) % 360, 3.0 + hour % 5, 6.0 + hour % 5));
            if (hour < 48) {
                sb.append(String.format(Locale.US, ",\"next_1_hours\":{\"summary\":{\"symbol_code\":\"%s\"},"
                        + "\"details\":{\"precipitation_amount\":%.1f,\"probability_of_precipitation\":%d}}",
                        symbol(lat, lon, hour), (hour % 4) * 0.5, (hour % 4) * 20));
            }
            sb.append(String.format(Locale.US, ",\"next_6_hours\":{\"summary\":{\"symbol_code\":\"%s\"},"
                    + "\"details\":{\"air_temperature_max\":%.1f,\"air_temperature_min\":%.1f,"
                    + "\"precipitation_amount\":%.1f,\"probability_of_precipitation\":%d}}}}",
                    symbol(lat, lon, hour), temperature + 3, temperature - 3, (hour % 3) * 1.5, (hour % 3) * 30));
            hour += hour < 48 ? 1 : 6;
        }
        sb.append("]}}");
        return sb.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ForecastStandIn standIn = new ForecastStandIn(Integer.parseInt(args[0]));
        System.out.println("forecast at " + standIn.getUrl());
        Thread.currentThread().join();
    }
}
