/*
 * Connects a ControlsFragment to the views of an inflated layout. The constructor looks up each
 * view by its identifier in the source view, assigns it to the matching fragment field (cast to
 * the widget type where one is needed), and for clickable views attaches a listener that forwards
 * to a fragment handler. unbind reverses this by nulling every fragment field and detaching every
 * listener it set. The constructor must have completed before unbind, and unbind can succeed only
 * once per binding.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.garrorel.animeradio.views.SpectrumView;

import binding.BindingUtils;

import res.ViewIdentifiers;

public class ControlsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the views; unbind sets it to null, which is how a repeated unbind is
   * detected.
   */
  private ControlsFragment target;

  /**
   * Views that got a click listener are kept here as well as in the fragment, because unbind nulls
   * the fragment fields first and still needs these references to detach the listeners.
   */
  private View btnPlayView;

  private View btnStopView;

  private View btnNextView;

  private View btnPrevView;

  private View btnRandomView;

  private View btnEQView;

  private View ivFABView;

  /**
   * Holds the same object as target.textsView, so that view's listener can be removed after the
   * fragment field is cleared.
   */
  private View textsClickView;

  public ControlsFragment_ViewBinding(final ControlsFragment target, View source) {
    this.target = target;

    View view;
    // Each clickable control takes the same steps: find the view, cast and assign it to the
    // fragment field, keep the raw view here, then attach the listener, so the field and the click
    // source are one object.
    view = BindingUtils.findRequiredView(source, ViewIdentifiers.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
    target.btnPlay = BindingUtils.castView(view, ViewIdentifiers.btnPlay, "field 'btnPlay'", ImageButton.class);
    btnPlayView = view;
    // The anonymous listener captures target, so it holds a reference to the fragment until unbind
    // detaches it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnPlayClick(v);
      }
    });
    view = BindingUtils.findRequiredView(source, ViewIdentifiers.btnStop, "field 'btnStop' and method 'btnStopClick'");
    target.btnStop = BindingUtils.castView(view, ViewIdentifiers.btnStop, "field 'btnStop'", ImageButton.class);
    btnStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnStopClick(v);
      }
    });
    view = BindingUtils.findRequiredView(source, ViewIdentifiers.btnNext, "field 'btnNext' and method 'btnNextClick'");
    target.btnNext = BindingUtils.castView(view, ViewIdentifiers.btnNext, "field 'btnNext'", ImageButton.class);
    btnNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnNextClick(v);
      }
    });
    view = BindingUtils.findRequiredView(source, ViewIdentifiers.btnPrev, "field 'btnPrev' and method 'btnPrevClick'");
    target.btnPrev = BindingUtils.castView(view, ViewIdentifiers.btnPrev, "field 'btnPrev'", ImageButton.class);
    btnPrevView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnPrevClick(v);
      }
    });
    view = BindingUtils.findRequiredView(source, ViewIdentifiers.btnRandom, "field 'btnRandom' and method 'onBtnRandomClick'");
    target.btnRandom = BindingUtils.castView(view, ViewIdentifiers.btnRandom, "field 'btnRandom'", ImageButton.class);
    btnRandomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnRandomClick(v);
      }
    });
    view = BindingUtils.findRequiredView(source, ViewIdentifiers.btnEQ, "field 'btnEQ' and method 'btnEQClick'");
    target.btnEQ = BindingUtils.castView(view, ViewIdentifiers.btnEQ, "field 'btnEQ'", ImageButton.class);
    btnEQView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnEQClick(v);
      }
    });
    // Views without a handler are found and typed in one call and are not kept here, as there is
    // no listener to remove later.
    target.tvTrackTitle = BindingUtils.findRequiredViewAsType(source, ViewIdentifiers.tvTrackTitle, "field 'tvTrackTitle'", TextView.class);
    target.tvStationTitle = BindingUtils.findRequiredViewAsType(source, ViewIdentifiers.tvStationTitle, "field 'tvStationTitle'", TextView.class);
    view = BindingUtils.findRequiredView(source, ViewIdentifiers.ivFAB, "field 'ivFAB' and method 'onFabClick'");
    target.ivFAB = BindingUtils.castView(view, ViewIdentifiers.ivFAB, "field 'ivFAB'", ImageView.class);
    ivFABView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // onFabClick takes no argument, so the clicked view is dropped.
        target.onFabClick();
      }
    });
    view = BindingUtils.findRequiredView(source, ViewIdentifiers.textsView, "field 'textsView' and method 'onTextsClick'");
    // textsView is assigned as a plain View with no cast.
    target.textsView = view;
    textsClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTextsClick();
      }
    });
    target.spectrumView = BindingUtils.findRequiredViewAsType(source, ViewIdentifiers.spectrumView, "field 'spectrumView'", SpectrumView.class);
    target.controlsLine = BindingUtils.findRequiredView(source, ViewIdentifiers.controlsLine, "field 'controlsLine'");
    target.mainControls = BindingUtils.findRequiredView(source, ViewIdentifiers.mainControls, "field 'mainControls'");
    target.statusView = BindingUtils.findRequiredView(source, ViewIdentifiers.statusView, "field 'statusView'");
  }

  @Override
  public void unbind() {
    ControlsFragment target = this.target;
    // A second call finds target already null and throws instead of repeating the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared up front while the local copy is used for the remaining steps.
    this.target = null;

    target.btnPlay = null;
    target.btnStop = null;
    target.btnNext = null;
    target.btnPrev = null;
    target.btnRandom = null;
    target.btnEQ = null;
    target.tvTrackTitle = null;
    target.tvStationTitle = null;
    target.ivFAB = null;
    target.textsView = null;
    target.spectrumView = null;
    target.controlsLine = null;
    target.mainControls = null;
    target.statusView = null;

    // Removing the listeners breaks each view's reference back to the fragment through the
    // captured target.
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
    btnEQView.setOnClickListener(null);
    btnEQView = null;
    ivFABView.setOnClickListener(null);
    ivFABView = null;
    textsClickView.setOnClickListener(null);
    textsClickView = null;
  }
}
