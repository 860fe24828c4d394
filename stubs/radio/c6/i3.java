/* Stand-in for Google Cast's feature-usage log (play-services-cast-framework): it writes the feature to the Android log. */
package radio.c6;

import android.util.Log;

public final class i3 {
    public static void a(j2 feature) {
        Log.d("CastFeatures", "used " + feature);
    }
}
