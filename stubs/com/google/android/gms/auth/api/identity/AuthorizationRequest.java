/*
 * Stand-in for Google Identity's AuthorizationRequest (play-services-auth): what access the app asks
 * for. Only the requested scopes are used here.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class AuthorizationRequest {

    private final List<Scope> requestedScopes;

    public AuthorizationRequest(List<Scope> requestedScopes, String serverClientId, boolean serverAuthCodeRequested,
                                boolean forceCodeForRefreshToken, Account account, String hostedDomain,
                                String sessionId, boolean idTokenRequested, Bundle resourceParameters,
                                boolean optionalScopes, int version) {
        this.requestedScopes = requestedScopes;
    }

    public List<Scope> getRequestedScopes() {
        return requestedScopes;
    }
}
