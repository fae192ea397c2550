/*
 * Base activity that shows a YouTube feed's videos from a content provider and refreshes them
 * through YouTubeService. loadFeed makes sure a channel row exists for the feed URL and decides
 * whether to refresh, either forced or because the stored last_update is empty, unreadable or more
 * than five minutes old. A refresh blanks that timestamp, registers a response receiver and starts
 * the service; a matching broadcast then stops the animation and writes a new timestamp. A
 * CursorLoader feeds the channel's videos into the adapter. onPause removes both receivers and
 * stops the service, and onResume registers the start receiver again and reloads. Subclasses
 * supply the adapter, the feed URL and the loading and starting hooks.
 */
package wsmr.music.ghanagospel;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoActivity implements LoaderManager.LoaderCallbacks {
	/**
	 * This activity's feed URL, from getFeedUrl in onCreate; broadcasts are matched against it.
	 */
	private String feedUrl;

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	protected YouTubeAdapter adapter;

	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;

	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean pendingRefresh;

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeUtils once.
	 */
	int themeResId = -1;
	/**
	 * -1 until loadFeed reads the id from the inserted channel URI; onCreateLoader filters videos
	 * by it.
	 */
	private long channelId = -1;

	protected abstract YouTubeAdapter createAdapter();
	protected abstract String getFeedUrl();
	protected abstract void showLoading();
	protected abstract void onFeedStarting();

	private void registerStartReceiver() {
		// The null check keeps the receiver from being registered twice, because both onCreate and
		// onResume call this.
		if (startReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("wsmr.music.ghanagospel.intent.action.FEED_STARTING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, intentFilter);
		}
	}

	public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String broadcastUrl = intent.getStringExtra("URL");
			// Broadcasts for other feed URLs, or with no URL, are ignored.
			if (broadcastUrl != null && broadcastUrl.equals(feedUrl)) {
				startRefreshAnimation();
			}
		}
	}

	public final void loadFeed(boolean forceRefresh) {
		boolean feedRefreshNeeded = false;
		// Does nothing while a response receiver is registered, meaning a refresh is in flight, or
		// when there is no feed URL.
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			ContentResolver contentResolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			// The channel row is inserted on every call, and the returned URI is both queried for
			// last_update and parsed for channelId.
			Uri channelUri = contentResolver.insert(YouTubeContract.Channels.CONTENT_URI, values);

			String timestamp = DateHelper.currentTimestamp();
			Cursor cursor = contentResolver.query(channelUri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// channelId is set only when the query returns a row.
				this.channelId = ContentUris.parseId(channelUri);
				if (!forceRefresh) {
					// Check if the feed was updated recently
					String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
					if (lastUpdate == null || lastUpdate.equals("")) {
						feedRefreshNeeded = true;
					} else {
						boolean updateExpired;

						// 5 minute limit (from last refresh)
						Date lastUpdateDate = DateHelper.parseDate(lastUpdate);
						Date now = null;
						if (lastUpdateDate != null) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(lastUpdateDate);
							calendar.add(Calendar.MINUTE, 5);
							Date limitDate = calendar.getTime();
							now = DateHelper.parseDate(timestamp);
							int diff = -1;
							if (limitDate != null && now != null) {
								diff = limitDate.compareTo(now);
							}
							updateExpired = diff < 0;
						} else {
							// Failed to parse last update from database
							updateExpired = true;
						}

						feedRefreshNeeded = updateExpired;
					}
				} else {
					// Bypass any checks - always refresh the feed
					feedRefreshNeeded = true;
				}

				cursor.close();
			}

			if (feedRefreshNeeded) {
				// onFeedStarting runs only for automatic loads, not for the refresh menu item.
				if (!forceRefresh) {
					onFeedStarting();
				}

				IntentFilter intentFilter = new IntentFilter("wsmr.music.ghanagospel.intent.action.FEED_PROCESSED");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new YouTubeResponseReceiver();
				registerReceiver(responseReceiver, intentFilter);

				// Blank out the timestamp
				values = new ContentValues();
				// The blank timestamp means that if this activity pauses before the refresh
				// completes, the next loadFeed sees an empty last_update and refreshes again.
				values.put("last_update", "");
				contentResolver.update(YouTubeContract.Channels.CONTENT_URI, values, "_id=?", new String[] { "" + channelId });

				Intent intent = new Intent(this, YouTubeService.class);
				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);

				startService(intent);
			} else {
				unregisterResponseReceiver();
			}
		}
	}

	public class YouTubeResponseReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String broadcastUrl = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);

			if (intent.getAction().equals("wsmr.music.ghanagospel.intent.action.FEED_STARTING")) {
				startRefreshAnimation();
			} else if (broadcastUrl != null && broadcastUrl.equals(feedUrl)) {
				// A broadcast with STARTING set only restarts the animation; one without it is
				// taken as the end of this refresh.
				if (starting) {
					startRefreshAnimation();
				} else {
					stopRefreshAnimation();
					unregisterResponseReceiver();

					// Update the timestamp
					String timestamp = DateHelper.currentTimestamp();
					ContentResolver contentResolver = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", timestamp);
					// This timestamp is what loadFeed's five-minute check reads next time.
					contentResolver.update(YouTubeContract.Channels.CONTENT_URI, values, "_id=?", new String[] { "" + channelId });
				}
			}
		}
	}

	/**
	 * Clearing the field lets loadFeed start a new refresh later.
	 */
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	/**
	 * Without the menu item, the request is stored in pendingRefresh so onCreateOptionsMenu can
	 * expand the item later.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pendingRefresh = false;
		} else {
			pendingRefresh = true;
		}
	}

	protected final void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// showLoading runs even when the menu isn't built yet.
		showLoading();
		pendingRefresh = false;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.feedUrl = getFeedUrl();

		if (themeResId == -1) {
			themeResId = ThemeUtils.getThemeResId(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		adapter = createAdapter();
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
		}

		registerStartReceiver();
		// loadFeed runs before initLoader so channelId is already set when onCreateLoader builds
		// its query.
		loadFeed(false);

		if (feedUrl != null && !feedUrl.equals("")) {
			// Loader id 1 matches the only case handled in onLoadFinished.
			getSupportLoaderManager().initLoader(1, null, this);
		}

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = {
				"_id",
				"title",
				"video_id",
				"description",
				"pubdate",
				"thumb"
		};

		String selection = "channel_id = ?";
		String channelIdString = Long.toString(this.channelId);
		String[] selectionArgs = { channelIdString };
		// A per-channel date, keyed by the channel id string, narrows the query to videos whose
		// last_update is at or after it; with no stored date, all of the channel's videos are
		// listed.
		SharedPreferences sharedPreferences = getSharedPreferences("wsmr.music.ghanagospel.YouTubeRefreshDates", Context.MODE_PRIVATE);
		String lastUpdate = null;
		if (sharedPreferences != null) {
			lastUpdate = sharedPreferences.getString(channelIdString, null);
		}
		if (lastUpdate != null) {
			selection = "channel_id = ?" + " AND last_update >= ?";
			selectionArgs = new String[] { channelIdString, lastUpdate };
		}

		return new CursorLoader(this, YouTubeContract.Videos.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Replays an animation requested before the menu existed.
		if (pendingRefresh) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}

	@Override @SuppressWarnings("unchecked") public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		switch (loader.getId()) {
			case 1:
				// Other loader ids are ignored; this activity starts only loader 1.
				adapter.changeCursor(cursor);
				break;
			default:
				break;
		}
	}

	@Override public void onLoaderReset(Loader loader) {
		// Clearing the cursor stops the adapter from using data the loader is releasing.
		adapter.changeCursor(null);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean isOK = true;
		switch (id) {
			case R.id.refresh:
				// A forced load skips the timestamp check and does not call onFeedStarting.
				loadFeed(true);
				break;
			default:
				isOK = super.onOptionsItemSelected(item);
		}

		return isOK;
	}

	@Override protected void onPause() {
		super.onPause();

		// Both receivers are removed and the service is stopped. Because loadFeed blanked the
		// timestamp, a refresh cut short here runs again from onResume.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		stopRefreshAnimation();

		stopService(new Intent(this, YouTubeService.class));
	}

	@Override protected void onResume() {
		super.onResume();

		registerStartReceiver();
		loadFeed(false);
	}

	@Override protected void onStart() {
		super.onStart();
	}

	@Override protected void onStop() {
		super.onStop();
	}
}
