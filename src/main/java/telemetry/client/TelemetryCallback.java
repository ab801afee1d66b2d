/*
 * Carries one TelemetryData into a remote call: accept takes the connected TelemetryService and a
 * TaskResultSource, logs the data through the service's TelemetryServiceProxy and then completes
 * the task with a null result.
 */
package telemetry.client;

import apicalls.ClientCall;

import com.google.android.gms.common.internal.TelemetryData;

import tasks.TaskResultSource;

public final class TelemetryCallback implements ClientCall {
    public final TelemetryData telemetryData;

    public TelemetryCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        TelemetryData telemetryData = this.telemetryData;
        int flags = TelemetryClient.DEFAULT_FLAGS;
        ((TelemetryServiceProxy) ((com.google.android.gms.common.internal.b_2) (TelemetryService) obj).C()).logTelemetry(telemetryData);
        ((TaskResultSource) obj2).setResult(null);
    }
}
