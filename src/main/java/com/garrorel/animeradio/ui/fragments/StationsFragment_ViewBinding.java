/*
 * Connects StationsFragment's lvChannels field to the ExpandableListView with id listView inside
 * the given root view, and sets it back to null on unbind. findRequiredViewAsType throws if that
 * view is missing or of another type.
 */
package com.garrorel.animeradio.ui.fragments;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.R;

public class StationsFragment_ViewBinding implements Unbinder {
  private StationsFragment target;

  @UiThread
  public StationsFragment_ViewBinding(StationsFragment target, View source) {
    this.target = target;

    target.lvChannels = Utils.findRequiredViewAsType(source, R.id.listView, "field 'lvChannels'", ExpandableListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StationsFragment target = this.target;
    // unbind may run only once. A second call finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvChannels = null;
  }
}
