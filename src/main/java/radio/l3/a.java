package radio.l3;

import android.view.View;

/** A layout's views, bound once: androidx's ViewBinding (its package isn't served on Maven Central). */
public interface a {
    View getRoot();
}
