/*
 * Binder stub that unmarshals incoming transactions and passes the zak from code 8 to the
 * onAccountResolved of a concrete subclass. Codes 3, 4, 6, 7 and 9 have their parcelables read and
 * checked to the end, then dropped.
 */
package app.signin.callbacks;

import android.os.Parcel;

import binder.ParcelHelper;
import binder.ParcelStub;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class SignInCallbacksStub extends ParcelStub implements SignInCallbacks {

    public SignInCallbacksStub() {
        // The descriptor names the interface this stub answers for.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Every known transaction is read off the parcel, but only code 8 is forwarded to the callbacks.
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                ParcelHelper.readParcelable(data, ConnectionResult.CREATOR);
                ParcelHelper.readParcelable(data, zaa.CREATOR);
                ParcelHelper.checkEnd(data);
                break;
            case 4:
                ParcelHelper.readParcelable(data, Status.CREATOR);
                ParcelHelper.checkEnd(data);
                break;
            case 6:
                ParcelHelper.readParcelable(data, Status.CREATOR);
                ParcelHelper.checkEnd(data);
                break;
            case 7:
                ParcelHelper.<Status>readParcelable(data, Status.CREATOR);
                ParcelHelper.readParcelable(data, GoogleSignInAccount.CREATOR);
                ParcelHelper.checkEnd(data);
                break;
            case 8:
                zak response = (zak) ParcelHelper.readParcelable(data, zak.CREATOR);
                ParcelHelper.checkEnd(data);
                // The callback runs only after the parcel has been fully read and checkEnd has
                // run.
                this.onAccountResolved(response);
                break;
            case 9:
                ParcelHelper.readParcelable(data, zag.CREATOR);
                ParcelHelper.checkEnd(data);
                break;
            default:
                // Unhandled codes return false with no reply written.
                return false;
        }

        // Every handled code, even those whose data is dropped, answers with an empty reply that
        // carries no exception.
        reply.writeNoException();
        return true;
    }
}
