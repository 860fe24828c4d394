package radio.actionbar

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.ActionBar
import com.garrorel.animeradio.R

/** The activity's toolbar action bar. */
class ActionBarBase(val activity: Activity, val bar: ActionBar) {

    /** Shows the activity's current title again. */
    fun refresh() {
        bar.title = activity.title
    }

    companion object {
        /** Ads are shown, so the user is asked about personalised ads. */
        @JvmStatic
        fun needsAdConsent(context: Context): Boolean = context.resources.getBoolean(R.bool.enable_ads)
    }
}
