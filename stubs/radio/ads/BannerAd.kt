/*
 * Stand-in for the Yandex Mobile Ads banner, an ad service that can't be had here: loading
 * fetches nothing and the banner slot stays empty.
 */
package radio.ads

import android.app.Activity
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicBoolean

class BannerAd(val activity: Activity) {
    val destroyed = AtomicBoolean(false)

    fun load(container: FrameLayout) {
        container.removeAllViews()
    }
}
