package radio.drive

import android.app.Activity
import com.google.android.gms.auth.api.identity.AuthorizationResult

/** The Google account whose Drive app folder the sync may use, once authorized on this screen. */
class DriveAuthorizer(val activity: Activity) {

    var account: String? = null
        private set

    fun onAuthorized(result: AuthorizationResult) {
        account = result.toGoogleSignInAccount()?.email
    }
}
