/*
 * Inflates the channels_view layout into itself and exposes its lvChannels list as lvItems for the
 * caller to fill.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garrorel.animeradio.R;

public class ChannelView extends RelativeLayout {
	
	public ListView lvItems;

	public ChannelView(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.channels_view,this);		
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Unspecified measure specs let the view report its content's natural size right after
		// construction.
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		lvItems = (ListView) findViewById(R.id.lvChannels);		
	}

}
