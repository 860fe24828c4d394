/* Stand-in for Google Play services' Scope (play-services-basement): an OAuth scope. */
package com.google.android.gms.common.api;

public class Scope {

    private final String scopeUri;

    public Scope(int versionCode, String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
