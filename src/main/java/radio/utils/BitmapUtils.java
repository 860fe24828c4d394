package radio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.data.RadioChannel;

public class BitmapUtils {

    /**
     * The channel's icon, size x size (its own size for a size of 0 or less): the custom-station
     * logo or the default image.
     */
    public static Bitmap getChannelIcon(RadioChannel channel, int size) {
        int res = channel.isCustom ? R.drawable.custom_station_logo : R.drawable.default_image;
        Bitmap bitmap = BitmapFactory.decodeResource(MyApp.context.getResources(), res);
        return size > 0 ? Bitmap.createScaledBitmap(bitmap, size, size, true) : bitmap;
    }

    /** Density-independent pixels to pixels on this device. */
    public static float dpToPx(float dp) {
        return dp * MyApp.context.getResources().getDisplayMetrics().density;
    }
}
