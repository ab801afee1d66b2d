package com.prisavia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.prisavia.woad.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The web API requests go to the address the setting names; a refusal reaches the caller with the
 * service's ResponseStatus message and code.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WebApiTest {
    private HttpServer server;

    /** Serves one JSON answer with the given status at the given path, on a free local port. */
    public static HttpServer serve(String path, int status, String json) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void pointApiAt(Activity activity, HttpServer server) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(ApiJsonRequest.BASE_URL_KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .commit();
    }

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void requestGoesToConfiguredAddressAndRefusalCarriesStatus() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = serve("/account/exists", 400,
                "{\"ResponseStatus\":{\"ErrorCode\":\"NotFound\",\"Message\":\"No such account\"}}");
        pointApiAt(activity, server);
        server.createContext("/channel/list", exchange -> {
            byte[] body = "{\"Channels\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });

        RequestQueue queue = Volley.newRequestQueue(activity);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        AtomicReference<VolleyError> refusal = new AtomicReference<>();
        queue.add(ApiJsonRequest.create("https://api.winlink.org/channel/list", new JSONObject(),
                answer::set, refusal::set));
        queue.add(ApiJsonRequest.create("https://api.winlink.org/account/exists", new JSONObject(),
                answer::set, refusal::set));
        for (int i = 0; i < 500 && (answer.get() == null || refusal.get() == null); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(answer.get());
        assertEquals(0, answer.get().getJSONArray("Channels").length());
        ErrorResponse error = new ErrorResponse(refusal.get());
        assertEquals("No such account", error.getMessage());
        assertEquals("NotFound", error.getErrorCode());
        queue.stop();
    }
}
