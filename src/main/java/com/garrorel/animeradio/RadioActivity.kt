/*
 * Hosts the app's main screen and routes playback. onCreate binds the layout by hand, sets up
 * edge-to-edge insets and toolbar colors, and then takes one of two paths: pro users get the
 * banner check, and other users get ad consent plus Google Play and RuStore billing setup. It then
 * offers any playlist the activity was opened with, shows the station list fragment, may resume
 * playback, and builds one CastPlayer that is kept in the companion and shared by all instances.
 * playChannel sends playback to a connected cast session if there is one, and otherwise to
 * RadioService. The nested WhatsNew and Purchase objects hold BaseActivity extensions, so other
 * activities can show the same dialogs, and both read and write the shared PreferencesHolder
 * preferences.
 */
package com.garrorel.animeradio

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ImageSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.view.menu.MenuBuilder as OptionsMenu
import androidx.core.app.ActivityCompat as PermissionHelper
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.garrorel.animeradio.RadioActivity.Purchase.showPurchaseDialog
import com.garrorel.animeradio.RadioActivity.WhatsNew.showWhatsNewDialog
import com.garrorel.animeradio.data.RadioChannel
import com.garrorel.animeradio.data.RadioList
import com.garrorel.animeradio.service.RadioService
import com.garrorel.utils.AskRateDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.nostra13.universalimageloader.core.ImageLoader
import com.yandex.mobile.ads.common.MobileAds
import events.MessageEvent as ShowHelpEvent
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Timer
import com.garrorel.animeradio.ui.fragments.StationsListFragment as MainFragment
import radio.actionbar.ActionBarBase
import radio.ads.AdConsent
import radio.ads.ConsentButtonListener
import radio.app.PurchaseButtonListener
import radio.base.BaseActivity
import radio.base.GooglePlayBilling
import radio.billing.BillingClientBuilder
import radio.billing.ProductInfo
import radio.callbacks.ConsentResultCallback
import radio.callbacks.PendingPurchasesConfig
import radio.cancellation.CancelListener
import radio.cast.CastPlayer
import radio.cast.CastPlayerCallback
import radio.castcontext.CastContextProvider
import radio.clicks.ClickHandler
import radio.consent.ConsentPrefs
import radio.core.StateHolder
import radio.databinding.MainBinding
import radio.dialogs.ImportStreamsListener
import radio.events.PermissionResultEvent
import radio.logs.Logs
import radio.media.MediaClient
import radio.media.MediaRequest
import radio.playback.PlayState
import radio.playlists.PlaylistParser
import radio.preferences.PreferencesHolder
import radio.rustore.ProductsUseCase
import radio.rustorebilling.ProductsCallback
import radio.rustorebilling.RuStoreBilling
import radio.screens.ConsentClickListener
import radio.support.ThemedResources
import radio.threads.ThreadChecks
import radio.util.IntentUtils
import radio.util.RuStoreSdk
import radio.utils.FileUtils
import radio.views.ActivityMonitor
import radio.views.ViewBindings
import utils.TintUtils

open class RadioActivity : BaseActivity() {
    @JvmField
    val prefs: SharedPreferences = PreferencesHolder.prefs
    @JvmField
    var binding: MainBinding? = null
    @JvmField
    var resourcesWrapper: ThemedResources? = null
    @JvmField
    var needsResumeCheck = true
    @JvmField
    var currentChannel: RadioChannel? = null
    @JvmField
    var showingPro = false

    companion object {
        @JvmField
        var castPlayer: CastPlayer? = null

        @JvmStatic
        fun performBackPressed(activity: RadioActivity) {
            activity.callSuperOnBackPressed()
        }
    }

    /**
     * This needs both data and a scheme on the current intent. Without read permission it requests
     * it with code 6119 and returns, and onEvent calls this again once that grant arrives. With
     * permission it parses the playlist and shows a multi-choice dialog of its entries.
     */
    fun importStreamsFromIntent() {
        if (intent.getData() == null || intent.getScheme() == null) return
        intent.getScheme().toString() + ":" + intent.getData()!!.getSchemeSpecificPart()
        // Only one of these two exclusive version checks runs: READ_MEDIA_AUDIO from API 33, and
        // READ_EXTERNAL_STORAGE below that.
        if (Build.VERSION.SDK_INT >= 33) {
            val permissions = arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
            val permission = permissions[0]
            val readGranted =
                applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            if (!readGranted) {
                PermissionHelper.requestPermissions(this, arrayOf(Manifest.permission.READ_MEDIA_AUDIO), 6119)
                return
            }
        }
        if (Build.VERSION.SDK_INT < 33) {
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            val permission = permissions[0]
            val readGranted =
                applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            if (!readGranted) {
                PermissionHelper.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 6119)
                return
            }
        }
        val data: Uri? = intent.getData()
        var list: ArrayList<RadioChannel>
        try {
            val text: String
            // The check uses contains, so any scheme holding "file" is read as a path taken from
            // the scheme-specific part. Schemes holding "content" go through the content resolver.
            if (data!!.getScheme()!!.contains("file")) {
                text = FileUtils.readFile(data.getSchemeSpecificPart())
                list = PlaylistParser.parse(text)
            } else if (data.getScheme()!!.contains("content")) {
                val `is`: InputStream = getContentResolver().openInputStream(data)!!
                // 5 * 1024 * 1024 is 5,242,880 bytes. A stream reporting more than that available
                // is closed without being read, which leaves an empty list and so no dialog.
                if (`is`.available() > 5 * 1024 * 1024) {
                    `is`.close()
                    list = ArrayList()
                } else {
                    text = FileUtils.readStream(`is`)
                    `is`.close()
                    list = PlaylistParser.parse(text)
                }
            } else {
                text = ""
                list = PlaylistParser.parse(text)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            list = ArrayList()
        }
        if (list.isEmpty()) return
        val items = ArrayList<String>()
        for (rc in list) {
            // The entry itself is renamed, and this list goes to ImportStreamsListener, so an
            // imported unnamed entry keeps the localized "no name" text.
            if (rc.name.isEmpty()) {
                rc.name = getString(R.string.no_name)
            }
            // Each row shows the name and the stream on two lines. Row index equals list index,
            // and that is how the OK listener pairs entries with checkedItems.
            val fullTitle = rc.name + "\n" + rc.stream
            items.add(fullTitle)
        }
        val builder = AlertDialog.Builder(this)
        // All entries start checked. The toggle lambda writes into the same array the OK listener
        // later reads, so unchecked rows are the only ones skipped.
        val checkedItems = BooleanArray(items.size)
        Arrays.fill(checkedItems, true)
        builder.setTitle(getString(R.string.dialog_import_streams))
            .setMultiChoiceItems(
                items.toTypedArray<CharSequence>(),
                checkedItems
            ) { dialog: DialogInterface?, which: Int, isChecked: Boolean -> checkedItems[which] = isChecked }
            .setPositiveButton(
                R.string.btn_ok,
                ImportStreamsListener(this, list, checkedItems, 1)
            )
            .setNegativeButton(R.string.btn_cancel, { dialog: DialogInterface?, which: Int -> })
        builder.create()
            .show()
    }

    /**
     * Clearing the cached channel makes the next updateTitle call miss its cache, so it replaces
     * this resource title with the channel title.
     */
    final override fun setTitle(titleId: Int) {
        currentChannel = null
        setTitle(getText(titleId))
    }

    /**
     * It uses getCompatActionBar()!! and binding!!, so it only works after setSupportActionBar in
     * onCreate. onPrepareOptionsMenu calls it again so newly inflated menu items get the same
     * tint.
     */
    fun applyToolbarColors() {
        val actionBar: ActionBarBase? = getCompatActionBar()
        actionBar!!.refresh()
        getWindow().setStatusBarColor(
            getResources().getColor(R.color.color_status_bar, null)
        )
        // This block picks status bar icon contrast from the color_status_bar color, using its
        // red, green and blue bytes.
        run {
            val color: Int = getResources().getColor(R.color.color_status_bar, null)
            val red = color shr 16 and 0xff // extract red
            val green = color shr 8 and 0xff // extract green
            val blue = color and 0xff // extract blue

            // This is weighted luma on a 0–255 scale. Dark icons are chosen when the luma is above
            // 140.25 (0.55 × 255). White gives 255, so 1 − 1 = 0 < 0.45 and the icons are dark.
            // Pure red gives 76.2, so 1 − 0.299 = 0.701 and the icons stay light.
            val gray = 0.299 * red + 0.587 * green + 0.114 * blue // ITU-R BT.601 luma
            if (1.0 - gray / 255 < 0.45) {
                // light background: dark status bar icons
                getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            } else {
                // Clearing the light-status-bar bit gives light icons while keeping every other
                // system UI flag.
                getWindow().getDecorView()
                    .setSystemUiVisibility(
                        getWindow().getDecorView()
                            .getSystemUiVisibility() and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    )
            }
        }
        getWindow().setStatusBarColor(
            getResources().getColor(
                R.color.color_toolbar_bg,
                null
            )
        )
        getWindow().setNavigationBarColor(
            getResources().getColor(
                R.color.color_toolbar_bg,
                null
            )
        )
        (binding!!.toolbar as Toolbar).setBackgroundColor(
            getResources().getColor(
                R.color.color_toolbar_bg,
                null
            )
        )
        val tbar: Toolbar = binding!!.toolbar as Toolbar
        val color: Int = getResources().getColor(R.color.color_toolbar_icons, null)
        // MULTIPLY multiplies each drawable's own colors by the icon color. The overflow icon,
        // navigation icon and logo are each optional on a Toolbar, which is why each one is
        // null-checked.
        if (tbar.getOverflowIcon() != null) {
            tbar.getOverflowIcon()!!.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
        if (tbar.getNavigationIcon() != null) {
            tbar.getNavigationIcon()!!.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
        if (tbar.getLogo() != null) {
            tbar.getLogo()!!.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
        tbar.setTitleTextColor(color)
        tbar.setSubtitleTextColor(color)
        val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        var i = 0
        // Only direct toolbar children are walked. An ImageButton, such as the back or drawer
        // button, is tinted at once, and ActionMenuView children are searched one level deeper for
        // item views.
        while (i < tbar.getChildCount()) {
            val v: View? = tbar.getChildAt(i)

            // Changing the color of back button (or open drawer button).
            if (v is ImageButton) {
                //Action Bar back button
                v.getDrawable()!!.setColorFilter(colorFilter)
            }
            if (v is ActionMenuView) {
                var j = 0
                val innerCount = v.getChildCount()
                while (j < innerCount) {
                    val innerView: View = v.getChildAt(j)
                    if (innerView is ActionMenuItemView) {
                        val drawablesCount: Int = innerView.getCompoundDrawables().size
                        // The drawable is looked up again inside the posted Runnable. The tint
                        // therefore lands on whatever drawable sits at index k when the message
                        // queue runs it, not on the one checked here.
                        for (k in 0..<drawablesCount) {
                            if (innerView.getCompoundDrawables().get(k) != null) {
                                innerView.post(
                                    object : Runnable {
                                        override fun run() {
                                            innerView.getCompoundDrawables().get(k).setColorFilter(colorFilter)
                                        }
                                    })
                            }
                        }
                    }
                    ++j
                }
            }
            ++i
        }
        (binding!!.mainLayout as RelativeLayout).setBackgroundColor(
            getResources().getColor(
                R.color.color_main_bg,
                null
            )
        )
        // Only direct TextView children, such as the title and subtitle, become marquees.
        // setSelected(true) is needed for the text to move, −1 repeats it without end, and the
        // fade edge is 10 dp, which is 30 px at density 3.0.
        val toolbar: ViewGroup = binding!!.toolbar as Toolbar
        var j = 0
        while (j < toolbar.getChildCount()) {
            val view: View? = toolbar.getChildAt(j)
            if (view is TextView) {
                // Scroll long titles as a marquee
                val tv: TextView = view
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE)
                tv.setSelected(true)
                tv.setMarqueeRepeatLimit(-1)
                tv.setHorizontalFadingEdgeEnabled(true)
                tv.setFadingEdgeLength(
                    (10 * Resources.getSystem().displayMetrics.density).roundToInt()
                )
            }
            j++
        }
    }

    /**
     * The prompt only applies with an empty back stack. Presses one to ten raise the counter to
     * 10, and the eleventh press resets it to 0. On that press a user without a purchase sees the
     * prompt instead of leaving, so the prompt comes on every eleventh such press.
     */
    final override fun onBackPressed() {
        var tagNeedsReview = false
        // The prompt is only considered when nothing at all is stacked.
        if (supportFragmentManager.backStackEntryCount <= 0) {
            val askToBuyCounter: Int =
                prefs.getInt("prefs_ask_to_buy_count", 0)
            if (askToBuyCounter < 10) {
                prefs.edit().putInt("prefs_ask_to_buy_count", askToBuyCounter + 1)
                    .apply()
            } else {
                prefs.edit().putInt("prefs_ask_to_buy_count", 0).apply()
                // A user with a purchase only has the counter reset, and then goes back as usual.
                tagNeedsReview = !hasPurchase()
            }
            if (tagNeedsReview) {
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this).setTitle(R.string.ask_purchase_title)
                val ruStore: RuStoreBilling = BaseActivity.ruStoreBilling
                // If RuStore has no price for the product, the formatted message gets an empty
                // string in its place.
                val price: String? = ruStore.getPrice(getProductId(ruStore))
                builder.setMessage(
                    getString(
                        R.string.aks_purchase_text,
                        if (price != null) price else ""
                    )
                )
                    .setNegativeButton(
                        R.string.later,
                        { arg0: DialogInterface?, arg1: Int -> callSuperOnBackPressed() })
                    .setPositiveButton(R.string.yes, { arg0: DialogInterface?, arg1: Int ->
                        showPurchaseDialog()
                    }).create().show()
                // Returning before super keeps the activity open. "Later" runs default back
                // handling, and "Yes" opens the purchase dialog and stays on this screen.
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * Runs the default back handling, bypassing the purchase prompt.
     */
    private fun callSuperOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Every resource lookup in this activity goes through one ThemedResources wrapper.
     * onPrepareOptionsMenu casts the result to ThemedResources, which relies on this override.
     */
    final override fun getResources(): Resources {
        if (resourcesWrapper == null) {
            return ThemedResources(super.getResources()).also {
                resourcesWrapper = it
            }
        }
        return resourcesWrapper!!
    }

    /**
     * Views are looked up in this order: bannerContainer, container, controls, toolbar. missingId
     * always holds the one being checked, so the exception names the first one missing. Setup
     * runs, and the method returns, only when all four exist.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        val sdk = Build.VERSION.SDK_INT
        super.onCreate(savedInstanceState)
        val view: View = getLayoutInflater().inflate(R.layout.activity_main, null, false)
        val layout = view as RelativeLayout
        var missingId = R.id.bannerContainer
        val bannerContainer = ViewBindings.findChildViewById(view, R.id.bannerContainer) as FrameLayout?
        if (bannerContainer != null) {
            missingId = R.id.container
            if ((ViewBindings.findChildViewById(view, R.id.container) as FrameLayout?) != null) {
                missingId = R.id.controls
                val controls = ViewBindings.findChildViewById(view, R.id.controls) as FrameLayout?
                if (controls != null) {
                    missingId = R.id.toolbar
                    val toolbar = ViewBindings.findChildViewById(view, R.id.toolbar) as Toolbar?
                    if (toolbar != null) {
                        binding = MainBinding(layout, layout, bannerContainer, controls, toolbar, 1)

                        // Edge-to-edge: transparent status bar, scrimmed navigation bar
                        getWindow().setStatusBarColor(Color.TRANSPARENT)
                        getWindow().setNavigationBarColor(0x801b1b1b.toInt())
                        // With decor fitting turned off, content draws under the system bars. The
                        // two listeners pad the toolbar top and the banner container bottom by the
                        // system bar insets. They return the insets as they came, so other views
                        // still receive them.
                        WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
                        if (sdk >= 29) {
                            // From API 29 this keeps the system from adding its own contrast scrim
                            // over the navigation bar color set above.
                            getWindow().setNavigationBarContrastEnforced(false)
                        }
                        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { v, insets ->
                            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0)
                            insets
                        }
                        ViewCompat.setOnApplyWindowInsetsListener(bannerContainer) { v, insets ->
                            v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
                            insets
                        }
                        setContentView(binding!!.root as RelativeLayout)

                        // Use the toolbar as the action bar
                        val toolbarView = binding!!.toolbar as Toolbar
                        // Fails if the theme already supplies a window-decor action bar.
                        setSupportActionBar(toolbarView)
                        // This must follow setSupportActionBar, because applyToolbarColors
                        // dereferences the compat action bar with !!.
                        applyToolbarColors()
                        // Non-pro users go through the consent flow first. With force false, the
                        // dialog shows only if no choice has been stored.
                        if (!isPro()) {
                            requestAdConsent(false)
                        }
                        // Pro users only get the banner check. Other users attach both billing
                        // helpers to this activity, but each starts once per process. The Google
                        // client is built only while the static client is null, and RuStore
                        // prepares only while it is not started. RuStore products are fetched only
                        // while the static product list is empty.
                        if (isPro()) {
                            showBannerIfAllowed()
                        } else {
                            val google: GooglePlayBilling = BaseActivity.googleBilling
                            google.activity = this
                            if (GooglePlayBilling.billingClient == null) {
                                val app: MyApp = MyApp.instance
                                val clientBuilder = BillingClientBuilder(app)
                                clientBuilder.listener = google.purchasesListener
                                clientBuilder.pendingPurchases = PendingPurchasesConfig()
                                GooglePlayBilling.billingClient = clientBuilder.build()
                                google.startConnection()
                            }
                            val ruStore: RuStoreBilling = BaseActivity.ruStoreBilling
                            ruStore.activity = this
                            if (!ruStore.started.get()) {
                                ruStore.prepare()
                                if (RuStoreBilling.products.size == 0) {
                                    Log.d("RuStoreBilling", "getProducts")
                                    val productsUseCase = RuStoreSdk.getInstance().productsUseCase as ProductsUseCase
                                    // The product ID comes from whichever activity RuStore reports
                                    // as current, cast to BaseActivity, and not necessarily from
                                    // this instance.
                                    val productIds =
                                        listOf((ruStore.currentActivity() as BaseActivity).getProductId(ruStore))
                                    productsUseCase.getProducts(productIds, ProductsCallback(ruStore, 1))
                                }
                            }
                        }
                        getResources().getConfiguration().locale.getLanguage()
                        // This makes the volume keys change the music stream on this screen even
                        // while nothing is playing.
                        setVolumeControlStream(AudioManager.STREAM_MUSIC)
                        // A recreation keeps the intent: its playlist was offered already.
                        if (savedInstanceState == null) importStreamsFromIntent()
                        // needsResumeCheck is set here and tested a few lines below. The resume
                        // only happens when "pref_resume_on_start" is on and this is a fresh
                        // creation, not a recreation.
                        needsResumeCheck = true
                        // Add one access count; the rate prompt shows at 15
                        AskRateDialog(this).setTitle2(getString(R.string.rating_text))
                            .setMessage2(getString(R.string.rating_ask)).recordAccess(15)
                        if (savedInstanceState == null) {
                            showFragment(MainFragment(), false)
                            showWhatsNewDialog(this, true)
                        }
                        if (needsResumeCheck) {
                            needsResumeCheck = false
                            val result = prefs.getBoolean("pref_resume_on_start", false)
                            if (result && savedInstanceState == null) {
                                // RadioService is started in the foreground with ACTION_PLAY and
                                // "fromBackground" = true, the same extras playChannel sends.
                                val serviceIntent = Intent(this, RadioService::class.java)
                                serviceIntent.setAction(RadioService.ACTION_PLAY)
                                // Record the service start in the crash log
                                FirebaseCrashlytics.getInstance().log("startServiceCompat " + serviceIntent.getAction() + " true")
                                serviceIntent.getAction()
                                serviceIntent.putExtra("fromBackground", true)
                                startForegroundService(serviceIntent)
                            }
                        }
                        updateTitle()
                        if (castPlayer == null && !prefs.getBoolean("pref_disable_chromecast", false)) {
                            val player = CastPlayer()
                            // These defaults remain if init, or anything after it, throws. In that
                            // case the port stays 9000 and appName stays empty.
                            player.state = StateHolder(1, false)
                            player.timer = Timer()
                            player.port = 9000
                            player.tag = "CastRadioPlayer"
                            player.appName = ""
                            player.channel = RadioList.getInstance().getCurrentChannel()
                            player.callback = CastPlayerCallback(player)
                            try {
                                player.castContext = CastContextProvider.get(this)
                                player.init()
                                val appName: String = getString(R.string.app_name)
                                player.appName = appName
                                // The port is 9000 plus the name length plus the first two UTF-8
                                // bytes, which are signed. For the name "Ab" that is 9002 + 65 +
                                // 98 = 9165. A name shorter than two bytes throws here, and the
                                // catch then leaves port at 9000.
                                val port = appName.length + 9000
                                val charset: Charset = StandardCharsets.UTF_8
                                player.port = port + appName.toByteArray(charset)[0] + appName.toByteArray(charset)[1]
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                            // The player is stored even when setup threw, so later creations skip
                            // this block while it stays non-null.
                            castPlayer = player
                        }
                        return
                    }
                }
            }
        }
        // getResourceName gives the full "package:type/name" form of the first ID that was not
        // found.
        val message = "Missing required view with ID: " + view.getResources().getResourceName(missingId)
        throw NullPointerException(message)
    }

    /**
     * On startup it only shows when the package versionCode is above the stored "version"; from
     * the menu it always shows. Each showing clears the image disk cache and stores the current
     * versionCode.
     */
    // in an object, so that every BaseActivity (also the radioapp's MainActivity) shows it
    object WhatsNew {
    /**
     * This is a getter, so each use reads PreferencesHolder.prefs afresh.
     */
    private val prefs: SharedPreferences get() = PreferencesHolder.prefs
    /**
     * getString resolves against the receiver, but the dialog uses the activity parameter, and
     * callers here pass the same activity for both. On first install the stored version is 0, so
     * any versionCode above 0 shows the dialog. If the package lookup fails, newVersion stays 0
     * and a startup call returns at once.
     */
    fun BaseActivity.showWhatsNewDialog(activity: BaseActivity, startup: Boolean) {
        val prevVersion: Int = prefs.getInt("version", 0)
        var newVersion = 0
        var versionName: String?
        try {
            val packageInfo: PackageInfo =
                activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
            newVersion = packageInfo.versionCode
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionName = ""
        }
        if (startup && newVersion <= prevVersion) {
            return
        }

        // Clear cached images after an update
        val imageLoader = ImageLoader.getInstance()
        // listFiles returns null when the cache directory is missing or unreadable, and the null
        // check covers that. Only direct entries are deleted, and File.delete does not remove a
        // non-empty directory.
        val files: Array<File>? =
            imageLoader.diskCache.directory.listFiles()
        if (files != null) {
            for (file in files) {
                file.delete()
            }
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.new_title) + " " + versionName)
        val newStations: String = getString(R.string.new_stations_list)
        // With a non-empty new stations list, the HTML is pre_info, then a paragraph of
        // new_stations followed by the list, then changelog. Otherwise it is just pre_info then
        // changelog.
        builder.setMessage(
            Html.fromHtml(
                if (!newStations.isEmpty()) getString(R.string.pre_info) + "<p>" + getString(
                    R.string.new_stations
                ) + newStations + "</p>" + getString(R.string.changelog) else getString(
                    R.string.pre_info
                ) + getString(
                    R.string.changelog
                )
            )
        )
            .setPositiveButton(
                R.string.btn_ok, { arg0: DialogInterface?, arg1: Int -> })
        // The buy button is offered only when the app is not the pro build.
        if (!MyApp.instance.proVersion) {
            builder.setNegativeButton(
                R.string.buy_pro,
                { arg0: DialogInterface?, arg1: Int ->
                    showPurchaseDialog()
                })
        }
        builder.setNeutralButton(R.string.rate,
            { arg0: DialogInterface?, arg1: Int -> IntentUtils.openUrl(activity, IntentUtils.getAppLink()) })
        val adb: Dialog = builder.show()
        // Links in the HTML message only become clickable with LinkMovementMethod. The message
        // view exists only after show(), so this must follow it.
        if (adb.findViewById<View?>(android.R.id.message) is TextView) {
            (adb.findViewById<View?>(android.R.id.message) as TextView).setMovementMethod(
                LinkMovementMethod.getInstance()
            )
        }
        // Storing the current versionCode means a startup call stays silent until a newer
        // versionCode is installed. A menu call stores it as well.
        prefs.edit().putInt("version", newVersion).apply()
    }
    }

    /**
     * Stops playback on a connected cast session.
     */
    fun stopCasting() {
        // castPlayer is copied into a local once, so the checks below and their use all see the
        // same player.
        val player = castPlayer
        if (player != null && player.isConnected()) {
            val session = player.session
            if (session != null) {
                session.mode = 1
                val client = session.mediaClient
                if (client != null) {
                    // This asserts the main thread before touching the media client. A
                    // disconnected client gets MediaClient.failedResult() and no request is
                    // enqueued.
                    ThreadChecks.assertMainThread()
                    if (!client.isConnected()) {
                        MediaClient.failedResult()
                    } else {
                        MediaClient.enqueue(MediaRequest(client, 5))
                    }
                }
            }
        }
    }

    /**
     * Overflow items show their icons only when the menu is a MenuBuilder, and only after
     * setOptionalIconsVisible is called on it.
     */
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (menu is OptionsMenu) {
            menu.setOptionalIconsVisible(true)
        }
        val inflater = getMenuInflater()
        inflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Replacing the stored intent lets importStreamsFromIntent, and any later permission retry
     * through onEvent, read the new data and not the launch intent.
     */
    final override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        importStreamsFromIntent()
        needsResumeCheck = true
    }

    object Purchase {
    /**
     * This prepares both billing helpers before building the dialog. Each button gets a
     * PurchaseButtonListener, with 0 for Google Play and 1 for RuStore.
     */
    fun BaseActivity.showPurchaseDialog() {
        val service: GooglePlayBilling = BaseActivity.googleBilling
        service.initialize()
        val ruStore: RuStoreBilling = BaseActivity.ruStoreBilling
        ruStore.prepare()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.pro_purchase_title)
        val inflater = getLayoutInflater()
        val dialogView: View = inflater.inflate(R.layout.dialog_pro_purchase, null)
        var button: Button = dialogView.findViewById(R.id.btnBuyGooglePlay)
        button.setOnClickListener(PurchaseButtonListener(this, 0))
        val sku: String = getProductId(service)
        var googlePrice: String? = null
        // The search stops at the first product whose ID matches the SKU. With no match, or no
        // offer, the Google button shows an empty price.
        for (item in GooglePlayBilling.productList) {
            val details = item as ProductInfo
            if (details.productId != sku) {
                continue
            }
            val offer = details.getOfferInfo()
            if (offer != null) {
                googlePrice = offer.price
            }
            break
        }
        button.setText(
            getString(
                R.string.purchase_on_google_play,
                if (googlePrice == null) "" else googlePrice
            )
        )

        // RuStore purchase button
        button = dialogView.findViewById(R.id.btnBuyRustore)
        button.setOnClickListener(PurchaseButtonListener(this, 1))
        // The RuStore button is hidden when RuStore billing is disabled or the rustore_app_id
        // string is empty. When RuStore is not installed, the button text changes and
        // ClickHandler(1) replaces the purchase listener.
        if (!RuStoreBilling.disabled && !getString(R.string.rustore_app_id).isEmpty()) {
            if (RuStoreBilling.notInstalled) {
                button.setText(R.string.rustore_is_not_installed)
                button.setOnClickListener(ClickHandler(1))
            } else {
                val ruStorePrice: String? = ruStore.getPrice(getProductId(ruStore))
                button.setText(
                    getString(
                        R.string.purchase_on_rustore,
                        if (ruStorePrice != null) ruStorePrice else ""
                    )
                )
            }
        } else {
            button.setVisibility(View.GONE)
        }
        builder.setView(dialogView)
            .setNegativeButton(
                R.string.close,
                { dialog: DialogInterface?, id: Int -> })
        builder.show()
    }
    }

    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.getItemId()
        if (id == R.id.item_exit) {
            // Stopping RadioService before finish ends playback together with the screen.
            stopService(Intent(this, RadioService::class.java))
            finish()
            return true
        } else if (id == R.id.item_rate) {
            IntentUtils.openUrl(this, IntentUtils.getAppLink())
            return true
        } else if (id == R.id.item_remove_ads) {
            showPurchaseDialog()
            return true
        } else if (id == R.id.item_whats_new) {
            showWhatsNewDialog(this, false)
            return true
        } else if (id == R.id.item_share) {
            IntentUtils.shareText(
                this,
                getString(R.string.share_app_text).replace(Regex("@link@"), IntentUtils.getAppLink())
            )
            return true
        } else if (id == R.id.item_more_apps) {
            IntentUtils.openUrl(
                this,
                "https://apps.rustore.ru/?devId=DEVELOPER_ID&appType=MAIN"
            )
            return true
        } else if (id == R.id.item_help) {
            // Help is only posted on the default EventBus, and the screen that shows it handles
            // the event.
            EventBus.getDefault()
                .post(ShowHelpEvent())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onEvent(event: PermissionResultEvent) {
        // Only a granted result for request code 6119 retries the import. A denial leaves the
        // intent's playlist unoffered.
        if (event.requestCode == 6119) {
            if (event.granted) {
                importStreamsFromIntent()
            }
        }
    }

    /**
     * When a cast player exists, its timer is cancelled and its local server is stopped. server is
     * cleared only if stop() succeeds, and a failing stop leaves the reference in place.
     */
    final override fun onPause() {
        super.onPause()
        val player = castPlayer
        if (player != null) {
            Logs.debug(player.tag, "stopServer")
            val timer = player.timer
            if (timer != null) {
                timer.cancel()
            }
            val server = player.server
            if (server != null) {
                try {
                    server.stop()
                    player.server = null
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        // A service that is stopped or paused is shut down when the screen pauses. One that is
        // playing keeps running.
        if (RadioService.instance != null && (RadioService.playbackState.state == PlayState.STOPPED || RadioService.playbackState.state == PlayState.PAUSED)) {
            stopService(Intent(this, RadioService::class.java))
        }
    }

    final override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.item_remove_ads)
            .setVisible(MyApp.instance.getResources().getBoolean(R.bool.enable_iap) && !hasPurchase())
        menu.findItem(R.id.item_more_apps)
            .setVisible(!TextUtils.isEmpty("https://apps.rustore.ru/?devId=DEVELOPER_ID&appType=MAIN"))
        for (i in 0 until (binding!!.toolbar as Toolbar).getMenu().size()) {
            val item: MenuItem = (binding!!.toolbar as Toolbar).getMenu().getItem(i)
            // This cast relies on getResources always returning the ThemedResources wrapper.
            val c: Int = (getResources() as ThemedResources).getColor(R.color.color_toolbar_icons, null)
            if (item.getIcon() != null) {
                item.setIcon(TintUtils.tint(item.getIcon(), c))
            } else if (item.getActionView() is SearchView) {
                val v: ImageView? = (item.getActionView() as SearchView).findViewById(R.id.search_button)
                if (v != null) {
                    v.setColorFilter(c)
                }
            }
        }
        // This runs after the menu items are prepared, so the deferred item-drawable tint in
        // applyToolbarColors also reaches them.
        applyToolbarColors()
        return true
    }

    final override fun onResume() {
        super.onResume()
        // The cast player resumes only if it is still connected. ActivityMonitor is told about
        // every resume either way.
        if (castPlayer != null) {
            if (castPlayer!!.isConnected()) {
                castPlayer!!.resume()
            }
        }
        ActivityMonitor.onResumed(this)
    }

    /**
     * This returns true only when a banner load was started. It first refreshes the title and the
     * menu, so the pro icon and the remove-ads item follow the current purchase state.
     */
    final override fun showBannerIfAllowed(): Boolean {
        if (isFinishing) {
            return false
        }
        updateTitle()
        invalidateOptionsMenu()
        if (!MyApp.instance.proVersion && !hasPurchase()) {
            val app: Context = MyApp.instance
            if (app.getResources().getBoolean(R.bool.enable_ads)) {
                val manager = app.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
                if (manager == null || !manager.isEnabled()
                    || manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty()
                ) {
                    val proSku: String = getString(R.string.google_pro_sku)
                    if (!prefs.getBoolean(proSku, false)) {
                        getBannerLoader().load(binding!!.bannerContainer as FrameLayout)
                        return true
                    }
                }
            }
        }
        (binding!!.bannerContainer as FrameLayout).setVisibility(View.INVISIBLE)
        val container: ViewGroup = binding!!.bannerContainer as FrameLayout
        val banner = BaseActivity.bannerAd
        if (banner != null) {
            banner.destroyed.set(true)
            container.removeAllViews()
        }
        return false
    }

    fun requestAdConsent(force: Boolean) {
        // When no consent is needed, MobileAds gets consent true. Otherwise the stored choice,
        // read by name with "NOT_SHOWN" as the default, decides what happens.
        if (ActionBarBase.needsAdConsent(this)) {
            val consentPrefs = ConsentPrefs(this)
            val sharedPrefs: SharedPreferences = consentPrefs.prefs
            val notShown = "NOT_SHOWN"
            val stored = sharedPrefs.getString("ad_consent", "NOT_SHOWN")
            // AdConsent.valueOf throws IllegalArgumentException if the stored text is not a
            // constant name. A stored choice other than the two handled below, with force false,
            // leaves MobileAds consent unchanged.
            if (AdConsent.valueOf(if (stored == null) "NOT_SHOWN" else stored) != AdConsent.NOT_SHOWN && !force) {
                val stored1 = sharedPrefs.getString("ad_consent", "NOT_SHOWN")
                if (AdConsent.valueOf(if (stored1 == null) "NOT_SHOWN" else stored1) == AdConsent.PERSONALIZED) {
                    MobileAds.setUserConsent(true)
                    return
                }
                val stored2 = sharedPrefs.getString("ad_consent", "NOT_SHOWN")
                if (AdConsent.valueOf(if (stored2 != null) stored2 else notShown) == AdConsent.NON_PERSONALIZED) {
                    MobileAds.setUserConsent(false)
                    return
                }
            } else {
                // Consent is set to false while the dialog is open. Its three buttons cover
                // personalized, non-personalized and no ads, and cancelling goes to CancelListener
                // with the same consent preferences.
                MobileAds.setUserConsent(false)
                val resultCallback = ConsentResultCallback(7, this)
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle("Ad Preferences")
                val context: Context = dialogBuilder.context
                dialogBuilder.setMessage(Html.fromHtml(context.getString(R.string.ad_message)))
                val personalized = context.getString(R.string.personalized)
                val personalizedListener = ConsentClickListener(2, consentPrefs, resultCallback)
                dialogBuilder.setPositiveButton(personalized, personalizedListener)
                val nonPersonalized = context.getString(R.string.non_personalized)
                val nonPersonalizedListener = ConsentButtonListener(resultCallback, 0)
                dialogBuilder.setNeutralButton(nonPersonalized, nonPersonalizedListener)
                val noAds = context.getString(R.string.no_ads)
                val noAdsListener = ConsentButtonListener(resultCallback, 1)
                dialogBuilder.setNegativeButton(noAds, noAdsListener)
                dialogBuilder.setOnCancelListener(CancelListener(1, consentPrefs))
                val dialog = dialogBuilder.create()
                dialog.show()
                // The links in the HTML ad message become clickable only once the shown dialog has
                // its message view.
                if (dialog.findViewById<View>(android.R.id.message) is TextView) {
                    val messageView: View = dialog.findViewById(android.R.id.message)
                    (messageView as TextView).setMovementMethod(LinkMovementMethod.getInstance())
                }
            }
            return
        }
        MobileAds.setUserConsent(true)
    }

    fun updateTitle() {
        // A rebuild is skipped only when both the channel reference and the pro flag are
        // unchanged. The current channel must be non-null, because it is dereferenced with !!.
        if (RadioList.getInstance().getCurrentChannel() === currentChannel &&
            showingPro == isPro()
        ) {
            return  // already updated
        }
        currentChannel = RadioList.getInstance().getCurrentChannel()
        showingPro = isPro()
        if (showingPro) {
            // The leading space is index 0, and the ImageSpan draws the tinted pro icon in its
            // place. For a channel named "Jazz" the text is " Jazz" with the icon over the space.
            val titleSpan = SpannableString(" " + currentChannel!!.name)
            TintUtils.tint(
                resources.getDrawable(R.drawable.ic_pro),
                resources.getColor(R.color.color_toolbar_icons)
            )
            val dw: Drawable = TintUtils.tint(
                resources.getDrawable(R.drawable.ic_pro),
                resources.getColor(R.color.color_toolbar_icons)
            )!!
            // The bounds are set to the icon's intrinsic size so the span has a size to draw at.
            dw.setBounds(0, 0, dw.getIntrinsicWidth(), dw.getIntrinsicHeight())
            val ims = ImageSpan(
                dw, ImageSpan.ALIGN_BASELINE
            )
            titleSpan.setSpan(ims, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            title = titleSpan
        } else {
            // For a channel named "Jazz", non-pro users see "[RU] Jazz".
            title = "[RU] " + currentChannel!!.name
        }
    }

    /** The station list shows the stations as RadioList has them now. */
    fun refreshStations() {
        RadioList.getInstance().invalidateCache()
    }

    fun playChannel(radioChannel: RadioChannel) {
        // A connected cast session takes the channel, and RadioService is not started.
        if (castPlayer != null) {
            if (castPlayer!!.isConnected()) {
                castPlayer!!.play(radioChannel)
                return
            }
        }
        val channelId = radioChannel.id
        val title: String = radioChannel.name
        // Otherwise RadioService starts in the foreground with ACTION_PLAY_CHANNEL, carrying the
        // channel ID and name in the "channelId" and "radioTitle" extras.
        val serviceIntent = Intent(this, RadioService::class.java)
        serviceIntent.setAction(RadioService.ACTION_PLAY_CHANNEL)
        serviceIntent.putExtra("channelId", channelId)
        serviceIntent.putExtra("radioTitle", title)
        // Record the service start in the crash log
        FirebaseCrashlytics.getInstance().log("startServiceCompat " + serviceIntent.getAction() + " true")
        serviceIntent.getAction()
        serviceIntent.putExtra("fromBackground", true)
        startForegroundService(serviceIntent)
    }
}
