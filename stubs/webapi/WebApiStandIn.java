/*
 * Stand-in for the web API's channel list and inquiry catalog endpoints (plain HTTP on 127.0.0.1;
 * the app's setting web_api_base_url points at it). It answers every POST to /channel/list and
 * /inquiries/catalog with the JSON it was given (the shapes ChannelRepository3 and
 * CatalogQueryRepository read: {"Channels":[...]} and {"Inquiries":[...]}), and keeps the request
 * bodies it was sent.
 *
 * Run:  java -cp target/test-classes webapi.WebApiStandIn <port> <channels.json> <catalog.json>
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebApiStandIn implements AutoCloseable {
    public static final String CHANNEL_LIST = "/channel/list";
    public static final String CATALOG = "/inquiries/catalog";
    private final HttpServer server;
    /** The bodies of the requests received, as "path body". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public WebApiStandIn(int port, String channelsJson, String catalogJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CHANNEL_LIST, exchange -> answer(exchange, channelsJson));
        server.createContext(CATALOG, exchange -> answer(exchange, catalogJson));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, String json) throws IOException {
        received.add(exchange.getRequestURI().getPath() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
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
        System.out.println("web API stand-in at " + standIn.getBaseUrl());
    }
}
