/*
 * Sign-in client contract: an API client that can resolve results and disconnect.
 */
package app.signin;

import api.ClientApi;
import app.signin.callbacks.SignInCallbacks;

public interface SignInClient extends ClientApi.ApiClientInterface {
    void resolveResult(SignInCallbacks callbacks);

    void disconnect();
}
