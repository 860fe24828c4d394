/*
 * Renders the launched screen to a file, then checks icon drawables by their silhouettes. shape
 * rasterises a drawable at 48 by 48 and keeps one bit for each pixel that is more than half
 * opaque, so colour and tint drop out. shapes gathers such bit sets into a HashSet, where equal
 * masks merge. A set's size therefore counts distinct silhouettes, and two one-element sets are
 * equal only when their masks match pixel for pixel. printTexts walks the view tree depth first.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app in its host (Robolectric): `mvn -B test -Dtest=StartApp` builds RadioActivity through its
 * lifecycle, prints the texts it shows and saves a picture of the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view is measured and laid out before its size is read below.
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        // Bitmap.createBitmap throws on a zero width or height, so the layout above must already
        // have happened.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the six controls, and the pause that stands for play while playing, each have a shape of their own
        Set<BitSet> shapes = new HashSet<>();
        // Each control's current image is masked rather than a resource, so the play button is
        // compared in whatever state the activity left it.
        for (int id : new int[]{R.id.btnEQ, R.id.btnPrev, R.id.btnPlay, R.id.btnStop, R.id.btnNext, R.id.btnRandom})
            shapes.add(shape(((ImageView) activity.findViewById(id)).getDrawable()));
        shapes.add(shape(activity.getDrawable(R.drawable.ic_action_pause)));
        assertEquals(7, shapes.size());
        // under one tint, the dock's ten buttons and the widget's six have shapes of their own; the
        // widget's play and previous point as the controls' do
        assertEquals(10, shapes(activity, R.drawable.ic_action_stop, R.drawable.ic_action_play, R.drawable.ic_action_prev,
                R.drawable.ic_action_next, R.drawable.ic_action_shuffle, R.drawable.ic_action_equalizer, R.drawable.ic_action_close,
                R.drawable.ic_help, R.drawable.ic_action_favorite_outline, R.drawable.favorite_track).size());
        assertEquals(6, shapes(activity, R.drawable.ic_action_play_widget, R.drawable.ic_action_pause_widget,
                R.drawable.ic_action_next_widget, R.drawable.ic_action_prev_widget, R.drawable.ic_action_shuffle,
                R.drawable.favorite_track).size());
        // Comparing two one-element sets compares the two masks themselves.
        assertEquals(shapes(activity, R.drawable.ic_action_play), shapes(activity, R.drawable.ic_action_play_widget));
        assertEquals(shapes(activity, R.drawable.ic_action_prev), shapes(activity, R.drawable.ic_action_prev_widget));
    }

    private static Set<BitSet> shapes(RadioActivity activity, int... drawables) {
        Set<BitSet> shapes = new HashSet<>();
        for (int id : drawables)
            shapes.add(shape(activity.getDrawable(id)));
        return shapes;
    }

    /**
     * Bit i stands for the pixel at x = i % 48 and y = i / 48, row by row; for example, bit 50 is
     * x 2, y 1. The alpha cut of 128 keeps only mostly opaque pixels.
     */
    private static BitSet shape(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        BitSet shape = new BitSet();
        for (int i = 0; i < 48 * 48; i++)
            shape.set(i, Color.alpha(bitmap.getPixel(i % 48, i / 48)) > 128);
        return shape;
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so texts inside hidden
        // parents are not printed; empty texts are skipped too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
