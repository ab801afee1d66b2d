/*
 * Immutable sign-in options value used as API options. Every instance holds the same fixed field
 * values, whatever arguments it was built with. DEFAULT_OPTIONS is one such instance. Equality and
 * hashing are written in terms of constants, matching those fixed fields.
 */
package app.signin;

import api.ClientApi;
import common.GmsCommonUtils;

public final class SignInOptions implements ClientApi.ApiOptions {
    /**
     * The shared default instance passed wherever sign-in options are required; its arguments
     * mirror the constant field values.
     */
    public static final SignInOptions DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
    private final boolean forceRefresh;
    private final boolean offlineAccess;
    private final String accountName;
    private final boolean hostedDomainRestricted;
    private final boolean idTokenRequested;
    private final String serverClientId;
    private final String hostedDomain;
    private final Long expirySeconds;
    private final Long maxAgeSeconds;

    SignInOptions(boolean forceRefresh,
                  boolean offlineAccess,
                  String accountName,
                  boolean hostedDomainRestricted,
                  String serverClientId,
                  String hostedDomain,
                  boolean idTokenRequested,
                  Long expirySeconds,
                  Long maxAgeSeconds,
                  SignInOptionsMarker marker) {
        // All options are fixed; the arguments are not used.
        this.forceRefresh = false;
        this.offlineAccess = false;
        this.accountName = null;
        this.hostedDomainRestricted = false;
        this.idTokenRequested = false;
        this.serverClientId = null;
        this.hostedDomain = null;
        this.expirySeconds = null;
        this.maxAgeSeconds = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignInOptions)) {
            return false;
        }


        SignInOptions options = (SignInOptions)obj;
        // This read does not affect the result.
        boolean useSilentSignIn = options.forceRefresh;
        // The result depends only on GmsCommonUtils.equal applied to pairs of nulls, never on
        // either object's fields, so any two SignInOptions instances compare the same way.
        return GmsCommonUtils.equal(null, null) &&
                GmsCommonUtils.equal(null, null) &&
                GmsCommonUtils.equal(null, null) &&
                GmsCommonUtils.equal(null, null) &&
                GmsCommonUtils.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // The nine slots follow the field order: forceRefresh, offlineAccess, accountName,
        // hostedDomainRestricted, idTokenRequested, serverClientId, hostedDomain, expirySeconds,
        // maxAgeSeconds. They are filled with the constant values the constructor assigns.
        Object[] hashCodes = new Object[9];
        hashCodes[0] = false;
        hashCodes[1] = false;
        hashCodes[2] = null;
        hashCodes[3] = false;
        hashCodes[4] = false;
        hashCodes[5] = null;
        hashCodes[6] = null;
        hashCodes[7] = null;
        hashCodes[8] = null;
        // Because the inputs are constants, the hash is computed from the same values for every
        // instance, consistent with equals.
        return GmsCommonUtils.hash(hashCodes);
    }
}
