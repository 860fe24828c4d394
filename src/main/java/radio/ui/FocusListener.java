/*
 * Hides the soft keyboard when focus moves from an EditText to a view that is not one, using the
 * fragment's context to reach the input method service.
 */
package radio.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/** When the focus leaves a text field for the list, the keyboard goes away. */
public final class FocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    private final Fragment fragment;

    public FocusListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // A null new focus, or a move between text fields, leaves the keyboard up.
        if (oldFocus instanceof EditText && newFocus != null && !(newFocus instanceof EditText)) {
            InputMethodManager keyboard = (InputMethodManager) fragment.requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The old field's window token names the window whose keyboard is hidden.
            keyboard.hideSoftInputFromWindow(oldFocus.getWindowToken(), 0);
        }
    }
}
