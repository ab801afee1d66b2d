/*
 * Factory the client API calls to build the sign-in connection client. It passes along the
 * context, looper, client settings and connection callbacks it receives.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;
import api.ApiClient;
import api.ClientApi;
import common.ClientSettings;

final class SignInClientBuilder extends ClientApi.ClientBuilder {
    @Override
    public final ClientApi.ApiClientInterface buildClient(Context ctx, Looper looper, ClientSettings require, Object sigOptions,
                                                   ApiClient.ConnectionCallbacks callbacks,
                                                   ApiClient.ConnectionFailedListener listener) {
        // Options of any other non-null type make this cast throw a ClassCastException before a
        // client is built.
        SignInOptions signInOptions = (SignInOptions)sigOptions;
        return new com.google.android.gms.signin.internal.a_2(ctx, looper, true, require,
                com.google.android.gms.signin.internal.a_2.j0(require), callbacks, listener);
    }
}
