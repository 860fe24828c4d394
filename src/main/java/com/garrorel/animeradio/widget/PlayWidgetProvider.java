/*
 * Renders the radio player's status into a home-screen widget through RemoteViews. A status
 * broadcast handled in onReceive replaces the static currentStatus, and updateWidgets then builds
 * one RemoteViews for every placed widget id. That RemoteViews holds click intents that open the
 * activity or send play, pause, next and previous actions to the service. It also holds texts and
 * button visibility chosen by play state, artwork or channel-logo images with blurred backgrounds,
 * a palette-derived tint, and sizing taken from each widget's option bundle. onUpdate and
 * onAppWidgetOptionsChanged run the same path from the status last stored, and since currentStatus
 * and artworkShown are static, every provider object sees the same values.
 */
package com.garrorel.animeradio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.palette.graphics.Palette;

import radio.utils.BitmapUtils;
import radio.images.AppComponents;
import radio.playback.PlayState;
import radio.playback.PlayerStatus;
import radio.preferences.PreferencesHolder;
import radio.text.TrackTitleFormatter;
import radio.widget.WidgetUpdater;
import utils.BlurUtils;
import utils.PaletteUtils;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

public final class PlayWidgetProvider extends AppWidgetProvider {
    /**
     * Last status received from the service; it starts as a default PlayerStatus, so any update
     * that runs before a broadcast arrives renders that default. onReceive replaces it rather than
     * changing it in place.
     */
    public static PlayerStatus currentStatus = new PlayerStatus();
    public static final AtomicBoolean artworkShown = new AtomicBoolean(false);

    static {
        new WeakReference<>(null);
    }

    public final MyApp app;

    /**
     * Takes the application from the static MyApp.instance instead of the callback Context; the
     * intents and PendingIntents below are built on this field, so it has to be set before any
     * widget update runs.
     */
    public PlayWidgetProvider() {
        MyApp context = MyApp.instance;
        app = context;
    }
    
    @Override
    public final void onEnabled(Context context) {
        // Runs when the first instance of this widget is placed; the refresh is left to
        // WidgetUpdater instead of drawing here.
        WidgetUpdater.update(context);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        updateWidgets(context, appWidgetManager, appWidgetIds, true);
    }

    /**
     * A single RemoteViews is built from currentStatus and reused for all ids; only size-dependent
     * settings are changed inside the loop. Because the same object is mutated, later ids start
     * from whatever earlier ids set, such as tvInfo hidden for a short widget.
     */
    public final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean updatingFromOnUpdate) {
        String ACTION_START = RadioService.ACTION_START;
        String ACTION_PAUSE = RadioService.ACTION_PAUSE;
        String ACTION_NEXT = RadioService.ACTION_NEXT;
        String ACTION_PREVIOUS = RadioService.ACTION_PREVIOUS;
        String ACTION_PLAY = RadioService.ACTION_PLAY;
        String EXTRA_FROM_BACKGOUND = "fromBackground";

        int layoutId = R.layout.widget_small;
        // The formatted title decides the PLAY/DUCKED texts and whether artwork is looked up, and
        // it is also passed to the blur of the artwork.
        String mainTitle = TrackTitleFormatter.format(currentStatus.getTitle(), currentStatus.getArtist());

        final String packageName = context.getPackageName();
        final RemoteViews views = new RemoteViews(packageName, layoutId);

        // setup handlers
        PendingIntent pendingIntent = PendingIntent.getActivity(app, 32132, new Intent(app, RadioActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the widget root opens RadioActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions, and FLAG_UPDATE_CURRENT refreshes the extras
        // of a matching existing PendingIntent.
        views.setOnClickPendingIntent(R.id.rlWidget, pendingIntent);

        // Each transport button starts RadioService through getForegroundService, which allows a
        // start from the background; the service is then expected to enter the foreground within
        // the system's time limit.
        Intent intent = new Intent(app, RadioService.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(EXTRA_FROM_BACKGOUND, true);
        pendingIntent = PendingIntent.getForegroundService(app, 32133, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPlay, pendingIntent);

        intent = new Intent(app, RadioService.class);
        intent.setAction(ACTION_PAUSE);
        intent.putExtra(EXTRA_FROM_BACKGOUND, true);
        pendingIntent = PendingIntent.getForegroundService(app, 32134, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPause, pendingIntent);

        intent = new Intent(app, RadioService.class);
        intent.setAction(ACTION_NEXT);
        intent.putExtra(EXTRA_FROM_BACKGOUND, true);
        pendingIntent = PendingIntent.getForegroundService(app, 32135, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnNext, pendingIntent);

        intent = new Intent(app, RadioService.class);
        intent.setAction(ACTION_PREVIOUS);
        intent.putExtra(EXTRA_FROM_BACKGOUND, true);
        pendingIntent = PendingIntent.getForegroundService(app, 32135, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPrev, pendingIntent);

        // The RemoteViews is new on every call and carries only what is set here, so the icons are
        // set each time.
        views.setImageViewResource(R.id.btnPlay, R.drawable.ic_action_play_widget);
        views.setImageViewResource(R.id.btnPause, R.drawable.ic_action_pause_widget);
        views.setImageViewResource(R.id.btnNext, R.drawable.ic_action_next_widget);
        views.setImageViewResource(R.id.btnPrev, R.drawable.ic_action_prev_widget);

        // In each listed state exactly one of play and pause is visible. STOPPED and PAUSED show
        // only the channel name; PLAY and DUCKED show the title above the channel name, or the
        // channel name above a no-track message when the title is empty. CONNECTING and BUFFERING
        // show a connecting message with pause. Any other state leaves these views at the layout
        // defaults.
        switch(currentStatus.getState()) {
            case STOPPED:
            case PAUSED:
            {
                views.setTextViewText(R.id.tvTitle, currentStatus.getChannelName());
                views.setViewVisibility(R.id.tvInfo, View.GONE);
                views.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                views.setViewVisibility(R.id.btnPause, View.GONE);
            } break;
            case DUCKED:
            case PLAY: {
                views.setViewVisibility(R.id.tvInfo, View.VISIBLE);
                if (TextUtils.isEmpty(mainTitle)) {
                    views.setTextViewText(R.id.tvTitle, currentStatus.getChannelName());
                    views.setTextViewText(R.id.tvInfo, context.getString(R.string.no_track_into));
                }
                else {
                    views.setTextViewText(R.id.tvTitle, mainTitle);
                    views.setTextViewText(R.id.tvInfo, currentStatus.getChannelName());
                }
                views.setViewVisibility(R.id.btnPlay, View.GONE);
                views.setViewVisibility(R.id.btnPause, View.VISIBLE);
            } break;
            case CONNECTING:
            case BUFFERING: {
                views.setTextViewText(R.id.tvTitle, currentStatus.getChannelName());
                views.setViewVisibility(R.id.tvInfo, View.VISIBLE);
                views.setTextViewText(R.id.tvInfo, context.getString(R.string.connecting_to_stream));
                views.setViewVisibility(R.id.btnPlay, View.GONE);
                views.setViewVisibility(R.id.btnPause, View.VISIBLE);
            } break;
        }

        // Looked up by the status channel id; its icon is drawn whenever no artwork is found.
        RadioChannel channel = RadioList.getInstance().getChannel(currentStatus.getChannelId());
        Bitmap artworkBmp = null;

        // check for artwork
        if (mainTitle.length() > 1 && currentStatus.getState() == PlayState.PLAY && PreferencesHolder.prefs.getBoolean("pref_look_for_track_image", true)) {
            // Artwork is looked up only when the state is exactly PLAY (DUCKED is excluded), the
            // title is longer than one character, and the preference is on, which is also its
            // default.
            File fileToLoad;
            Bitmap bmp;
            // The stream request plus an _artwork suffix keys both caches. The memory cache is
            // checked first, then the disk file is decoded and put into memory so later updates
            // skip disk reads. A missing file or a failed decode leaves bmp null, and the logo
            // branch below takes over.
            String which = currentStatus.getStreamRequest();
            bmp = AppComponents.getInstance().getMemoryCache().get(which + "_artwork");

            if (bmp == null) {
                fileToLoad = AppComponents.getInstance().getDiskCache().get(which + "_artwork");
                if (fileToLoad.exists()) {
                    bmp = BitmapFactory.decodeFile(fileToLoad.getAbsolutePath());
                    if (bmp != null) {
                        AppComponents.getInstance().getMemoryCache().put(which + "_artwork", bmp);
                    }
                } else {
                    bmp = null;
                }
            }

            artworkBmp = bmp;

            // Set even when bmp is null, which clears the artwork view; the flipper then stays on
            // the logo page.
            views.setImageViewBitmap(R.id.ivArtwork, artworkBmp);

            Bitmap bmpBlur = BlurUtils.blur(context, artworkBmp, mainTitle);

            views.setImageViewBitmap(R.id.ivBlurredArtwork, bmpBlur);
        }

        // The icon is fetched on every pass because it is also the palette source when there is no
        // artwork, but it is drawn only in that case.
        Bitmap iconBmp = BitmapUtils.getChannelIcon(channel, 300);
        if (artworkBmp == null) {
            views.setImageViewBitmap(R.id.ivLogo, iconBmp);

            Bitmap bmpBlur = BlurUtils.blur(context, iconBmp, String.valueOf(channel.id));

            views.setImageViewBitmap(R.id.ivBlurredIcon, bmpBlur);
        }

        // The flipper page is sent on every update, as a widget placed or inflated anew starts on
        // the logo page; artworkShown, shared by every widget instance, records the page sent.
        if (artworkBmp != null) {
            views.setDisplayedChild(R.id.flipper, 1);
            views.setDisplayedChild(R.id.bgFlipper, 1);
            artworkShown.set(true);
        }
        // Switching back to the logo page mirrors the branch above and clears the flag.
        if (artworkBmp == null) {
            views.setDisplayedChild(R.id.flipper, 0);
            views.setDisplayedChild(R.id.bgFlipper, 0);
            artworkShown.set(false);
        }

        // The tint follows what is shown: the artwork if found, otherwise the icon.
        // Palette.generate runs synchronously on the main thread that delivers broadcasts. With no
        // title swatch, the text and buttons keep the layout colours.
        Bitmap colorBmp = artworkBmp != null ? artworkBmp : iconBmp;
        Palette.Swatch swatch = PaletteUtils.getTitleSwatch(Palette.from(colorBmp).generate());

        if (swatch != null) {
            int color = swatch.getRgb();

            views.setTextColor(R.id.tvTitle, color);
            views.setTextColor(R.id.tvInfo, color);

            // setColorFilter is called by reflection on each ImageView with the int colour, which
            // tints the icons set above.
            views.setInt(R.id.btnPlay, "setColorFilter", color);
            views.setInt(R.id.btnPause, "setColorFilter", color);
            views.setInt(R.id.btnNext, "setColorFilter", color);
            views.setInt(R.id.btnPrev, "setColorFilter", color);
        }

        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

            int width;
            int height;

            // Launchers report a size range in dp. Portrait reads min width and max height,
            // landscape max width and min height. An empty bundle yields 0 for both, which picks
            // the smallest text, single lines and a hidden tvInfo.
            Configuration configuration = context.getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            }
            else {
                width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }

            // Example: a height of 180 gets 24 sp and 20 sp text and one line each, since it is
            // not above 200, and tvInfo stays visible.
            if (height > 150) {
                views.setTextViewTextSize(R.id.tvTitle, COMPLEX_UNIT_SP, 24);
                views.setTextViewTextSize(R.id.tvInfo, COMPLEX_UNIT_SP, 20);
            }
            else {
                views.setTextViewTextSize(R.id.tvTitle, COMPLEX_UNIT_SP, 20);
                views.setTextViewTextSize(R.id.tvInfo, COMPLEX_UNIT_SP, 16);
            }

            // Integer.MAX_VALUE serves as no limit for the ImageView max-size calls.
            int maxSquare = Integer.MAX_VALUE;
            final float halfW = width / 2f;

            // a tall widget limits the image width to half of the widget width
            if (height > halfW) {
                // Example: a 110×180 dp widget gives halfW 55, and 180 exceeds it, so both images
                // are capped at dpToPx(55) pixels wide. A 250×110 widget gives 125, which 110 does
                // not exceed, so the images stay unbounded.
                views.setInt(R.id.ivLogo, "setMaxHeight", maxSquare);
                views.setInt(R.id.ivLogo, "setMaxWidth", (int) BitmapUtils.dpToPx(halfW));

                views.setInt(R.id.ivArtwork, "setMaxHeight", maxSquare);
                views.setInt(R.id.ivArtwork, "setMaxWidth", (int) BitmapUtils.dpToPx(halfW));
            }
            else {
                views.setInt(R.id.ivLogo, "setMaxHeight", maxSquare);
                views.setInt(R.id.ivLogo, "setMaxWidth", maxSquare);

                views.setInt(R.id.ivArtwork, "setMaxHeight", maxSquare);
                views.setInt(R.id.ivArtwork, "setMaxWidth", maxSquare);
            }

            if (height > 200) {
                views.setInt(R.id.tvTitle, "setMaxLines", 3);
                views.setInt(R.id.tvInfo, "setMaxLines", 3);
            }
            else {
                views.setInt(R.id.tvTitle, "setMaxLines", 1);
                views.setInt(R.id.tvInfo, "setMaxLines", 1);
            }

            // Under 100 dp tall only the title fits; this overrides the visibility chosen by the
            // state switch.
            if (height < 100)
                views.setViewVisibility(R.id.tvInfo, View.GONE);

            if (!updatingFromOnUpdate) {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } else {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }

        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize rebuilds only the changed widget from the stored status, so the size rules
        // apply at once.
        updateWidgets(context, appWidgetManager, new int[] {appWidgetId}, true);
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        AppWidgetManager wgtMgr = AppWidgetManager.getInstance(context);
        // Only RadioService status broadcasts are handled here, with the action compared ignoring
        // case. Every other action, including the system widget broadcasts, goes to the
        // superclass, which dispatches to onUpdate and the other callbacks.
        if (action != null && action.equalsIgnoreCase(RadioService.ACTION_STATUS_UPDATE) && wgtMgr != null) {
            PlayerStatus status = intent.getParcelableExtra("status");
            // A broadcast without a status extra resets to a fresh PlayerStatus instead of keeping
            // the previous one.
            currentStatus = status != null ? status : new PlayerStatus();
            // Ids are looked up for this provider's component, so every placed instance is
            // redrawn. With none placed, the new status is still kept for the next onUpdate.
            int[] ids = wgtMgr.getAppWidgetIds(new ComponentName(context, PlayWidgetProvider.class));
            if (ids.length == 0)
                return;

            updateWidgets(context, wgtMgr, ids, false);
        } else{
            super.onReceive(context, intent);
        }
    }
}
