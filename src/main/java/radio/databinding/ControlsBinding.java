/*
 * Looks up each control view under the given root by id, once, in the constructor, and exposes
 * them as final fields. Unlike the main view's binding, it does not implement ViewBinding, and the
 * root is kept as given.
 */
package radio.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.views.SpectrumView;

/** The views of fragment_controls. */
public final class ControlsBinding {

    public final View root;
    public final View mainControls;
    public final View controlsLine;
    public final ProgressBar progressBuffering;
    public final ImageView ivFAB;
    public final View textsView;
    public final TextView tvStationTitle;
    public final TextView tvTrackTitle;
    public final SpectrumView spectrumView;
    public final ImageButton btnEQ;
    public final ImageButton btnPrev;
    public final ImageButton btnPlay;
    public final ImageButton btnStop;
    public final ImageButton btnNext;
    public final ImageButton btnRandom;

    /**
     * Each lookup searches the root's subtree; an id absent from the layout leaves its field null
     * rather than failing here.
     */
    private ControlsBinding(View root) {
        this.root = root;
        mainControls = root.findViewById(R.id.mainControls);
        controlsLine = root.findViewById(R.id.controlsLine);
        progressBuffering = root.findViewById(R.id.progressBuffering);
        ivFAB = root.findViewById(R.id.ivFAB);
        textsView = root.findViewById(R.id.textsView);
        tvStationTitle = root.findViewById(R.id.tvStationTitle);
        tvTrackTitle = root.findViewById(R.id.tvTrackTitle);
        spectrumView = root.findViewById(R.id.spectrumView);
        btnEQ = root.findViewById(R.id.btnEQ);
        btnPrev = root.findViewById(R.id.btnPrev);
        btnPlay = root.findViewById(R.id.btnPlay);
        btnStop = root.findViewById(R.id.btnStop);
        btnNext = root.findViewById(R.id.btnNext);
        btnRandom = root.findViewById(R.id.btnRandom);
    }

    /**
     * The only way to create a binding, since the constructor is private; every call performs
     * fresh lookups.
     */
    public static ControlsBinding bind(View root) {
        return new ControlsBinding(root);
    }
}
