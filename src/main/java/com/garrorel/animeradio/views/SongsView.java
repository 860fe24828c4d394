/*
 * Inflates the list_view layout into itself and exposes the lvChannels list it contains as
 * lvItems; callers supply the adapter.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garrorel.animeradio.R;

public class SongsView extends RelativeLayout {
	
	public ListView lvItems;

	public SongsView(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.list_view,this);		
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Unspecified measure specs let the view report its content's natural size right after
		// construction.
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		lvItems = (ListView) findViewById(R.id.lvChannels);
		
	}

}
