/*
 * Shows a station carousel with playback controls, track and station titles, a spectrum view and a
 * blurred background coloured from the station logo. onFragmentReady builds the views, then
 * connects an EqualizerController whose PlayerStatusListener drives most later updates: it keeps
 * the carousel centred on the current channel, swaps play and stop, sets titles, loads the logo
 * and refreshes the background when the channel changes. Carousel selections and the buttons all
 * go through RadioList and the base activity's playChannel, and a timer shows the status view
 * while a stream plays with little buffered. onViewDestroyed cancels the timer, releases the
 * connection and removes the window flags that fullscreen mode added.
 */
package com.garrorel.animeradio.ui.fragments;

import android.content.Intent;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import player.PlayerStatusListener;

import butterknife.BindView;
import butterknife.OnClick;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.garrorel.animeradio.adapters.StationsDockAdapter;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.EqualizerController;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.views.SpectrumView;

import it.sephiroth.android.library.tooltip.Tooltip;

import base.BaseFragment;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.MessageEvent;
import radio.listeners.OnSeekChangeListener;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.palette.graphics.Palette;
import anim.RevealAnimator;
import carousel.CarouselClickHelper;
import utils.BlurUtils;
import utils.PaletteUtils;
import utils.TintUtils;
import utils.TooltipHelper;
import radio.preferences.PreferencesHolder;
import radio.playback.PlayState;
import radio.playback.PlayerStatus;
import radio.text.TrackTitleFormatter;
import radio.utils.BitmapUtils;

public class DockModeFragment extends BaseFragment {
  @BindView(R.id.btnStop) ImageButton btnStop;
  @BindView(R.id.btnPlay) ImageButton btnPlay;
  @BindView(R.id.btnPrev) ImageButton btnPrev;
  @BindView(R.id.btnNext) ImageButton btnNext;

  @BindView(R.id.btnEQ) ImageButton btnEQ;
  @BindView(R.id.btnRandom) ImageButton btnRandom;
  @BindView(R.id.btnClose) ImageButton btnClose;
  @BindView(R.id.btnHelp) ImageButton btnHelp;
  @BindView(R.id.btnAddToFavorites) ImageButton btnAddToFavorites;
  @BindView(R.id.btnRemoveFromFavorites) ImageButton btnRemoveFromFavorites;

  @BindView(R.id.tvStationTitle) TextView tvStationTitle;
  @BindView(R.id.tvTrackTitle) TextView tvTrackTitle;
  @BindView(R.id.tvGroupTitle) TextView tvGroupTitle;

  @BindView(R.id.spectrumView) SpectrumView spectrumView;
  @BindView(R.id.ivBlurredImage1) ImageView ivBlurredImage1;
  @BindView(R.id.ivBlurredImage2) ImageView ivBlurredImage2;
  @BindView(R.id.vsBackground) ViewSwitcher vsBackground;
  @BindView(R.id.rvStations) RecyclerView rvStations;
  @BindView(R.id.tooltipAnchorCenter) View tooltipAnchorCenter;
  @BindView(R.id.mainControls) View mainControls;
  @BindView(R.id.controlsLine) View controlsLine;
  @BindView(R.id.statusView) View statusView;

  /**
   * Carousel item that last received the loaded logo; it is reset when a different holder takes
   * over, so the previous holder's image is reset whenever a new one receives the logo.
   */
  private StationsDockAdapter.ViewHolder currentHolder=null;

  private RadioList radioList = RadioList.getInstance();
  /**
   * onFragmentReady overwrites the initial -9999 with the current channel's id; after that
   * refreshBackground acts whenever the current channel's id differs from the stored one.
   */
  private int currentChannelId = -9999;
  /**
   * Taken from each player status and passed to the spectrum view; saveState and restoreState
   * carry it across recreation.
   */
  private int handle = 0;

  private Handler handler = new Handler();

  private String pendingKey = "";

  private CarouselLayoutManager carouselLayoutManager;
  private StationsDockAdapter stationsAdapter;

  Timer refreshTimer;

  /**
   * Adapter position of the current channel in the carousel, used by loadStationLogo to find its
   * view holder; it becomes -1 when the current channel is not in the list.
   */
  private int selectedPosition=0;

  private EqualizerController playerConnection;

  public static Fragment newInstance(boolean fullscreen) {
    Fragment fragment = new DockModeFragment();
    Bundle args = new Bundle();
    // Stored under the same key that isFullscreen reads back.
    args.putBoolean("outstate:isFullscreen", fullscreen);
    fragment.setArguments(args);
    return fragment;
  }

  private boolean isFullscreen() {
    // A missing argument counts as fullscreen.
    return requireArguments().getBoolean("outstate:isFullscreen", true);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.fragment_dock_mode;
  }

  @Override
  protected void onFragmentReady(Bundle savedInstanceState) {
    // setupViews runs before the controller is created because the status listener uses
    // carouselLayoutManager, rvStations and the adapter built there.
    setupViews();
    playerConnection = new EqualizerController(requireContext(), playerListener);
    playerConnection.setEnabled(true);
    currentChannelId = radioList.getCurrentChannel().id;
    // These flags are cleared in onViewDestroyed under the same condition.
    if (isFullscreen()) {
      requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
    // Jumps without animation so the carousel opens on the playing channel.
    scrollToCurrentChannel(false);
    refreshTimer = new Timer();
    // TimerTask runs on the Timer's own thread, so each tick posts the view change through
    // handler; the first tick comes after 100 ms, then one every 500 ms.
    refreshTimer.scheduleAtFixedRate(new TimerTask() {
      // Shows the status view while playing with a low buffer level
      private void updateStatusView() {
        // The fragment may have been detached, or the view cleared, by the time a posted task
        // runs.
        if (!isAdded() || statusView == null) return;
        // Example: playing with 40 percent buffered shows the status view; 50 percent, or any
        // state other than PLAY, hides it.
        if (RadioService.player != null && RadioService.playbackState.getState() == PlayState.PLAY && RadioService.player.getBufferedPercent() < 50)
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
    // Outside fullscreen the main controls and the close and help buttons are hidden.
    if (isFullscreen()) {
      enterFullscreen();
      hideSystemUi();
    } else {
      mainControls.setVisibility(View.GONE);
      btnClose.setVisibility(View.GONE);
      btnHelp.setVisibility(View.GONE);
    }

    int defaultColor = getResources().getColor(R.color.defaultIconColor);
    tintIcons(defaultColor);

    // Selecting the track title allows a marquee ellipsize set in the layout to scroll.
    tvTrackTitle.setSelected(true);

    spectrumView.setHandle(handle);
    spectrumView.setOnSeekChangeListener(spectrumListener);
    showTooltips(false);

    carouselLayoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);
    carouselLayoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
    // At most three stations are shown at once.
    carouselLayoutManager.setMaxVisibleItems(3);

    stationsAdapter = new StationsDockAdapter();

    rvStations.setLayoutManager(carouselLayoutManager);
    rvStations.setHasFixedSize(true);
    rvStations.setAdapter(stationsAdapter);

    rvStations.addOnScrollListener(new CenterScrollListener());
    // A position of -1 means no item is centred; any other position is used directly as an index
    // into radioList.getList() and played.
    carouselLayoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {
      @Override
      public void onCenterItemChanged(int position) {
        if (-1 != position && isAdded()) {
          playChannel(radioList.getList().get(position));
          selectedPosition=position;
        }
      }
    });

    // A click on the centred item acts like the play button; onCenterChanged plays the item the
    // helper reports, resolving its position from the view.
    CarouselClickHelper.attach(new CarouselClickHelper.ClickListener() {
      @Override
      public void onCenterClick(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View v) {
        btnPlayClick(btnPlay);
      }

      @Override
      public void onCenterChanged(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View v) {
        int position = carouselLayoutManager.getPosition(v);
        if (-1 != position) {
          playChannel(radioList.getList().get(position));
          selectedPosition=position;
        }
      }
    }, rvStations, carouselLayoutManager);

    // Kept hidden until the first player status reveals it.
    rvStations.setVisibility(View.INVISIBLE);
    updateFavoriteButtons();
  }

  /**
   * Example: current channel at index 4 while item 2 is centred scrolls to 4; if 4 is already
   * centred, or the index is -1 or not below the item count, nothing scrolls, but selectedPosition
   * is still updated.
   */
  private void scrollToCurrentChannel(boolean smooth) {
    int newSelectedPosition = radioList.getList().indexOf(radioList.getCurrentChannel());
    if (newSelectedPosition >= 0 && carouselLayoutManager.getCenterItemPosition() != newSelectedPosition && newSelectedPosition < carouselLayoutManager.getItemCount()) {
      if (smooth)
        rvStations.smoothScrollToPosition(newSelectedPosition);
      else
        carouselLayoutManager.scrollToPosition(newSelectedPosition);
    }
    selectedPosition=newSelectedPosition;
  }

  private void playChannel(RadioChannel channel) {
    // All playback requests from this fragment go through the base activity.
    getBaseActivity().playChannel(channel);
  }

  @Override
  protected void onViewDestroyed() {
    // The timer is null if onFragmentReady never ran.
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }
    spectrumView.clear();
    playerConnection.release();
    // Icons are returned to the default tint.
    int defaultColor = getResources().getColor(R.color.defaultIconColor);
    tintIcons(defaultColor);
    if (isFullscreen()) {
      requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
  }

  private void showTooltips(boolean show) {
    // Each tooltip has its own number, 201 to 204, passed to TooltipHelper together with the show
    // flag.
    TooltipHelper.show(requireContext(), 201, tooltipAnchorCenter, getString(R.string.tooltipCenterTop), Tooltip.Gravity.TOP, show);
    TooltipHelper.show(requireContext(), 202, tooltipAnchorCenter, getString(R.string.tooltipCenterBottom), Tooltip.Gravity.BOTTOM, show);
    TooltipHelper.show(requireContext(), 203, tvTrackTitle, getString(R.string.tooltipTrackTitle), Tooltip.Gravity.CENTER, show);
    TooltipHelper.show(requireContext(), 204, spectrumView, getString(R.string.tooltipSpectrum), Tooltip.Gravity.CENTER, show);
  }

  /**
   * Any MessageEvent delivered on the main thread shows the tooltips while the fragment is
   * attached.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent event) {
    if (isAdded()) {
      showTooltips(true);
    }
  }

  @OnClick(R.id.btnPlay) public void btnPlayClick(View v) {
    playChannel(radioList.getCurrentChannel());
  }

  @OnClick(R.id.btnStop) public void btnStopClick(View v) {
    // Stopping goes through an intent carrying the service's stop action.
    requireContext().startService(new Intent(requireContext(), RadioService.class).setAction(RadioService.stopPlaybackAction));
  }

  @OnClick(R.id.btnNext) public void btnNextClick(View v) {
    playAdjacentChannel(radioList.getNextChannel());
  }

  @OnClick(R.id.btnPrev) public void btnPrevClick(View v) {
    playAdjacentChannel(radioList.getPrevChannel());
  }

  @OnClick(R.id.btnRandom) public void onBtnRandomClick(View v) {
    playAdjacentChannel(radioList.getRandomChannel());
  }

  @OnClick(R.id.textsView) public void onTextsClick() {
    // The history screen opens only when there is at least one history entry.
    if (radioList.getHistory().size() > 0)
      showFragment(HistoryFragment.newInstance(), true);
  }

  /**
   * Next, previous and random all play the channel RadioList returns through this path.
   */
  private void playAdjacentChannel(RadioChannel channel) {
    playChannel(channel);
  }

  private final PlayerStatusListener playerListener = new PlayerStatusListener() {
    @Override
    public void onStatus(PlayerStatus status) {
      // Callbacks arriving after detach are ignored, since views and resources would be
      // unavailable.
      if (!isAdded()) return;

      // The carousel follows the channel the player reports, including changes made outside this
      // fragment.
      scrollToCurrentChannel(true);

      // The first status reveals the carousel with a 500 ms animation.
      if (rvStations.getVisibility()==View.INVISIBLE) {
        RevealAnimator.reveal(rvStations, 500);
        rvStations.setVisibility(View.VISIBLE);
      }

      // The spectrum view draws from the handle in the latest status; it is also stored for
      // saveState.
      handle = status.getHandle();
      spectrumView.setHandle(handle);

      // States not listed here leave the buttons and titles as they were; the background and
      // favourites are still refreshed below.
      switch (status.getState()) {
        case PLAY:
        case DUCKED:
          btnPlay.setVisibility(View.GONE);
          btnStop.setVisibility(View.VISIBLE);
          setTitles(status.getChannelName(), TrackTitleFormatter.format(status.getTitle(), status.getArtist()));
          // The logo is loaded 10 ms later through handler rather than inside this callback.
          handler.postDelayed(() -> loadLogo(status), 10);
          break;
        case PAUSED:
        case STOPPED:
          btnPlay.setVisibility(View.VISIBLE);
          btnStop.setVisibility(View.GONE);
          setTitles(status.getChannelName(), "");
          break;
        case CONNECTING:
          spectrumView.clear();
          scrollToCurrentChannel(true);
          setTitles(status.getChannelName(), getString(R.string.connecting));
          btnPlay.setVisibility(View.GONE);
          btnStop.setVisibility(View.VISIBLE);
          break;
        case BUFFERING:
          // Example: a position of 35 shows the buffering string followed by " 35%".
          setTitles(status.getChannelName(), getString(R.string.buffering) + " " + status.getPosition() + "%");
          btnPlay.setVisibility(View.GONE);
          btnStop.setVisibility(View.VISIBLE);
          break;
      }
      // Runs on every status, but refreshBackground does work only when the channel has changed.
      refreshBackground();
      updateFavoriteButtons();
    }

    // The status argument is unused; the logo comes from RadioList's current channel.
    private void loadLogo(PlayerStatus status) {
      loadStationLogo(radioList.getCurrentChannel().logo);
    }
  };

  @OnClick(R.id.btnEQ) public void btnEQClick(View v) {
    // The EQ button toggles: it opens the equalizer screen, or goes back if that screen is already
    // shown.
    if (!isFragmentShown(EQSettingsFragment.class)) {
      showFragment(EQSettingsFragment.newInstance(), true);
    } else
      goBack();
  }

  @OnClick(R.id.btnClose)
  public void btnCloseClick(View v) {
    goBack();
  }

  @OnClick(R.id.btnHelp)
  public void btnHelpClick(View v) {
    showTooltips(true);
  }

  @OnClick(R.id.btnAddToFavorites)
  public void btnAddToFavoritesClick(View v) {
    // After the flag changes the whole adapter is refreshed and the carousel re-centred without
    // animation, looking up the channel's index again.
    radioList.setChannelFavorite(radioList.getCurrentChannel().id, true);
    stationsAdapter.notifyDataSetChanged();
    scrollToCurrentChannel(false);
    updateFavoriteButtons();
  }

  @OnClick(R.id.btnRemoveFromFavorites)
  public void btnRemoveFromFavoritesClick(View v) {
    radioList.setChannelFavorite(radioList.getCurrentChannel().id, false);
    stationsAdapter.notifyDataSetChanged();
    scrollToCurrentChannel(false);
    updateFavoriteButtons();
  }

  void loadStationLogo(String key) {
    // Only the image loader's memory cache is searched; a null key or a cache miss leaves the logo
    // and background unchanged.
    List<Bitmap> cached = key == null ? Collections.emptyList() : MemoryCacheUtils.findCachedBitmapsForImageUri(key, ImageLoader.getInstance().getMemoryCache());
    Bitmap bmp = cached.isEmpty() ? null : cached.get(0);
    if (bmp != null) {
      // The holder is null when the item is not laid out; the background is still applied below.
      StationsDockAdapter.ViewHolder lastHolder = (StationsDockAdapter.ViewHolder) rvStations.findViewHolderForAdapterPosition(selectedPosition);
      if (lastHolder != null) {
        if ((lastHolder != currentHolder) && currentHolder!=null){
          currentHolder.resetImage();
        }

        currentHolder = lastHolder;
        lastHolder.setImage(bmp);
      }

      // The blur key is the logo key plus "_bg".
      applyBlurredBackground(bmp, key + "_bg");
    }
  }

  private void applyBlurredBackground(Bitmap bmp, String key) {
    // Palette swatches recolour titles, icons and spectrum; a missing swatch leaves those colours
    // unchanged.
    if (bmp != null && isAdded()) {
      Palette palette = Palette.from(bmp).generate();
      Palette.Swatch titleSwatch = PaletteUtils.getTitleSwatch(palette);
      if (titleSwatch != null) {
        tvStationTitle.setTextColor(titleSwatch.getRgb());
        tvTrackTitle.setTextColor(titleSwatch.getRgb());
        tvGroupTitle.setTextColor(titleSwatch.getRgb());
        spectrumView.setPeaksColor(titleSwatch.getRgb());

        tintIcons(titleSwatch.getRgb());
      }

      Palette.Swatch barsSwatch = PaletteUtils.getBarsSwatch(palette);
      if (barsSwatch != null) {
        spectrumView.setBarsColor(barsSwatch.getRgb());
        controlsLine.setBackgroundColor(barsSwatch.getRgb());
      }

      // The switcher alternates children: with child 0 shown it moves to child 1 and puts the new
      // blur there, otherwise back to child 0, leaving the previous image on the other child.
      if (vsBackground.getDisplayedChild()==0) {
        vsBackground.showNext();
        ivBlurredImage2.setImageBitmap(BlurUtils.blur(requireContext(), bmp, key));
      }
        else {
        vsBackground.showPrevious();
        ivBlurredImage1.setImageBitmap(BlurUtils.blur(requireContext(), bmp, key));
      }
    }
  }

  private void refreshBackground() {
    // Only a change of the current channel's id rebuilds the background from the channel icon.
    if (currentChannelId != radioList.getCurrentChannel().id) {
      currentChannelId = radioList.getCurrentChannel().id;
      Bitmap b = BitmapUtils.getChannelIcon(radioList.getCurrentChannel(), 100);
      applyBlurredBackground(b, radioList.getCurrentChannel().logo);
    }
  }

  private void setTitles(String stationName, String streamName) {
    if (!isAdded()) return;
    // An empty station name keeps the title already shown.
    if (!TextUtils.isEmpty(stationName))
      tvStationTitle.setText(stationName);

    // The same non-empty text, ignoring case, returns early so the title is not reset; a null
    // streamName fails the comparison and falls through to the placeholder below.
    if (tvTrackTitle.getText().toString().equalsIgnoreCase(streamName) && !streamName.isEmpty()) return;
    if (!TextUtils.isEmpty(streamName))
      tvTrackTitle.setText(streamName);
    else tvTrackTitle.setText(getString(R.string.noTrackTitle));
  }

  private void updateFavoriteButtons() {
    tvGroupTitle.setText(radioList.getGroupName(radioList.getCurrentChannel()));
    // Exactly one of the two favourite buttons is visible, chosen by the current channel's
    // isFavorite.
    btnAddToFavorites.setVisibility(radioList.getCurrentChannel().isFavorite ? View.GONE : View.VISIBLE);
    btnRemoveFromFavorites.setVisibility(!radioList.getCurrentChannel().isFavorite ? View.GONE : View.VISIBLE);
  }

  private void tintIcons(int color) {
    // Only fullscreen re-tints the icons; otherwise the drawables keep their original look.
    if (isFullscreen()) {
      btnStop.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_action_stop), color));
      btnPlay.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_action_play), color));
      btnPrev.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_action_prev), color));
      btnNext.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_action_next), color));
      btnRandom.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_action_shuffle), color));
      btnEQ.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_action_equalizer), color));
      btnClose.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_action_close), color));
      btnHelp.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_help), color));
      btnAddToFavorites.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_action_favorite_outline), color));
      btnRemoveFromFavorites.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.favorite_track), color));
    }
  }

  private OnSeekChangeListener spectrumListener = new OnSeekChangeListener() {
    @Override
    public void onVolumeChanged(SpectrumView view, float newVolume) {
      // While dragging the volume is only applied; onVolumeChanged also saves it under
      // pref_eq_volume.
      EqualizerController.setEffect(-3, newVolume);
      PreferencesHolder.prefs.edit().putFloat("pref_eq_volume", newVolume).apply();
    }

    @Override
    public void onVolumeChanging(SpectrumView view, float newVolume) {
      EqualizerController.setEffect(-3, newVolume);
    }
  };

  @Override
  protected void restoreState(Bundle outState) {
    // A missing key restores handle as 0, Bundle's default for getInt.
    handle = outState.getInt("outstate:channelHandle");
    spectrumView.setHandle(handle);
  }

  @Override
  protected void saveState(Bundle outState) {
    outState.putInt("outstate:channelHandle", handle);
  }
}
