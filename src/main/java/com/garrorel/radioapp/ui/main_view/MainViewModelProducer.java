package com.garrorel.radioapp.ui.main_view;

import kotlin.jvm.functions.Function0;

/** The main view's model comes from the activity: 0 its factory, 1 its store. */
public final class MainViewModelProducer implements Function0<Object> {
    private final int kind;
    private final MainActivity activity;

    public MainViewModelProducer(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        return kind == 0 ? activity.getDefaultViewModelProviderFactory() : activity.getViewModelStore();
    }
}
