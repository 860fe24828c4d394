package radio.util

import android.view.MenuItem
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.R
import com.garrorel.animeradio.RadioActivity.WhatsNew.showWhatsNewDialog
import radio.base.BaseActivity
import utils.TintUtils

/** Small helpers of the radioapp screens. */
object ScreenUtils {

    /** The title the pro badge goes with: the app's name. */
    @JvmStatic
    fun getAppName(): String = MyApp.context.getString(R.string.app_name)

    /** The program's what's-new dialog: at start only after an update, from the menu always. */
    @JvmStatic
    fun showWhatsNew(activity: BaseActivity, startup: Boolean) = activity.showWhatsNewDialog(activity, startup)

    /** The menu item's icon in the colour. */
    @JvmStatic
    fun tintMenuItem(color: Int, item: MenuItem) {
        item.icon = TintUtils.tint(item.icon, color)
    }
}
