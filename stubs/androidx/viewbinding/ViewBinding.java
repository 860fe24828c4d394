/* Stand-in for androidx's ViewBinding (androidx.databinding:viewbinding, not served here): a layout's views, bound once. */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
