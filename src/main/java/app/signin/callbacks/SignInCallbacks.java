/*
 * Binder interface whose single callback receives the zak that SignInCallbacksStub reads from
 * transaction 8.
 */
package app.signin.callbacks;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface {
    void onAccountResolved(zak response);
}
