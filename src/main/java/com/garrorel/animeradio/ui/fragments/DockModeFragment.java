package com.garrorel.animeradio.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import core.ImageLoader;
import core.PlaybackState;
import core.PlayerStatusListener;

import butterknife.BindView;
import butterknife.OnClick;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.garrorel.animeradio.adapters.StationsDockAdapter;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.EqualizerController;
import com.garrorel.animeradio.service.PlayerStatus;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.views.SpectrumView;

import it.sephiroth.android.library.tooltip.Tooltip;

import base.BaseFragment;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.MessageEvent;
import spectrum.SpectrumListener;
import compat.DrawableLoader;
import palette.PaletteBuilder;
import anim.RevealAnimator;
import carousel.CarouselClickHelper;
import utils.BlurUtils;
import utils.PaletteUtils;
import utils.TintUtils;
import utils.TooltipHelper;
import prefs.AppPrefs;
import res.ColorIds;
import res.DrawableIdentifiers;
import res.LayoutIdentifiers;
import res.StringIds;

/**
 * Dock screen with a station carousel, transport and favorite buttons, a spectrum view, and a
 * blurred background coloured from the station logo. The fullscreen mode comes from the
 * newInstance argument.
 */
public class DockModeFragment extends BaseFragment {
  @BindView ImageButton btnStop;
  @BindView ImageButton btnPlay;
  @BindView ImageButton btnPrev;
  @BindView ImageButton btnNext;

  @BindView ImageButton btnEQ;
  @BindView ImageButton btnRandom;
  @BindView ImageButton btnClose;
  @BindView ImageButton btnHelp;
  @BindView ImageButton btnAddToFavorites;
  @BindView ImageButton btnRemoveFromFavorites;

  @BindView TextView tvStationTitle;
  @BindView TextView tvTrackTitle;
  @BindView TextView tvGroupTitle;

  @BindView SpectrumView spectrumView;
  @BindView ImageView ivBlurredImage1;
  @BindView ImageView ivBlurredImage2;
  @BindView ViewSwitcher vsBackground;
  @BindView RecyclerView rvStations;
  @BindView View tooltipAnchorCenter;
  @BindView View mainControls;
  @BindView View controlsLine;
  @BindView View statusView;

  private StationsDockAdapter.ViewHolder currentHolder=null;

  private RadioList radioList = RadioList.getInstance();
  /**
   * Placeholder until initViews copies the current channel id. refreshBackground redraws only when
   * the current channel's id differs from this value.
   */
  private int currentChannelId = -9999;
  /**
   * Passed to spectrumView. It is replaced on every PlayerStatus and kept across
   * saveState/restoreState.
   */
  private int handle = 0;

  private Handler handler = new Handler();

  private String pendingKey = "";

  private CarouselLayoutManager carouselLayoutManager;
  private StationsDockAdapter stationsAdapter;

  Timer refreshTimer;

  /**
   * Carousel index that loadStationLogo uses to find the item to update. It is -1 when the current
   * channel is not in the list.
   */
  private int selectedPosition=0;

  private EqualizerController playerConnection;

  public static Fragment newInstance(boolean fullscreen) {
    Fragment fragment = new DockModeFragment();
    Bundle args = new Bundle();
    args.putBoolean("outstate:isFullscreen", fullscreen);
    fragment.G1(args);
    return fragment;
  }

  /**
   * Defaults to true when the argument is absent.
   */
  private boolean isFullscreen() {
    return x().getBoolean("outstate:isFullscreen", true);
  }

  @Override
  protected int getLayoutId() {
    return LayoutIdentifiers.fragmentDockMode;
  }

  @Override
  protected void initViews(Bundle savedInstanceState) {
    setupViews();
    playerConnection = new EqualizerController(z(), playerListener);
    playerConnection.connect(true);
    currentChannelId = radioList.getCurrentChannel().id;
    // releaseViews clears these flags under the same check. Both places must change together, or
    // the screen stays on after leaving.
    if (isFullscreen()) {
      t().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      t().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
    scrollToCurrentChannel(false);
    refreshTimer = new Timer();
    // Runs 100 ms after start, then every 500 ms. The task runs on the Timer thread, so view work
    // is posted through handler.
    refreshTimer.scheduleAtFixedRate(new TimerTask() {
      // Shows the status view while playing with a low buffer level
      private void updateStatusView() {
        if (!h0() || statusView == null) return;
        // Shown only while state is PLAY and the buffer level is below 50. RadioService.player may
        // be null.
        if (RadioService.player != null && RadioService.statusTracker.getStatus().getState() == PlaybackState.PLAY && RadioService.player.getBufferLevel() < 50)
          statusView.setVisibility(View.VISIBLE);
        else statusView.setVisibility(View.GONE);
      }

      @Override
      public void run() {
        handler.post(() -> updateStatusView());
      }
    }, 100, 500);

  }

  private void setupViews() {
    if (isFullscreen()) {
      enterFullscreen();
      hideSystemUi();
    } else {
      mainControls.setVisibility(View.GONE);
      btnClose.setVisibility(View.GONE);
      btnHelp.setVisibility(View.GONE);
    }

    int defaultColor = R().getColor(ColorIds.defaultIconColor);
    tintIcons(defaultColor);

    // A TextView scrolls its marquee only while selected.
    tvTrackTitle.setSelected(true);

    spectrumView.setHandle(handle);
    showTooltips(false);

    carouselLayoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);
    carouselLayoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
    carouselLayoutManager.E2(3);

    stationsAdapter = new StationsDockAdapter();

    rvStations.setLayoutManager(carouselLayoutManager);
    rvStations.setHasFixedSize(true);
    rvStations.setAdapter(stationsAdapter);

    rvStations.u(new CenterScrollListener());
    carouselLayoutManager.f2(new CarouselLayoutManager.OnCenterItemSelectionListener() {
      @Override
      public void onCenterItemChanged(int position) {
        // -1 means there is no centered item. The position indexes radioList.getList() directly,
        // so the adapter order must match that list.
        if (-1 != position && o0()) {
          playChannel(radioList.getList().get(position));
          selectedPosition=position;
        }
      }
    });

    CarouselClickHelper.attach(new CarouselClickHelper.ClickListener() {
      @Override
      public void onCenterClick(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View v) {
        btnPlayClick(btnPlay);
      }

      @Override
      public void onCenterChanged(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View v) {
        int position = carouselLayoutManager.y0(v);
        if (-1 != position) {
          playChannel(radioList.getList().get(position));
          selectedPosition=position;
        }
      }
    }, rvStations, carouselLayoutManager);

    // Hidden until the first status update, which reveals it over 500 ms.
    rvStations.setVisibility(View.INVISIBLE);
    updateFavoriteButtons();
  }

  private void scrollToCurrentChannel(boolean smooth) {
    int newSelectedPosition = radioList.getList().indexOf(radioList.getCurrentChannel());
    // Scrolls only when the channel exists, is not already centered, and lies below the item
    // count. selectedPosition is assigned even when indexOf gives -1.
    if (newSelectedPosition >= 0 && carouselLayoutManager.q2() != newSelectedPosition && newSelectedPosition < carouselLayoutManager.n0()) {
      if (smooth)
        rvStations.M1(newSelectedPosition);
      else
        carouselLayoutManager.P1(newSelectedPosition);
    }
    selectedPosition=newSelectedPosition;
  }

  private void playChannel(RadioChannel channel) {
    getPlayerHost().playChannel(channel);
  }

  @Override
  protected void releaseViews() {
    // Runnables already posted may still run after cancel. updateStatusView checks statusView for
    // null for that case.
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }
    spectrumView.release();
    playerConnection.disconnect();
    // Resets the tint so that colours picked from a logo do not outlive this screen.
    int defaultColor = R().getColor(ColorIds.defaultIconColor);
    tintIcons(defaultColor);
    if (isFullscreen()) {
      t().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      t().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
  }

  private void showTooltips(boolean show) {
    // Ids 201–204 identify each tooltip. Setup passes false; the help button and MessageEvent pass
    // true.
    TooltipHelper.show(z(), 201, tooltipAnchorCenter, getString(StringIds.tooltipCenterTop), Tooltip.Gravity.TOP, show);
    TooltipHelper.show(z(), 202, tooltipAnchorCenter, getString(StringIds.tooltipCenterBottom), Tooltip.Gravity.BOTTOM, show);
    TooltipHelper.show(z(), 203, tvTrackTitle, getString(StringIds.tooltipTrackTitle), Tooltip.Gravity.CENTER, show);
    TooltipHelper.show(z(), 204, spectrumView, getString(StringIds.tooltipSpectrum), Tooltip.Gravity.CENTER, show);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent event) {
    if (o0()) {
      showTooltips(true);
    }
  }

  @OnClick public void btnPlayClick(View v) {
    playChannel(radioList.getCurrentChannel());
  }

  @OnClick public void btnStopClick(View v) {
    getPlayerHost().stopPlayback();
  }

  @OnClick public void btnNextClick(View v) {
    playAdjacentChannel(radioList.getNextChannel());
  }

  @OnClick public void btnPrevClick(View v) {
    playAdjacentChannel(radioList.getPrevChannel());
  }

  @OnClick public void onBtnRandomClick(View v) {
    playAdjacentChannel(radioList.getRandomChannel());
  }

  @OnClick public void onTextsClick() {
    if (radioList.getHistory().size() > 0)
      HistoryFragment.show(z(), radioList.getLastHistoryItem());
  }

  private void playAdjacentChannel(RadioChannel channel) {
    playChannel(channel);
  }

  private final PlayerStatusListener playerListener = new PlayerStatusListener() {
    @Override
    public void onStatusChanged(PlayerStatus status) {
      if (!o0()) return;

      // Every status update re-centers the carousel on the current channel. CONNECTING repeats the
      // scroll after clearing the spectrum.
      scrollToCurrentChannel(true);

      if (rvStations.getVisibility()==View.INVISIBLE) {
        RevealAnimator.reveal(rvStations, 500);
        rvStations.setVisibility(View.VISIBLE);
      }

      handle = status.getHandle();
      spectrumView.setHandle(handle);

      switch (status.getState()) {
        case PLAY:
        case DUCKED:
          btnPlay.setVisibility(View.GONE);
          btnStop.setVisibility(View.VISIBLE);
          setTitles(status.getStationTitle(), RadioService.statusTracker.formatTitle(status.getArtist(), status.getTitle()));
          // The logo is loaded 10 ms later through handler rather than inside this callback.
          handler.postDelayed(() -> loadLogo(status), 10);
          break;
        case PAUSED:
        case STOPPED:
          btnPlay.setVisibility(View.VISIBLE);
          btnStop.setVisibility(View.GONE);
          setTitles(status.getStationTitle(), "");
          break;
        case CONNECTING:
          spectrumView.clear();
          scrollToCurrentChannel(true);
          setTitles(status.getStationTitle(), getString(StringIds.connecting));
          btnPlay.setVisibility(View.GONE);
          btnStop.setVisibility(View.VISIBLE);
          break;
        case BUFFERING:
          // Progress is appended after a space with a percent sign. For example, progress 42 gives
          // the buffering text followed by " 42%".
          setTitles(status.getStationTitle(), getString(StringIds.buffering) + " " + status.getBufferProgress() + "%");
          btnPlay.setVisibility(View.GONE);
          btnStop.setVisibility(View.VISIBLE);
          break;
      }
      // These run for every state, including states the switch does not list.
      refreshBackground();
      updateFavoriteButtons();
    }

    private void loadLogo(PlayerStatus status) {
      loadStationLogo(status.getLogoKey());
    }
  };

  @OnClick public void btnEQClick(View v) {
    if (!isFragmentShown(EQSettingsFragment.class)) {
      showFragment(EQSettingsFragment.newInstance(), true);
    } else
      goBack();
  }

  @OnClick
  public void btnCloseClick(View v) {
    goBack();
  }

  @OnClick
  public void btnHelpClick(View v) {
    showTooltips(true);
  }

  @OnClick
  public void btnAddToFavoritesClick(View v) {
    radioList.setChannelFavorite(radioList.getCurrentChannel().id, true);
    updateFavoriteButtons();
  }

  @OnClick
  public void btnRemoveFromFavoritesClick(View v) {
    radioList.setChannelFavorite(radioList.getCurrentChannel().id, false);
    updateFavoriteButtons();
  }

  void loadStationLogo(String key) {
    Bitmap bmp = ImageLoader.instance.get(key, null);
    // A null bitmap leaves both the carousel item and the background unchanged.
    if (bmp != null) {
      StationsDockAdapter.ViewHolder lastHolder = (StationsDockAdapter.ViewHolder) rvStations.l0(selectedPosition);
      if (lastHolder != null) {
        // Resets the previous holder before the new one takes the logo, so only one carousel item
        // shows it. If lastHolder is null, only the background updates.
        if ((lastHolder != currentHolder) && currentHolder!=null){
          currentHolder.resetImage();
        }

        currentHolder = lastHolder;
        lastHolder.setImage(bmp);
      }

      // The key gets "_bg" appended before it is passed to BlurUtils.blur. For example, "abc"
      // becomes "abc_bg".
      applyBlurredBackground(bmp, key + "_bg");
    }
  }

  private void applyBlurredBackground(Bitmap bmp, String key) {
    if (bmp != null && o0()) {
      PaletteBuilder palette = PaletteBuilder.from(bmp).generate();
      PaletteBuilder.ColorSwatch titleSwatch = PaletteUtils.getTitleSwatch(palette);
      if (titleSwatch != null) {
        tvStationTitle.setTextColor(titleSwatch.getColor());
        tvTrackTitle.setTextColor(titleSwatch.getColor());
        tvGroupTitle.setTextColor(titleSwatch.getColor());
        spectrumView.setPeaksColor(titleSwatch.getColor());

        tintIcons(titleSwatch.getColor());
      }

      PaletteBuilder.ColorSwatch barsSwatch = PaletteUtils.getBarsSwatch(palette);
      if (barsSwatch != null) {
        spectrumView.setBarsColor(barsSwatch.getColor());
        controlsLine.setBackgroundColor(barsSwatch.getColor());
      }

      // Alternates between two image views. With child 0 shown, it switches and fills image 2;
      // otherwise it switches back and fills image 1. The new blur therefore always goes into the
      // view being switched to.
      if (vsBackground.getDisplayedChild()==0) {
        vsBackground.showNext();
        ivBlurredImage2.setImageBitmap(BlurUtils.blur(z(), bmp, key));
      }
        else {
        vsBackground.showPrevious();
        ivBlurredImage1.setImageBitmap(BlurUtils.blur(z(), bmp, key));
      }
    }
  }

  private void refreshBackground() {
    if (currentChannelId != radioList.getCurrentChannel().id) {
      currentChannelId = radioList.getCurrentChannel().id;
      // This path passes the channel's logo as the key without the "_bg" suffix.
      Bitmap b = PaletteUtils.getChannelLogo(radioList.getCurrentChannel(), 100);
      applyBlurredBackground(b, radioList.getCurrentChannel().logo);
    }
  }

  private void setTitles(String stationName, String streamName) {
    if (!o0()) return;
    // A null or empty station name keeps the previous title.
    if (!TextUtils.isEmpty(stationName))
      tvStationTitle.setText(stationName);

    // Skips setText when the track text is unchanged, ignoring case. A null streamName makes
    // equalsIgnoreCase false, so it falls through to the no-title text.
    if (tvTrackTitle.getText().toString().equalsIgnoreCase(streamName) && !streamName.isEmpty()) return;
    if (!TextUtils.isEmpty(streamName))
      tvTrackTitle.setText(streamName);
    else tvTrackTitle.setText(getString(StringIds.noTrackTitle));
  }

  private void updateFavoriteButtons() {
    tvGroupTitle.setText(radioList.getGroupName(radioList.getCurrentChannel()));
    // Exactly one of the two favorite buttons is visible at any time.
    btnAddToFavorites.setVisibility(radioList.getCurrentChannel().isFavorite ? View.GONE : View.VISIBLE);
    btnRemoveFromFavorites.setVisibility(!radioList.getCurrentChannel().isFavorite ? View.GONE : View.VISIBLE);
  }

  private void tintIcons(int color) {
    // Icons are tinted only in fullscreen. In docked mode the buttons keep the drawables they
    // already have.
    if (isFullscreen()) {
      btnStop.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icStop), color));
      btnPlay.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icPlay), color));
      btnPrev.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icPrev), color));
      btnNext.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icNext), color));
      btnRandom.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icRandom), color));
      btnEQ.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icEq), color));
      btnClose.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icClose), color));
      btnHelp.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icHelp), color));
      btnAddToFavorites.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icAddFavorite), color));
      btnRemoveFromFavorites.setImageDrawable(TintUtils.tint(DrawableLoader.load(z(), DrawableIdentifiers.icRemoveFavorite), color));
    }
  }

  private SpectrumListener spectrumListener = new SpectrumListener() {
    @Override
    public void onVolumeChanged(SpectrumView view, float newVolume) {
      // A finished change is also saved as "pref_eq_volume". onVolumeChanging applies the value
      // without saving it.
      EqualizerController.setValue(-3, newVolume);
      AppPrefs.get().edit().putFloat("pref_eq_volume", newVolume).apply();
    }

    @Override
    public void onVolumeChanging(SpectrumView view, float newVolume) {
      EqualizerController.setValue(-3, newVolume);
    }
  };

  @Override
  protected void restoreState(Bundle outState) {
    // getInt returns 0 when the key is missing.
    handle = outState.getInt("outstate:channelHandle");
    spectrumView.setHandle(handle);
  }

  @Override
  protected void saveState(Bundle outState) {
    outState.putInt("outstate:channelHandle", handle);
  }
}
