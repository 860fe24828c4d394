/*
 * Stand-in for Google Identity's AuthorizationClient (play-services-auth), as its callers use it.
 * There is no Google account here: every request fails, unless a test's own call has set an
 * account, which is then granted the requested scopes.
 */
package radio.a6;

import android.app.Activity;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import radio.p6.o;

public class b {

    /** The signed-in account; only a test's own call sets one. */
    public static String account;

    public b(Activity activity, radio.y4.b options) {
    }

    /** Asks for the request's scopes. */
    public o<AuthorizationResult> e(AuthorizationRequest request) {
        if (account == null)
            return o.failure(new IllegalStateException("No Google account on this device"));
        return o.success(new AuthorizationResult(request.getRequestedScopes(), new GoogleSignInAccount(account)));
    }
}
