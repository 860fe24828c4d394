/* Stand-in for Google Cast's feature-usage log (play-services-cast-framework): it writes the feature to the Android log. */
package radio.cast;

import android.util.Log;

public final class CastFeatureLog {
    public static void log(CastFeature feature) {
        Log.d("CastFeatures", "used " + feature);
    }
}
