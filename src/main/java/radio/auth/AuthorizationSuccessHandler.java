/*
 * Routes a successful authorization result: if it still needs a resolution, only the pending
 * callback runs; otherwise the Drive authorizer gets the result first, then the authorized
 * callback runs, and its value is returned.
 */
package radio.auth;

import com.google.android.gms.auth.api.identity.AuthorizationResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import radio.drive.DriveAuthorizer;

/** A granted authorization: the user must still agree (onPending), or Drive access is ready (onAuthorized). */
public final class AuthorizationSuccessHandler implements Function1<AuthorizationResult, Unit> {
    private final Function1<Object, Unit> onAuthorized;
    private final Function1<Object, Unit> onPending;
    private final DriveAuthorizer authorizer;

    /**
     * The raw Function1 parameters are stored as Function1<Object, Unit>; each is invoked with the
     * AuthorizationResult.
     */
    public AuthorizationSuccessHandler(Function1 onAuthorized, Function1 onPending, DriveAuthorizer authorizer) {
        this.onAuthorized = onAuthorized;
        this.onPending = onPending;
        this.authorizer = authorizer;
    }

    @Override
    public Unit invoke(AuthorizationResult result) {
        if (result.hasResolution())
            return onPending.invoke(result);
        authorizer.onAuthorized(result);
        return onAuthorized.invoke(result);
    }
}
