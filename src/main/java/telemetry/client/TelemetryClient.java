/*
 * Sends TelemetryData to the remote telemetry service by building a call around a
 * TelemetryCallback, tagging it with TELEMETRY_FEATURE, and submitting it through ApiClient, which
 * returns a PendingTask. The static block builds one shared ClientApi named "ClientTelemetry.API"
 * from a new key and a TelemetryClientBuilder, and each instance is created on it with default
 * options.
 */
package telemetry.client;

import android.content.Context;

import api.ApiClient;
import api.ClientApi;

import clientconfig.TelemetryLogger;
import clientconfig.TelemetryOptions;

import com.google.android.gms.common.api.internal.g_2;
import com.google.android.gms.common.internal.TelemetryData;

import features.TelemetryFeatures;

import tasks.PendingTask;

public final class TelemetryClient extends ApiClient implements TelemetryLogger {
    public static final int DEFAULT_FLAGS = 0;
    private static final ClientApi.Key CLIENT_KEY;
    private static final ClientApi.ClientBuilder BUILDER;
    private static final ClientApi API;

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, API, options, ApiClient.Options.DEFAULT);
    }

    @Override
    public final PendingTask sendTelemetry(TelemetryData telemetryData) {
        g_2.a_2 builder = g_2.a();
        builder.d(TelemetryFeatures.TELEMETRY_FEATURE);
        builder.c(false);
        builder.b(new TelemetryCallback(telemetryData));
        return submit(builder.a());
    }

    static {
        ClientApi.Key clientKey = new ClientApi.Key();
        CLIENT_KEY = clientKey;
        TelemetryClientBuilder clientBuilder = new TelemetryClientBuilder();
        BUILDER = clientBuilder;
        API = new ClientApi("ClientTelemetry.API", clientBuilder, clientKey);
    }
}
