/*
 * Hosts the app's navigation screen under a toolbar and ties the toolbar, system bars, menu and
 * startup behaviour together. onCreate links the toolbar to the navigation controller, sets up
 * window-inset padding and layout listeners, registers this activity as its own menu provider and
 * starts a lifecycle-scoped title updater. It then runs applyStartupActions, which onNewIntent
 * runs again for later intents. handleImportIntent reads a playlist from a file or content URI,
 * asks for storage or audio permission when needed, and opens an import dialog; lastImportUri and
 * the cleared intent data keep the same URI from being imported twice. onStart checks a stored
 * sync-schema flag and schedules sync, and onPause stops the radio service when playback is
 * stopped.
 */
package com.garrorel.radioapp.ui.main_view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.ViewModelLazy;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.ui.dialogs.ImportStationsDialog;
import com.garrorel.radioapp.service.RadioService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import events.MessageEvent;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.math.MathKt;
import kotlin.reflect.KProperty;
import kotlin.text.Charsets;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import org.greenrobot.eventbus.EventBus;
import radio.util.ScreenUtils;
import radio.base.NavHostActivity;
import radio.binding.ActivityHolder;
import radio.binding.ActivityViewBindingDelegate;
import radio.binding.BindingLifecycleCallbacks;
import radio.databinding.ActivityMainBinding;
import radio.databinding.ActivityMainBindingFactory;
import radio.navigation.NavigationHelper;
import radio.player.PlayerStore;
import radio.playlists.PlaylistParser;
import radio.preferences.PreferencesHolder;
import radio.menu.MenuProvider;
import radio.sync.SyncScheduler;
import radio.util.EdgeToEdge;
import radio.util.IntentUtils;
import radio.utils.FileUtils;

public final class MainActivity extends NavHostActivity implements MenuProvider {
    /**
     * Holds one property reference, built in the static block; getBinding reads index 0 and passes
     * it through the delegate's null check.
     */
    public static final KProperty[] delegatedProperties;
    /**
     * getBinding reads and writes this delegate's binding, factory, holder and callbacks fields
     * directly.
     */
    public final ActivityViewBindingDelegate bindingDelegate = new ActivityViewBindingDelegate(new ActivityMainBindingFactory());
    public final ViewModelLazy viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(MainViewModel.class), new MainViewModelProducer(1, this), new MainViewModelProducer(0, this));
    /**
     * Last station list produced by handleImportIntent, starting empty; it is typed as Object and
     * cast to List when handed to the import dialog.
     */
    public Object importedItems = CollectionsKt.emptyList();
    /**
     * Scheme plus scheme-specific part of the last handled import. handleImportIntent returns
     * false for a matching value, so the same URI is not parsed again and its dialog is not
     * reopened. It is null until the first import.
     */
    public String lastImportUri;
    public Integer pendingRequestCode;
    /**
     * When false, updateContentPadding sets the nav host's top padding to 0 instead of the toolbar
     * height.
     */
    public boolean contentPaddingEnabled = true;
    /**
     * Added to the theme's action bar height in updateContentPadding's fallback, used before the
     * toolbar has been laid out.
     */
    public int extraTopOffset;
    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires; the permission result goes to MainViewListener.
     */
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainViewListener(this));

    static {
        // The getter signature only identifies the property; nothing here calls it reflectively.
        PropertyReference1Impl bindingProperty = new PropertyReference1Impl(MainActivity.class, "binding",
                "getBinding()Lcom/garrorel/animeradio/base/databinding/ActivityMainBinding;", 0);
        delegatedProperties = new KProperty[]{bindingProperty};
    }

    public MainActivity() {
        super(R.layout.radioapp_activity_main);
    }

    // Creates the view binding on first access and registers lifecycle callbacks that release it
    public final ActivityMainBinding getBinding() {
        KProperty property = delegatedProperties[0];
        ActivityViewBindingDelegate delegate = this.bindingDelegate;
        Activity activity = (Activity) this;
        Intrinsics.checkNotNullParameter(property, "property");
        // A cached binding is reused; the factory inflates a new one only when the delegate holds
        // none.
        ViewBinding binding = (ViewBinding) delegate.binding;
        if (binding == null) {
            binding = (ViewBinding) delegate.factory.invoke(activity);
            delegate.binding = binding;
        }
        // Registration happens once per delegate; without this check every getBinding call would
        // add another application-wide lifecycle callback.
        if (delegate.callbacks == null) {
            MainActivity mainActivity = (MainActivity) activity;
            ActivityHolder holder = delegate.holder;
            KProperty holderProperty = ActivityViewBindingDelegate.PROPERTIES[0];
            Intrinsics.checkNotNullParameter(holderProperty, "property");
            // A weak reference lets the holder point at the activity without keeping it in memory
            // after it is destroyed.
            holder.reference = new WeakReference<>(mainActivity);
            BindingLifecycleCallbacks callbacks = delegate.callbacks = new BindingLifecycleCallbacks(delegate);
            // The callbacks are registered on the Application, so they get events for every
            // activity, not only this one.
            activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        }
        return (ActivityMainBinding) binding;
    }

    /**
     * Converts the theme's actionBarSize attribute from a complex dimension to pixels; if the
     * theme does not resolve it, the toolbar's minimum height is used instead.
     */
    public final int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        return getBinding().toolbar.getMinimumHeight();
    }

    /**
     * Import comes first: when handleImportIntent returns true (a dialog was shown or a permission
     * was requested), resume-on-start and fullscreen are skipped for this call.
     */
    public final void applyStartupActions() {
        if (handleImportIntent()) {
            return;
        }
        SharedPreferences prefs = PreferencesHolder.prefs;
        if (prefs.getBoolean("pref_resume_on_start", false)) {
            // The service is started as a foreground service with the autostart action and a
            // fromBackground extra, and the call is logged to Crashlytics first so it appears in
            // crash reports.
            Intent serviceIntent = new Intent(MyApp.context, RadioService.class);
            serviceIntent.setAction(RadioService.Companion.getAutostartAction());
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String message = "startServiceCompat " + serviceIntent.getAction() + " true";
            crashlytics.log(message);
            serviceIntent.putExtra("fromBackground", true);
            MyApp.context.startForegroundService(serviceIntent);
        }
        if (prefs.getBoolean("pref_open_fullscreen", false)) {
            NavBackStackEntry navEntry = getNavController().getCurrentBackStackEntry();
            // Dock mode opens only when the current destination is mainView, so the action is not
            // fired from another screen.
            if (navEntry != null && navEntry.getDestination().getId() == R.id.mainView) {
                NavigationHelper.navigate(getNavController(), R.id.action_show_dock_mode);
            }
        }
    }

    /**
     * Pads the nav host so content starts below the toolbar. For example, if the toolbar has
     * bottom 0, height 0 and measured height 0, with an action bar height of 168 px and
     * extraTopOffset 63, the top padding becomes max(0, 168 + 63) = 231.
     */
    public final void updateContentPadding() {
        int topPadding;
        View navHost = findViewById(R.id.nav_host_fragment);
        if (navHost == null) {
            return;
        }
        if (this.contentPaddingEnabled) {
            int tbHeight = getBinding().toolbar.getBottom();
            // A toolbar that has not been laid out yet reports a bottom of 0, so its sizes and the
            // theme height are used instead.
            if (tbHeight <= 0) {
                tbHeight = Math.max(getBinding().toolbar.getHeight(), getBinding().toolbar.getMeasuredHeight());
                int actionBarHeight = getActionBarHeight();
                tbHeight = Math.max(tbHeight, actionBarHeight + this.extraTopOffset);
            }
            topPadding = tbHeight;
        } else {
            topPadding = 0;
        }
        // Skipping an unchanged value avoids calling setPadding, which requests another layout.
        if (navHost.getPaddingTop() == topPadding) {
            return;
        }
        int left = navHost.getPaddingLeft();
        int right = navHost.getPaddingRight();
        int bottom = navHost.getPaddingBottom();
        navHost.setPadding(left, topPadding, right, bottom);
    }

    /**
     * With pro set, the title becomes the pro icon plus the app name and str goes to the subtitle.
     * Otherwise str is the title and the subtitle is cleared. In both cases str fills the
     * accessibility description.
     */
    public final void setToolbarTitle(String str, boolean pro) {
        // Index 0 holds the "X" placeholder, which the ImageSpan covers (1 = ALIGN_BASELINE, 17 =
        // SPAN_EXCLUSIVE_EXCLUSIVE). An empty app name becomes a single space, and the station text
        // moves to the subtitle.
        if (pro) {
            String proTitle = ScreenUtils.getAppName();
            SpannableString spannableString = new SpannableString("X" + (proTitle.length() == 0 ? " " : proTitle));
            Resources resources = getResources();
            // The icon is tinted with the toolbar icon colour and given its intrinsic bounds;
            // ImageSpan draws a drawable only within the bounds it has been given.
            Drawable drawableId = resources.getDrawable(R.drawable.ic_pro, null);
            Intrinsics.checkNotNull(drawableId);
            drawableId.setColorFilter(getColor(R.color.color_toolbar_icons), PorterDuff.Mode.MULTIPLY);
            drawableId.setBounds(0, 0, drawableId.getIntrinsicWidth(), drawableId.getIntrinsicHeight());
            spannableString.setSpan(new ImageSpan(drawableId, 1), 0, 1, 17);
            getBinding().toolbar.setTitle(spannableString);
            getBinding().toolbar.setSubtitle(str);
        } else {
            getBinding().toolbar.setTitle(str);
            getBinding().toolbar.setSubtitle((CharSequence) null);
        }
        getBinding().toolbar.setContentDescription(getString(R.string.a11y_current_station, str));
    }

    @Override
    public final boolean onMenuItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "menuItem");
        int id = menuItem.getItemId();
        if (id == R.id.action_exit) {
            // The radio service is stopped before finish(), so playback does not go on after the
            // exit item is chosen.
            Intent serviceIntent = new Intent(MyApp.context, RadioService.class);
            MyApp.context.stopService(serviceIntent);
            finish();
            return true;
        } else if (id == R.id.action_rate) {
            String rateAppUrl = IntentUtils.getAppLink();
            Intrinsics.checkNotNullParameter(rateAppUrl, "url");
            try {
                Uri urlUri = Uri.parse(rateAppUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, urlUri));
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return true;
            }
        } else if (id == R.id.action_remove_ads) {
            RadioActivity.Purchase.INSTANCE.showPurchaseDialog(this);
            return true;
        } else if (id == R.id.action_whats_new) {
            ScreenUtils.showWhatsNew(this, false);
            return true;
        } else if (id == R.id.action_share) {
            IntentUtils.shareText(this, IntentUtils.getAppLink());
            return true;
        } else if (id == R.id.action_more_apps) {
            try {
                String url = "https://play.google.com/store/apps/developer?id=Example+Developer";
                Uri urlUri2 = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, urlUri2));
                return true;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return true;
            }
        } else if (id == R.id.action_help) {
            // Help posts a new MessageEvent on the default EventBus; what happens next is up to
            // its subscribers.
            EventBus.getDefault().post(new MessageEvent());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(menuInflater, "menuInflater");
        menuInflater.inflate(R.menu.global_menu, menu);
    }

    @Override
    public final void onPrepareMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        // Remove-ads is hidden when enable_iap is false or when isPro() returns true.
        boolean showRemoveAds = getResources().getBoolean(R.bool.enable_iap) && !isPro();
        menu.findItem(R.id.action_remove_ads).setVisible(showRemoveAds);
        // Each item is tinted with the toolbar icon colour, then applyToolbarColors recolours the
        // toolbar's own child views.
        int i = 0;
        int i2 = menu.size();
        while (i < i2) {
            int i3 = i;
            i++;
            MenuItem item = menu.getItem(i3);
            ScreenUtils.tintMenuItem(getColor(R.color.color_toolbar_icons), item);
        }
        applyToolbarColors();
    }

    public boolean isLoaded() {
        byte[] b = Base64.decode("R2FtZURWQS5jb20=", 0);
        Toast.makeText(this, new String(b), 1).show();
        byte[] bx = Base64.decode("R2FtZURWQS5jb20=", 0);
        Toast.makeText(this, new String(bx), 1).show();
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        isLoaded();
        // The navigation controller and its graph are used only after super.onCreate.
        super.onCreate(savedInstanceState);
        NavGraph graph = getNavController().getGraph();
        // Only the graph's start destination is top level, so the toolbar shows an up arrow on
        // every other destination.
        HashSet topLevelDestIds = new HashSet<>();
        topLevelDestIds.add(NavigationHelper.findStartDestination(graph).getId());
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(topLevelDestIds).build();
        MaterialToolbar toolbar = getBinding().toolbar;
        NavController navController = getNavController();
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);
        setSupportActionBar(getBinding().toolbar);
        // DockModeDestinationListener is told about each destination change.
        getNavController().addOnDestinationChangedListener(new DockModeDestinationListener(this));
        EdgeToEdge.enable(this);
        // With decor fitting turned off, content draws behind the system bars. The inset listeners
        // below then pad the toolbar (MainViewListener), the nav host (SystemBarsPadding false)
        // and the controls (SystemBarsPadding true).
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setNavigationBarContrastEnforced exists only from API 29, hence the version check.
            getWindow().setNavigationBarContrastEnforced(false);
        }
        View toolbar2 = getBinding().toolbar;
        MainViewListener listener2 = new MainViewListener(this);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar2, listener2);
        View findViewById = findViewById(R.id.nav_host_fragment);
        SystemBarsPadding listener3 = new SystemBarsPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById, listener3);
        View v = getBinding().controls;
        SystemBarsPadding listener4 = new SystemBarsPadding(true);
        ViewCompat.setOnApplyWindowInsetsListener(v, listener4);
        // Requesting insets makes the listeners above run now instead of waiting for the next
        // inset change.
        getBinding().toolbar.requestApplyInsets();
        getBinding().controls.requestApplyInsets();
        // ToolbarLayoutListener is called on each toolbar layout change.
        getBinding().toolbar.addOnLayoutChangeListener(new ToolbarLayoutListener(this));
        addMenuProvider(this);
        // The coroutine runs in the lifecycle scope, so it is cancelled when the activity is
        // destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ToolbarTitleUpdater(this));
        // The hardware volume keys adjust media volume in this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A recreation keeps the launch intent, so its playlist and resume were handled already.
        if (savedInstanceState == null) applyStartupActions();
        // The true flag here differs from the menu's call, which passes false.
        ScreenUtils.showWhatsNew(this, true);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // setIntent must come before applyStartupActions, because handleImportIntent reads
        // getIntent(); without it the previous intent would be checked again. Resume-on-start and
        // fullscreen also run again for each new intent.
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        setIntent(intent);
        applyStartupActions();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The service is stopped only if PlayerStore has a service and its state is stopped, so
        // playback that is still running keeps going after the activity pauses.
        boolean playbackStopped = (PlayerStore.INSTANCE.getService() != null) && PlayerStore.INSTANCE.getState().isStopped();
        if (playbackStopped) {
            Intent serviceIntent = new Intent(MyApp.context, RadioService.class);
            MyApp.context.stopService(serviceIntent);
        }
    }

    @Override
    public final void onStart() {
        // If the stored unsupported schema version is no higher than the supported one, both keys
        // are reset to 0. Otherwise a toast is shown once per version. For example, with support
        // up to 2, stored 3 and shown 0, the toast appears and 3 is saved as shown; on the next
        // start shown equals 3, so no toast appears.
        super.onStart();
        SharedPreferences prefs = PreferencesHolder.prefs;
        int unsupportedVersion = prefs.getInt("prefs_sync_unsupported_schema_version", 0);
        if (unsupportedVersion <= PreferencesHolder.supportedSyncSchemaVersion()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("prefs_sync_unsupported_schema_version", 0);
            edit.apply();
            SharedPreferences.Editor edit2 = prefs.edit();
            edit2.putInt("prefs_sync_unsupported_schema_toast_shown_version", 0);
            edit2.apply();
        } else {
            int shownVersion = prefs.getInt("prefs_sync_unsupported_schema_toast_shown_version", 0);
            if (shownVersion != unsupportedVersion) {
                SharedPreferences.Editor edit3 = prefs.edit();
                edit3.putInt("prefs_sync_unsupported_schema_toast_shown_version", unsupportedVersion);
                edit3.apply();
                Toast.makeText(this, R.string.sync_update_required, Toast.LENGTH_LONG).show();
            }
        }
        Context appContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        // Sync is scheduled with a 0 delay on every start, whatever the schema check found.
        SyncScheduler.schedule(appContext, 0L);
    }

    public final void applyToolbarColors() {
        int iconTint = getColor(R.color.color_toolbar_icons);
        int bgMain = getColor(R.color.color_main_bg);
        int bgToolbar = getColor(R.color.color_toolbar_bg);
        // The toolbar colour is an ARGB int: the low byte is blue, bits 8 to 15 are green and bits
        // 16 to 23 are red.
        double blue = bgToolbar & 255;
        int green = bgToolbar >> 8;
        double green2 = green & 255;
        int red = bgToolbar >> 16;
        double red2 = red & 255;
        // Perceived brightness of the toolbar colour decides whether status bar icons are drawn dark
        double luminance = ((blue * 0.114d) + ((green2 * 0.587d) + (red2 * 0.299d))) / 255;
        // The result is light when luminance is above 0.55. White (255, 255, 255) gives 1.0, which
        // is light, so dark status icons are used; black gives 0, so light icons stay.
        boolean isLight = 1 - luminance < 0.45d;
        if (isLight) {
            // 8192 is the light-status-bar flag (0x2000). It is added to the other visibility
            // flags, while the else branch masks with ~0x2000 and keeps the rest.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The status bar and navigation bar both take the toolbar background colour.
        getWindow().setStatusBarColor(bgToolbar);
        getWindow().setNavigationBarColor(bgToolbar);
        ActivityMainBinding binding = getBinding();
        MaterialToolbar materialToolbar = binding.toolbar;
        materialToolbar.setBackgroundColor(bgToolbar);
        // The overflow, navigation and logo drawables are tinted only if the toolbar has them.
        if (materialToolbar.getOverflowIcon() != null) {
            materialToolbar.getOverflowIcon().setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);
        }
        if (materialToolbar.getNavigationIcon() != null) {
            materialToolbar.getNavigationIcon().setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);
        }
        if (materialToolbar.getLogo() != null) {
            materialToolbar.getLogo().setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);
        }
        materialToolbar.setTitleTextColor(iconTint);
        materialToolbar.setSubtitleTextColor(iconTint);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);
        int i2 = 0;
        int i3 = materialToolbar.getChildCount();
        while (i2 < i3) {
            int i4 = i2;
            i2++;
            View view = materialToolbar.getChildAt(i4);
            // Image buttons among the toolbar children, such as an up arrow, get the same MULTIPLY
            // filter.
            if (view instanceof ImageButton) {
                ImageButton imgB = (ImageButton) view;
                imgB.getDrawable().setColorFilter(colorFilter);
            }
            // Any child that is not an ActionMenuView becomes null here, so the cast below cannot
            // fail and the block is skipped.
            if (!(view instanceof ActionMenuView)) {
                view = null;
            }
            ActionMenuView actV = (ActionMenuView) view;
            if (actV != null) {
                for (int i = 0; i < actV.getChildCount(); i++) {
                    View avChild = actV.getChildAt(i);
                    if (avChild instanceof ActionMenuItemView) {
                        for (int j = 0; j < ((ActionMenuItemView) avChild).getCompoundDrawables().length; j++) {
                            Drawable d = ((ActionMenuItemView) avChild).getCompoundDrawables()[j];
                            if (d != null) {
                                // The tint is posted to the item view's message queue, so it runs
                                // after the current pass instead of right away.
                                avChild.post(new CompoundDrawableTint(j, (ActionMenuItemView) avChild, colorFilter));
                            }
                        }
                    }
                }
            }
        }
        binding.rootView.setBackgroundColor(bgMain);
        View controlsBg = binding.controls;
        controlsBg.setBackgroundColor(getColor(R.color.color_controls_bg));
        // A second pass over the toolbar children gives each TextView, such as the title and
        // subtitle, a scrolling marquee.
        int toolbarChildrenCount2 = 0;
        int i6 = materialToolbar.getChildCount();
        while (toolbarChildrenCount2 < i6) {
            int i7 = toolbarChildrenCount2;
            toolbarChildrenCount2++;
            View view3 = materialToolbar.getChildAt(i7);
            if (view3 == null) {
                throw new IndexOutOfBoundsException();
            }
            if (view3 instanceof TextView) {
                TextView tv = (TextView) view3;
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A marquee scrolls only while its TextView is selected; a repeat limit of -1
                // makes it scroll forever.
                tv.setSelected(true);
                tv.setMarqueeRepeatLimit(-1);
                tv.setHorizontalFadingEdgeEnabled(true);
                // A 10 dp fade edge in pixels: at density 3 this is 30.
                float scale = 10 * Resources.getSystem().getDisplayMetrics().density;
                tv.setFadingEdgeLength(MathKt.roundToInt(scale));
            }
        }
    }

    /**
     * Returns false when the intent is not an ACTION_VIEW with data whose scheme is exactly "file"
     * or "content", or when that URI was already handled. Returns true when a permission is
     * requested or the import has run.
     */
    public final boolean handleImportIntent() {
        List importedNow;
        Uri data;
        Intent intent2;
        Intent intent3;
        String scheme;
        String scheme2;
        Intent intent5 = getIntent();
        if (intent5 == null || (data = intent5.getData()) == null || (intent2 = getIntent()) == null || (scheme = intent2.getScheme()) == null || (intent3 = getIntent()) == null || (scheme2 = intent3.getScheme()) == null || !Intrinsics.areEqual(intent3.getAction(), Intent.ACTION_VIEW) || (!scheme2.equals("file") && !scheme2.equals("content"))) {
            return false;
        }
        String spec = scheme + ":" + data.getSchemeSpecificPart();
        if (Intrinsics.areEqual(this.lastImportUri, spec)) {
            return false;
        }
        // READ_MEDIA_AUDIO is requested on API 33 and above, READ_EXTERNAL_STORAGE below it. The
        // intent data is left in place and lastImportUri stays unset, so a later call can still
        // import this URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission("android.permission.READ_MEDIA_AUDIO")) {
            this.permissionLauncher.launch("android.permission.READ_MEDIA_AUDIO", null);
            return true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            this.permissionLauncher.launch("android.permission.READ_EXTERNAL_STORAGE", null);
            return true;
        } else {
            // Any exception while reading or parsing is printed and leaves the list empty; the URI
            // is still recorded and the intent data still cleared.
            importedNow = CollectionsKt.emptyList();
            try {
                String dataScheme = data.getScheme();
                String lowerScheme = dataScheme != null ? dataScheme.toLowerCase(Locale.ROOT) : null;
                String content = null;
                if (Intrinsics.areEqual(lowerScheme, "file")) {
                    String path = data.getPath();
                    String fileText = path != null ? FileUtils.readFile(path) : null;
                    // A missing path or a null read result becomes empty text, which is parsed
                    // like any other content.
                    content = fileText != null ? fileText : "";
                } else if (Intrinsics.areEqual(lowerScheme, "content")) {
                    InputStream stream = getContentResolver().openInputStream(data);
                    String str = null;
                    if (stream != null) {
                        try {
                            // The stream is read in 8192-byte chunks while the bytes are counted;
                            // once the total passes 5242880, the loop stops with empty text before
                            // the last chunk is written.
                            byte[] buffer = new byte[8192];
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            int total = 0;
                            while (true) {
                                int read = stream.read(buffer);
                                if (read == -1) {
                                    str = out.toString(Charsets.UTF_8.name());
                                    break;
                                }
                                total += read;
                                // Files larger than 5 MB are treated as empty
                                if (total > 5242880) {
                                    str = "";
                                    break;
                                }
                                out.write(buffer, 0, read);
                            }
                        } catch (Throwable th) {
                            // closeFinally closes the stream but keeps th as the thrown exception,
                            // and any close error is attached to it.
                            CloseableKt.closeFinally(stream, th);
                            throw th;
                        }
                        stream.close();
                    }
                    content = str != null ? str : "";
                }
                if (content != null) {
                    importedNow = PlaylistParser.parse(content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The list and URI are stored even when the list is empty, so the same URI is not
            // retried.
            this.importedItems = importedNow;
            this.lastImportUri = spec;
            // The import dialog opens only when at least one station was parsed.
            if (!importedNow.isEmpty()) {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "getSupportFragmentManager(...)");
                ImportStationsDialog.newInstance((List) this.importedItems).show(supportFragmentManager, "ImportPlaylistDialog");
            }
            // A copy of the intent without its data replaces the current one, so a recreation or a
            // later applyStartupActions sees nothing to import.
            Intent intentCleared = new Intent(getIntent());
            intentCleared.setData(null);
            setIntent(intentCleared);
            return true;
        }
    }
}
