package radio.base

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.R
import org.greenrobot.eventbus.EventBus
import radio.actionbar.ActionBarBase
import radio.ads.BannerAd
import radio.events.PermissionResultEvent
import radio.rustorebilling.RuStoreBilling

/**
 * The app's activity base: the toolbar action bar, the fragment container, the purchase state of
 * both stores, the banner, and the event bus for the activity's @Subscribe methods.
 */
open class BaseActivity(layoutId: Int = 0) : AppCompatActivity(layoutId) {

    fun getCompatActionBar(): ActionBarBase? = supportActionBar?.let { ActionBarBase(this, it) }

    /** Shows the fragment in the container, on the back stack when asked. */
    fun showFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    fun hasPurchase(): Boolean = googleBilling.hasPurchase(getProductId(googleBilling)) ||
        ruStoreBilling.hasPurchase(getProductId(ruStoreBilling))

    fun isPro(): Boolean = MyApp.instance.proVersion || hasPurchase()

    /** Saving equalizer presets comes with the pro version. */
    fun canSavePresets(): Boolean = isPro()

    /** The pro product's id in the given store. */
    fun getProductId(store: Any): String = getString(R.string.google_pro_sku)

    fun getBannerLoader(): BannerAd = BannerAd(this).also { bannerAd = it }

    open fun showBannerIfAllowed(): Boolean = false

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this) && javaClass.methods.any { it.isAnnotationPresent(org.greenrobot.eventbus.Subscribe::class.java) })
            EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EventBus.getDefault().post(PermissionResultEvent(requestCode, grantResults.isNotEmpty() && grantResults.all { it == 0 }))
    }

    companion object {
        @JvmField
        val googleBilling = GooglePlayBilling()

        @JvmField
        val ruStoreBilling = RuStoreBilling()

        @JvmField
        var bannerAd: BannerAd? = null
    }
}
