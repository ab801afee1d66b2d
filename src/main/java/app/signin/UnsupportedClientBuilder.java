/*
 * Client builder whose buildClient never returns. It passes the options to a helper, reads a
 * constant, and then executes throw null, which raises a NullPointerException.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;
import api.ApiClient;
import api.ClientApi;
import common.ClientSettings;

final class UnsupportedClientBuilder extends ClientApi.ClientBuilder {

    @Override
    public final ClientApi.ApiClientInterface buildClient(final Context context, final Looper looper, final ClientSettings clientSettings, final Object options, final ApiClient.ConnectionCallbacks connectionCallbacks, final ApiClient.ConnectionFailedListener connectionFailedListener) {
        android.support.v4.media.session.b_2.a(options);
        final int i = com.google.android.gms.signin.internal.a_2.M;
        // Building this client is not supported; it always fails.
        throw null;
    }
}
