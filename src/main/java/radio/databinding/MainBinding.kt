package radio.databinding

import android.view.View

/** The views of activity_main. */
class MainBinding(
    @JvmField val root: View,
    @JvmField val mainLayout: View,
    @JvmField val bannerContainer: View,
    @JvmField val controls: View,
    @JvmField val toolbar: View,
    kind: Int
)
