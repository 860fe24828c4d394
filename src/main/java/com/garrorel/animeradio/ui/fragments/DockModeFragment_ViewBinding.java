/*
 * Wires a DockModeFragment to its inflated layout. Each required view is looked up under source
 * and stored in a fragment field, and eleven views get click listeners that call the fragment's
 * handlers. The views with listeners are also kept here, since textsView has no fragment field at
 * all. unbind later clears the fragment fields, removes the listeners and leaves the binding
 * unusable. The constructor needs the layout to exist under source, and unbind may run only once.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.views.SpectrumView;

/**
 * Binds the views of DockModeFragment and routes the clicks of its buttons and texts to its
 * handlers. The clicked views are kept so unbind can detach their listeners.
 */
public class DockModeFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null here to tell that it has already run.
   */
  private DockModeFragment target;

  /**
   * The views that carry listeners are kept apart from the fragment's fields, so their listeners
   * can still be removed after the fragment's references are cleared.
   */
  private View btnPlayView;
  private View btnStopView;
  private View btnNextView;
  private View btnPrevView;
  private View btnRandomView;
  private View textsViewView;
  private View btnEQView;
  private View btnCloseView;
  private View btnHelpView;
  private View btnAddToFavoritesView;
  private View btnRemoveFromFavoritesView;

  /**
   * source is the root that every lookup searches. A missing id or wrong view type throws
   * IllegalStateException at once, naming the field or method from the description string, so the
   * layout and the fragment must stay in step.
   */
  public DockModeFragment_ViewBinding(final DockModeFragment target, View source) {
    this.target = target;

    View view;
    target.tvStationTitle = Utils.findRequiredViewAsType(source, R.id.tvStationTitle, "field 'tvStationTitle'", TextView.class);
    target.tvTrackTitle = Utils.findRequiredViewAsType(source, R.id.tvTrackTitle, "field 'tvTrackTitle'", TextView.class);
    target.tvGroupTitle = Utils.findRequiredViewAsType(source, R.id.tvGroupTitle, "field 'tvGroupTitle'", TextView.class);
    target.spectrumView = Utils.findRequiredViewAsType(source, R.id.spectrumView, "field 'spectrumView'", SpectrumView.class);
    target.ivBlurredImage1 = Utils.findRequiredViewAsType(source, R.id.ivBlurredImage1, "field 'ivBlurredImage1'", ImageView.class);
    target.ivBlurredImage2 = Utils.findRequiredViewAsType(source, R.id.ivBlurredImage2, "field 'ivBlurredImage2'", ImageView.class);
    target.vsBackground = Utils.findRequiredViewAsType(source, R.id.vsBackground, "field 'vsBackground'", ViewSwitcher.class);
    target.rvStations = Utils.findRequiredViewAsType(source, R.id.rvStations, "field 'rvStations'", RecyclerView.class);
    // These four are plain View fields, so no cast is checked; only the presence of the id is
    // required.
    target.tooltipAnchorCenter = Utils.findRequiredView(source, R.id.tooltipAnchorCenter, "field 'tooltipAnchorCenter'");
    target.mainControls = Utils.findRequiredView(source, R.id.mainControls, "field 'mainControls'");
    target.controlsLine = Utils.findRequiredView(source, R.id.controlsLine, "field 'controlsLine'");
    target.statusView = Utils.findRequiredView(source, R.id.statusView, "field 'statusView'");
    // The view is found once as a View for the listener and then cast to ImageButton for the
    // field. For example, an ImageView under btnPlay would pass the lookup but fail this cast.
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    btnPlayView = view;
    // The debouncing listener drops a click that arrives before the re-enable posted by an earlier
    // accepted click has run, so a quick double tap calls btnPlayClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnPlayClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStop, "field 'btnStop' and method 'btnStopClick'");
    target.btnStop = Utils.castView(view, R.id.btnStop, "field 'btnStop'", ImageButton.class);
    btnStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnStopClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'btnNextClick'");
    target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", ImageButton.class);
    btnNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnNextClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrev, "field 'btnPrev' and method 'btnPrevClick'");
    target.btnPrev = Utils.castView(view, R.id.btnPrev, "field 'btnPrev'", ImageButton.class);
    btnPrevView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnPrevClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRandom, "field 'btnRandom' and method 'onBtnRandomClick'");
    target.btnRandom = Utils.castView(view, R.id.btnRandom, "field 'btnRandom'", ImageButton.class);
    btnRandomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnRandomClick(v);
      }
    });
    // textsView is only a click target: it has no fragment field, its handler takes no View, and
    // only this binding keeps a reference to it.
    view = Utils.findRequiredView(source, R.id.textsView, "method 'onTextsClick'");
    textsViewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTextsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnEQ, "field 'btnEQ' and method 'btnEQClick'");
    target.btnEQ = Utils.castView(view, R.id.btnEQ, "field 'btnEQ'", ImageButton.class);
    btnEQView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnEQClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClose, "field 'btnClose' and method 'btnCloseClick'");
    target.btnClose = Utils.castView(view, R.id.btnClose, "field 'btnClose'", ImageButton.class);
    btnCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnCloseClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHelp, "field 'btnHelp' and method 'btnHelpClick'");
    target.btnHelp = Utils.castView(view, R.id.btnHelp, "field 'btnHelp'", ImageButton.class);
    btnHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnHelpClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAddToFavorites, "field 'btnAddToFavorites' and method 'btnAddToFavoritesClick'");
    target.btnAddToFavorites = Utils.castView(view, R.id.btnAddToFavorites, "field 'btnAddToFavorites'", ImageButton.class);
    btnAddToFavoritesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnAddToFavoritesClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRemoveFromFavorites, "field 'btnRemoveFromFavorites' and method 'btnRemoveFromFavoritesClick'");
    target.btnRemoveFromFavorites = Utils.castView(view, R.id.btnRemoveFromFavorites, "field 'btnRemoveFromFavorites'", ImageButton.class);
    btnRemoveFromFavoritesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnRemoveFromFavoritesClick(v);
      }
    });
  }

  /**
   * May be called once; afterwards neither the fragment's bound fields nor the listeners remain,
   * and a second call throws instead of doing nothing.
   */
  @Override
  public void unbind() {
    DockModeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, so the guard above trips on any later call.
    this.target = null;

    // From here on, fragment code that reaches these fields sees null.
    target.btnStop = null;
    target.btnPlay = null;
    target.btnPrev = null;
    target.btnNext = null;
    target.btnEQ = null;
    target.btnRandom = null;
    target.btnClose = null;
    target.btnHelp = null;
    target.btnAddToFavorites = null;
    target.btnRemoveFromFavorites = null;
    target.tvStationTitle = null;
    target.tvTrackTitle = null;
    target.tvGroupTitle = null;
    target.spectrumView = null;
    target.ivBlurredImage1 = null;
    target.ivBlurredImage2 = null;
    target.vsBackground = null;
    target.rvStations = null;
    target.tooltipAnchorCenter = null;
    target.mainControls = null;
    target.controlsLine = null;
    target.statusView = null;

    // Each kept view has its listener detached before its reference is dropped, so a click after
    // unbind cannot reach the fragment.
    btnPlayView.setOnClickListener(null);
    btnPlayView = null;
    btnStopView.setOnClickListener(null);
    btnStopView = null;
    btnNextView.setOnClickListener(null);
    btnNextView = null;
    btnPrevView.setOnClickListener(null);
    btnPrevView = null;
    btnRandomView.setOnClickListener(null);
    btnRandomView = null;
    textsViewView.setOnClickListener(null);
    textsViewView = null;
    btnEQView.setOnClickListener(null);
    btnEQView = null;
    btnCloseView.setOnClickListener(null);
    btnCloseView = null;
    btnHelpView.setOnClickListener(null);
    btnHelpView = null;
    btnAddToFavoritesView.setOnClickListener(null);
    btnAddToFavoritesView = null;
    btnRemoveFromFavoritesView.setOnClickListener(null);
    btnRemoveFromFavoritesView = null;
  }
}
