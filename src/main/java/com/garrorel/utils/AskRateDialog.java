package com.garrorel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.garrorel.animeradio.R;

import radio.util.IntentUtils;

@SuppressWarnings("WeakerAccess")
public class AskRateDialog implements DialogInterface.OnClickListener {

    private String title = null;
    private String message = null;

    private AlertDialog dialog;
    private final Context context;
    private SharedPreferences prefs;

    public AskRateDialog(final Context ctx) {
        context = ctx;
        // This is the same preferences file the static helpers open: named after the package, in
        // private mode.
        prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    private void buildDialog() {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.negativeButton, this)
                .setPositiveButton(R.string.positiveButton, this)
                .setNeutralButton(R.string.neutralButton, this)
                .create();
    }

    private void disableForever() {
        // disable showing dialog
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // isRatingDisabled reads this flag. Once it is true, showIfAllowed never shows the dialog
        // again.
        editor.putBoolean("disabled1", true);
        editor.apply();
    }

    public static boolean isRatingDisabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean("disabled1", false);
    }

    /**
     * normal way to show the dialog
     */
    private void showIfAllowed() {
        if (isRatingDisabled(context) == false) {
            buildDialog();
            dialog.show();
        }
    }

    /**
     * call this to customize the message
     */
    public AskRateDialog setMessage2(final String msg) {
        message = msg;
        return this;
    }

    /**
     * call this to customize the title
     */
    public AskRateDialog setTitle2(final String t) {
        title = t;
        return this;
    }

    /**
     * call this method to record user accesses by +1 and automatically show the
     * dialog if we have reached the limit. reaching the limit doesn't trigger
     * the dialog by itself, it requires a call of recordAccess().
     *
     * @param limit number of accesses required since last time we showed the dialog.
     */
    public void recordAccess(int limit) {
        buildDialog();

        SharedPreferences.Editor editor = prefs.edit();
        // The count persists across instances. With limit 5, the fourth call stores 4 and the
        // fifth reaches 5, shows the dialog if allowed and stores 0. A limit of 1 or less shows it
        // on every call.
        int newTimes = prefs.getInt("numOfAccess1", 0) + 1;
        if (newTimes >= limit) {
            showIfAllowed();
            // The counter resets even when rating is disabled and nothing is shown.
            editor.putInt("numOfAccess1", 0);
        } else {
            editor.putInt("numOfAccess1", newTimes);
        }
        editor.apply();
    }

    /**
     * callback for the buttons in the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // go to market
        if (which == DialogInterface.BUTTON_POSITIVE) {
            IntentUtils.openUrl(context, IntentUtils.getAppLink());
            // Accepting opens the market and also stops future prompts.
            disableForever();
        }

        // disable forever
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            disableForever();
        }

        // reset counter: ask me later
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Declining only restarts the count, so the dialog can return after another limit
            // accesses.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("numOfAccess1", 0);
            editor.apply();
        }

        // hide the dialog
        this.dialog.hide();
    }
}
