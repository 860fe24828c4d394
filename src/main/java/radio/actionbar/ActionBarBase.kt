package radio.actionbar

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.garrorel.animeradio.R

/** The activity's toolbar action bar. */
class ActionBarBase(val activity: Activity, val bar: ActionBar) {

    /**
     * Shows the activity's current title again, as its window title, so the toolbar goes on
     * following each later title the activity sets.
     */
    fun refresh() {
        (activity as AppCompatActivity).delegate.setTitle(activity.title)
    }

    companion object {
        /** Ads are shown, so the user is asked about personalised ads. */
        @JvmStatic
        fun needsAdConsent(context: Context): Boolean = context.resources.getBoolean(R.bool.enable_ads)
    }
}
