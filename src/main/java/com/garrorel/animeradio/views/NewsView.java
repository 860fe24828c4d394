/*
 * Shows the feeds held in the shared FeedList instance as a list and opens ShowRSSActivity for the
 * tapped feed. The constructor inflates the layout, binds a FeedAdapter over FeedList's feedList
 * and wires the click listener to showFeed. showFeed passes the feed's name, URL and encoding to
 * the activity as intent extras.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.ShowRSSActivity;
import com.garrorel.animeradio.adapters.FeedAdapter;
import com.garrorel.animeradio.data.FeedItem;
import com.garrorel.animeradio.data.FeedList;

public class NewsView extends RelativeLayout {
	
	ListView lvFeeds;
	SharedPreferences prefs;
	FeedList feedList;
	FeedAdapter feedAdapter;

	public NewsView(Context context) {
		super(context);
		
		prefs = context.getSharedPreferences("news", Context.MODE_PRIVATE);
		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.channels_view,this);		
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		feedList = FeedList.getInstance();
		
		lvFeeds = (ListView) findViewById(R.id.lvChannels);
		// The adapter is built on FeedList's own list, so the rows reflect whatever items that
		// shared list holds.
		feedAdapter = new FeedAdapter(context, feedList.feedList);
		lvFeeds.setAdapter(feedAdapter);
		lvFeeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes the adapter, so getItem returns the FeedItem shown in the
				// tapped row.
				showFeed(feedAdapter.getItem(position));				
			}
			
		});
	}

	protected void showFeed(FeedItem item) {
	  // Started from the view's own context, so the view needs no reference to the activity
	  // hosting it.
	  Intent intent = new Intent(getContext(), ShowRSSActivity.class);
	  intent.putExtra("title", item.name);
	  intent.putExtra("url", item.rssUrl);
	  intent.putExtra("encoding", item.encoding);
	  getContext().startActivity(intent);
	}

}
