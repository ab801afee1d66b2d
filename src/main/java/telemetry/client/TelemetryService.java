/*
 * Client-side connection to the remote client-telemetry service. It gives the base class the START
 * action and interface descriptor, the options as a Bundle and TELEMETRY_FEATURES. r turns the
 * returned binder into the TelemetryServiceProxy that TelemetryCallback uses to log data.
 */
package telemetry.client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import apicalls.ConnectionCallback;
import apicalls.ConnectionErrorListener;

import clientconfig.ClientSettings;
import clientconfig.TelemetryOptions;

import com.google.android.gms.common.Feature;

import features.TelemetryFeatures;

public final class TelemetryService extends com.google.android.gms.common.internal.c_2 {
    private final TelemetryOptions extras;

    public TelemetryService(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions options, ConnectionCallback connectionCallback, ConnectionErrorListener errorListener) {
        super(context, looper, 270, clientSettings, connectionCallback, errorListener);
        // Kept so that z can return these options as a Bundle.
        this.extras = options;
    }

    // Interface descriptor of the remote telemetry service.
    @Override
    protected final String D() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    // Action used to start the remote telemetry service.
    @Override
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean H() {
        return true;
    }

    @Override
    public final int g() {
        return 203400000;
    }

    @Override
    protected final IInterface r(IBinder iBinder) {
        // A null binder gives null. A binder whose local interface is already a
        // TelemetryServiceProxy is returned as is, and any other binder is wrapped in a new proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (localInterface instanceof TelemetryServiceProxy) {
            return (TelemetryServiceProxy) localInterface;
        }
        return new TelemetryServiceProxy(iBinder);
    }

    @Override
    public final Feature[] u() {
        return TelemetryFeatures.TELEMETRY_FEATURES;
    }

    @Override
    protected final Bundle z() {
        return this.extras.toBundle();
    }
}
