/*
 * Stand-in for the web API (plain HTTP on 127.0.0.1; the app's setting web_api_base_url points at
 * it), written from what the app's screens send and read.
 * - Channel list and inquiry catalog: a POST to /channel/list is answered with the channels of the
 *   JSON it was given whose "ServiceCode" is one of the request's space-separated "ServiceCodes",
 *   one to /inquiries/catalog with the JSON it was given (the shapes ChannelListRepository and
 *   CatalogQueryRepository read: {"Channels":[...]} and {"Inquiries":[...]}).
 * - Account (the account settings screens): /account/exists {"CallsignExists"}, /account/password/validate
 *   {"IsValid"}, /account/password/change (refused with a ResponseStatus ErrorCode and Message when
 *   the account is unknown or the old password wrong), /account/tactical/add (refused with HTTP 400
 *   when the account exists), /account/password/recovery/email/set and /get {"RecoveryEmail"},
 *   /account/alternateEmail/set and /get {"AlternateEmail"} (the addresses last set for the account,
 *   "" before), /account/password/send (refused with HTTP 400 when the account is unknown or
 *   has no recovery address), and the accept list /whitelist/get
 *   {"AccessList":[{"Address","Allow"}]}, /whitelist/add, /whitelist/delete (refused when the address
 *   is not listed). Success is {"ResponseStatus":{}}.
 * It keeps the request bodies it was sent, the account passwords, addresses and accept lists.
 *
 * Run:  java -cp target/test-classes webapi.WebApiStandIn <port> <channels.json> <catalog.json> [CALLSIGN password]...
 * then set web_api_base_url to http://127.0.0.1:<port>
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebApiStandIn implements AutoCloseable {
    public static final String CHANNEL_LIST = "/channel/list";
    public static final String CATALOG = "/inquiries/catalog";
    private static final String OK = "{\"ResponseStatus\":{}}";
    /** A member of a flat JSON object: "name": "text" | true | false | number. */
    private static final Pattern MEMBER = Pattern.compile(
            "\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false|-?[0-9.]+))");
    /** A JSON object with no object inside it (a channel of the list). */
    private static final Pattern FLAT_OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private final HttpServer server;
    private final String channelsJson;
    private final String catalogJson;
    /** The bodies of the requests received, as "path body". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Account passwords by callsign (upper case). */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Recovery and forwarding addresses by callsign (upper case). */
    public final Map<String, String> recoveryEmails = new ConcurrentHashMap<>();
    public final Map<String, String> forwardingAddresses = new ConcurrentHashMap<>();
    /** Accept lists by callsign (upper case): address to allow. */
    public final Map<String, Map<String, Boolean>> acceptLists = new ConcurrentHashMap<>();

    public WebApiStandIn(int port, String channelsJson, String catalogJson) throws IOException {
        this.channelsJson = channelsJson;
        this.catalogJson = catalogJson;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(path + " " + text);
        Map<String, String> body = parse(text);
        String callsign = body.getOrDefault("callsign", "").toUpperCase();
        String password = passwords.get(callsign);
        Map<String, Boolean> accepts = acceptLists.computeIfAbsent(callsign, c -> new LinkedHashMap<>());
        switch (path) {
            case CHANNEL_LIST: {
                List<String> codes = List.of(body.getOrDefault("ServiceCodes", "").trim().split("\\s+"));
                StringBuilder list = new StringBuilder();
                Matcher channel = FLAT_OBJECT.matcher(channelsJson);
                while (channel.find())
                    if (codes.contains(parse(channel.group()).get("ServiceCode")))
                        list.append(list.length() == 0 ? "" : ",").append(channel.group());
                answer(exchange, 200, "{\"Channels\":[" + list + "]}");
                break;
            }
            case CATALOG:
                answer(exchange, 200, catalogJson);
                break;
            case "/account/exists":
                answer(exchange, 200, "{\"CallsignExists\":" + (password != null) + "}");
                break;
            case "/account/password/validate":
                answer(exchange, 200, "{\"IsValid\":" + (password != null && password.equals(body.get("password"))) + "}");
                break;
            case "/account/password/change":
                if (password == null || !password.equals(body.get("oldPassword")) || !body.containsKey("newPassword")) {
                    answer(exchange, 200, refusal("InvalidPassword", "Callsign or old password not valid"));
                } else {
                    passwords.put(callsign, body.get("newPassword"));
                    answer(exchange, 200, OK);
                }
                break;
            case "/account/tactical/add": {
                String tactical = body.getOrDefault("tacticalAccount", "").toUpperCase();
                if (tactical.isEmpty() || passwords.containsKey(tactical)) {
                    answer(exchange, 400, refusal("AccountExists", "Account exists or not named"));
                } else {
                    passwords.put(tactical, body.getOrDefault("password", ""));
                    answer(exchange, 200, OK);
                }
                break;
            }
            case "/account/password/recovery/email/set":
                recoveryEmails.put(callsign, body.getOrDefault("recoveryEmail", ""));
                answer(exchange, 200, OK);
                break;
            case "/account/password/recovery/email/get":
                answer(exchange, 200, "{\"RecoveryEmail\":" + quote(recoveryEmails.getOrDefault(callsign, "")) + "}");
                break;
            case "/account/alternateEmail/set":
                forwardingAddresses.put(callsign, body.getOrDefault("alternateEmail", ""));
                answer(exchange, 200, OK);
                break;
            case "/account/alternateEmail/get":
                answer(exchange, 200, "{\"AlternateEmail\":" + quote(forwardingAddresses.getOrDefault(callsign, "")) + "}");
                break;
            case "/account/password/send":
                if (password == null || recoveryEmails.getOrDefault(callsign, "").isEmpty())
                    answer(exchange, 400, refusal("NoRecoveryEmail", "Account unknown or without a recovery address"));
                else
                    answer(exchange, 200, OK);
                break;
            case "/whitelist/get": {
                StringBuilder list = new StringBuilder();
                synchronized (accepts) {
                    for (Map.Entry<String, Boolean> e : accepts.entrySet())
                        list.append(list.length() == 0 ? "" : ",").append("{\"Address\":").append(quote(e.getKey()))
                                .append(",\"Allow\":").append(e.getValue()).append('}');
                }
                answer(exchange, 200, "{\"AccessList\":[" + list + "]}");
                break;
            }
            case "/whitelist/add":
                if (!body.containsKey("address")) {
                    answer(exchange, 400, refusal("BadRequest", "No address"));
                    break;
                }
                synchronized (accepts) {
                    accepts.put(body.get("address"), !"false".equals(body.get("allow")));
                }
                answer(exchange, 200, OK);
                break;
            case "/whitelist/delete": {
                Boolean removed;
                synchronized (accepts) {
                    removed = accepts.remove(body.getOrDefault("address", ""));
                }
                answer(exchange, 200, removed == null ? refusal("NotFound", "Address not in the accept list") : OK);
                break;
            }
            default:
                answer(exchange, 404, refusal("NotFound", "No such endpoint"));
        }
    }

    /** The members of a flat JSON object, each as its text ("true", "12", or the unescaped string). */
    static Map<String, String> parse(String json) {
        Map<String, String> members = new LinkedHashMap<>();
        Matcher m = MEMBER.matcher(json);
        while (m.find())
            members.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        return members;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String refusal(String code, String message) {
        return "{\"ResponseStatus\":{\"ErrorCode\":" + quote(code) + ",\"Message\":" + quote(message) + "}}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebApiStandIn standIn = new WebApiStandIn(Integer.parseInt(args[0]),
                new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        for (int i = 3; i + 1 < args.length; i += 2)
            standIn.passwords.put(args[i].toUpperCase(), args[i + 1]);
        System.out.println("web API stand-in at " + standIn.getBaseUrl());
    }
}
