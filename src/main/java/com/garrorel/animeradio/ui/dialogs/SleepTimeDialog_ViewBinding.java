/*
 * Binds SleepTimeDialog's seek bar and time label and attaches click listeners that forward its
 * eight buttons to the dialog's handler methods. The constructor looks up every view by id, throws
 * if one is missing or has the wrong type, and keeps each button view in its own field so unbind
 * can detach its listener later. Cancel maps to btnCancelClick and Set to btnSetClick. All six
 * preset buttons map to btnTimeClick, which gets the clicked view cast to Button. unbind clears
 * the target first, so calling it a second time throws.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.R;

public class SleepTimeDialog_ViewBinding implements Unbinder {
    /**
     * The listeners call through the constructor's target parameter, not through this field, so
     * clearing this field alone would not stop them. unbind removes the listeners as well.
     */
    private SleepTimeDialog target;

    /**
     * These button views are kept only so unbind can remove their click listeners.
     */
    private View btnCancel;
    private View btnSet;
    private View btnTime1;
    private View btnTime2;
    private View btnTime3;
    private View btnTime4;
    private View btnTime5;
    private View btnTime6;

    public SleepTimeDialog_ViewBinding(SleepTimeDialog target, View source) {
        this.target = target;

        target.sbTime = Utils.findRequiredViewAsType(source, R.id.sbTime, "field 'sbTime'", SeekBar.class);
        target.tvTimeValue = Utils.findRequiredViewAsType(source, R.id.tvTimeValue, "field 'tvTimeValue'", TextView.class);
        View view;
        // The description string appears in the exception message when the view with this id is
        // missing.
        view = Utils.findRequiredView(source, R.id.btnCancel, "method 'btnCancelClick'");
        btnCancel = view;
        // DebouncingOnClickListener filters out rapid repeated clicks before calling doClick, so a
        // double tap on Cancel normally reaches btnCancelClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnCancelClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSet, "method 'btnSetClick'");
        btnSet = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnSetClick();
            }
        });
        // The six preset buttons follow the same pattern with their own ids. Each forwards to the
        // same btnTimeClick, which tells them apart only by the clicked button's tag.
        view = Utils.findRequiredView(source, R.id.btnTime1, "method 'btnTimeClick'");
        btnTime1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // castParam casts the clicked View to Button and throws if the view with this id
                // is not a Button, since btnTimeClick needs a Button parameter.
                target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.btnTime2, "method 'btnTimeClick'");
        btnTime2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.btnTime3, "method 'btnTimeClick'");
        btnTime3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.btnTime4, "method 'btnTimeClick'");
        btnTime4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.btnTime5, "method 'btnTimeClick'");
        btnTime5 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.btnTime6, "method 'btnTimeClick'");
        btnTime6 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
            }
        });
    }

    @Override
    public void unbind() {
        SleepTimeDialog target = this.target;
        // A null target means unbind already ran. Throwing here stops a second call from reaching
        // the button fields, which are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the dialog's fields lets its seek bar and label be released together with the
        // layout.
        target.sbTime = null;
        target.tvTimeValue = null;

        // Each listener is detached before its field is cleared, so the views no longer hold
        // listeners that call into the dialog.
        btnCancel.setOnClickListener(null);
        btnCancel = null;
        btnSet.setOnClickListener(null);
        btnSet = null;
        btnTime1.setOnClickListener(null);
        btnTime1 = null;
        btnTime2.setOnClickListener(null);
        btnTime2 = null;
        btnTime3.setOnClickListener(null);
        btnTime3 = null;
        btnTime4.setOnClickListener(null);
        btnTime4 = null;
        btnTime5.setOnClickListener(null);
        btnTime5 = null;
        btnTime6.setOnClickListener(null);
        btnTime6 = null;
    }
}
