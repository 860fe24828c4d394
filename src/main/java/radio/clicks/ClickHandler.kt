package radio.clicks

import android.view.View
import radio.util.IntentUtils

/** kind 1: RuStore isn't installed, so its page opens instead of a purchase. */
class ClickHandler(val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        IntentUtils.openUrl(v.context, "https://www.rustore.ru/")
    }
}
