/*
 * Shows one station: it reads a station id from the fragment arguments, looks up the channel, puts
 * its name in the title and hands the logo to ImageLoader for the image view. It also decodes the
 * logo a second time as a bitmap. That is either the bundled custom-station drawable or a
 * quarter-size load through LogoBitmapLoader. It extracts a Palette from that bitmap and tints
 * both title views with the first swatch found. The three view fields are the ones
 * StationViewFragment_ViewBinding assigns.
 */
package com.garrorel.animeradio.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.nostra13.universalimageloader.core.ImageLoader;

import base.BaseFragment;

import androidx.palette.graphics.Palette;

import utils.LogoBitmapLoader;

public class StationViewFragment extends BaseFragment {

    @BindView(R.id.tvTrackTitle)
    TextView tvTrackTitle;
    @BindView(R.id.tvStationTitle)
    TextView tvStationTitle;
    @BindView(R.id.ivImage)
    ImageView ivImage;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_station_view;
    }

    @Override
    protected void onFragmentReady(Bundle savedInstanceState) {
        // A missing key falls back to station id 1, while a missing arguments bundle makes
        // requireArguments throw.
        int id = requireArguments().getInt("outstate:stationId", 1);
        RadioChannel channel = RadioList.getInstance().getChannel(id);
        tvStationTitle.setText(channel.name);
        ImageLoader.getInstance().displayImage(channel.logo, ivImage, MyApp.getInstance().displayOptions);
        Bitmap bmp;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks for a decode at a quarter of each dimension, so a 400x400 logo becomes 100x100,
        // which is enough pixels for colour sampling.
        options.inSampleSize = 4;
        // Custom stations decode the bundled drawable at full size; the sampling options are only
        // used on the other branch.
        if (channel.isCustom) {
            bmp = BitmapFactory.decodeResource(requireContext().getResources(), R.drawable.custom_station_logo);
        } else {
            bmp = LogoBitmapLoader.load(requireContext(), channel.logo, options);
        }
        // Without a bitmap, or without any usable swatch, the titles keep the colours from the
        // layout.
        if (bmp != null) {
            Palette.Swatch swatch = pickSwatch(Palette.from(bmp).generate());
            if (swatch != null) {
                tvStationTitle.setTextColor(swatch.getRgb());
                tvTrackTitle.setTextColor(swatch.getRgb());
            }
        }
    }

    @Override
    protected void onViewDestroyed() {

    }

    @Override
    protected void restoreState(Bundle state) {

    }

    @Override
    protected void saveState(Bundle state) {

    }

    /**
     * Tries the vibrant, light vibrant, dominant and muted swatches in that order and returns the
     * first one present; null tells the caller to leave the colours alone.
     */
    private Palette.Swatch pickSwatch(Palette palette) {
        if (palette.getVibrantSwatch() != null)
            return palette.getVibrantSwatch();
        if (palette.getLightVibrantSwatch() != null)
            return palette.getLightVibrantSwatch();
        if (palette.getDominantSwatch() != null)
            return palette.getDominantSwatch();
        if (palette.getMutedSwatch() != null)
            return palette.getMutedSwatch();
        return null;
    }
}
