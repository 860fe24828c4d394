/*
 * Stand-in for Google Identity's AuthorizationClient (play-services-auth), as its callers use it.
 * There is no Google account here: every request fails, unless a test's own call has set an
 * account, which is then granted the requested scopes.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AuthorizationClient {

    /** The signed-in account; only a test's own call sets one. */
    public static String account;

    /** Asks for the request's scopes. */
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (account == null)
            return Tasks.forException(new IllegalStateException("No Google account on this device"));
        return Tasks.forResult(new AuthorizationResult(request.getRequestedScopes(), new GoogleSignInAccount(account)));
    }
}
