/*
 * Stand-in for Google Identity's AuthorizationResult (play-services-auth): the access granted to an
 * account. The sign-in stand-in (AuthorizationClient) never asks the user, so there is no pending intent.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.List;

public class AuthorizationResult {

    private final List<Scope> grantedScopes;
    private final GoogleSignInAccount account;

    public AuthorizationResult(List<Scope> grantedScopes, GoogleSignInAccount account) {
        this.grantedScopes = grantedScopes;
        this.account = account;
    }

    public List<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getPendingIntent() {
        return null;
    }

    public GoogleSignInAccount toGoogleSignInAccount() {
        return account;
    }
}
