/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist from a private
 * file if it is recent enough, EXPAND adds tracks from string-array resources to the loaded
 * playlist and can save the result, and SAVE writes the loaded playlist to a file. The current
 * playlist lives in a static field, so LOAD fills it, EXPAND reads and replaces it, and SAVE reads
 * it; EXPAND and SAVE therefore need a LOAD or setLoadedPlaylist first. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, and the static helpers read
 * that stored value back for other components. Outcomes go out as broadcasts carrying the
 * filename, playlist ID or status name. CANCEL is acted on in onStartCommand on the main thread by
 * flagging the cancelled field, the store and the expander, which the worker checks.
 */
package wsmr.music.ghanagospel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import wsmr.music.ghanagospel.Playlist.PlaylistExpander;
import wsmr.music.ghanagospel.Playlist.PlaylistExpander.PlaylistExpanderState;
import wsmr.music.ghanagospel.Playlist.PlaylistStore;
import wsmr.music.ghanagospel.Playlist.PlaylistStore.PlaylistStoreState;

public class Radio87168_PlaylistManager extends IntentService
{
	/**
	 * Last status written by setStatus; the error and NOT_LOADED broadcasts read it, so setStatus
	 * must run before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and by callers; only a successful LOAD or EXPAND, or
	 * setLoadedPlaylist, replaces it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this same instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Store and expander of the current job are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Reads the status persisted by setStatus, so it works without a running service; a missing
	 * key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("wsmr.music.ghanagospel.Radio87168.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws for a name that is not a PlaylistStatus constant, so renaming a
				// constant breaks reading a value stored under the old name.
				statusRead = PlaylistStatus.valueOf(name);
			}
		}
		return statusRead;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isLoadingOrExpanding = false;
		PlaylistStatus playlistStatus = readStatus(context);
		if(playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
			isLoadingOrExpanding = true;
		return isLoadingOrExpanding;
	}

	/**
	 * EXPANDING counts in both checks, since an EXPAND reads the loaded playlist and, with
	 * SAVE_AFTER_EXPANDING, also writes it.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isSavingOrExpanding = false;
		PlaylistStatus playlistStatus = readStatus(context);
		if(playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
			isSavingOrExpanding = true;
		return isSavingOrExpanding;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist newPlaylist)
	{
		loadedPlaylist = newPlaylist;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Store the current status in application preferences
		SharedPreferences prefs = getSharedPreferences("wsmr.music.ghanagospel.Radio87168.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	public Radio87168_PlaylistManager()
	{
		super("Radio87168_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("wsmr.music.ghanagospel.Radio87168.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME");
				// The default is DAY_IN_MILLIS, 24 hours; a value of zero or less disables
				// the age check in loadPlaylist.
				long maxPlaylistAge = intent.getLongExtra("wsmr.music.ghanagospel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING through the
				// error broadcast.
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlistLoaded = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is checked first and overrides whatever status loadPlaylist
					// set, even if a playlist was read.
					if(cancelled ||
							(playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())
					)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlistLoaded != null)
					{
						// Store the playlist record loaded, if there is one
						if (playlistLoaded != null)
						{
							// Broadcast that the playlist has been loaded
							Intent broadcast = new Intent();
							broadcast.setAction("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status stays FRESH as set in loadPlaylist; the static playlist
							// is replaced before the broadcast is sent.
							loadedPlaylist = playlistLoaded;
							broadcast.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{	// Fresh playlist is not available
						// Report the status left by loadPlaylist(), e.g. STALE or NOT_FOUND
						// Broadcast that the playlist has NOT been loaded
						Intent broadcast = new Intent();
						broadcast.setAction("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status may also still be LOADING when the store ends in its ERROR
						// state without throwing.
						broadcast.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("wsmr.music.ghanagospel.Radio87168.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist playlistExpanded = null;
				// Get the currently-loaded record structure
				playlist = loadedPlaylist;
				if(playlist != null)
				{
					String playlistId = playlist.playlistId;
					// Every resource ID defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it, so callers must supply all four IDs.
					int Files_Res_Id = intent.getIntExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILES_RES_ID", 0);
					int Titles_Res_Id = intent.getIntExtra("wsmr.music.ghanagospel.PlaylistManager.extra.TITLES_RES_ID", 0);
					int Descs_Res_Id = intent.getIntExtra("wsmr.music.ghanagospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int TrackTypes_Res_Id = intent.getIntExtra("wsmr.music.ghanagospel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding =
							(!"".equals(filename)) &&
									intent.getBooleanExtra("wsmr.music.ghanagospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so a CANCEL in onStartCommand or onDestroy can
							// reach the running expander.
							playlistExpander = new PlaylistExpander(playlist.playlistId, playlist.title);
							if (playlistExpander != null)
							{
								String[] playlistFiles = resources.getStringArray(Files_Res_Id);
								String[] playlistTitles = resources.getStringArray(Titles_Res_Id);
								String[] playlistDescs = resources.getStringArray(Descs_Res_Id);
								String[] playlistTrackTypeSettings = resources.getStringArray(TrackTypes_Res_Id);
								PlaylistExpander expander = playlistExpander;
								// Copy the playlist's settings into the expander
								expander.baseUrl = playlist.baseUrl;
								expander.ownerId = playlist.ownerId;
								expander.extraData = playlist.extraData;
								expander.options = playlist.options;
								// Expand it by adding the tracks read from the named text-resource-arrays, then build the playlist record
								playlistExpanded = expander.addTracks(playlistFiles, playlistTitles, playlistDescs, playlistTrackTypeSettings).build();
							}
						}
					}
					// Catches a cancel that arrived during expansion, which the earlier check of
					// cancelled cannot see.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlistExpanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistExpanded != null)
						{
							// Broadcast that the playlist has been expanded
							Intent broadcast = new Intent();
							broadcast.setAction("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlistExpanded;
							broadcast.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.playlistId);
							sendBroadcast(broadcast);
						}
						// Now save it if requested
						if (saveAfterExpanding)
						{
							// Saving moves the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING, with its own broadcast.
							savePlaylist(playlistExpanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No LOAD or setLoadedPlaylist has supplied a playlist, so the error broadcast
					// carries neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // no playlist to expand
			}
			else if ("wsmr.music.ghanagospel.Radio87168.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME");
				// Saves the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("wsmr.music.ghanagospel.Radio87168.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can flag the job that
	 * onHandleIntent is running now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("wsmr.music.ghanagospel.Radio87168.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = PlaylistStoreState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left to finish its write; a pending or running load is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && playlistStore != null)
		{
			if(	playlistStore.state == PlaylistStoreState.PENDING ||
					playlistStore.state == PlaylistStoreState.RUNNING)
				playlistStore.state = PlaylistStoreState.CANCELLED;
		}

		if(playlistExpander != null)
		{
			if(	(playlistExpander.state == PlaylistExpanderState.PENDING) ||
					(playlistExpander.state == PlaylistExpanderState.RUNNING))
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sends an ERROR broadcast with the current status name, adding the filename and playlist ID
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcast.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			broadcast.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * Returns a Playlist only when the file is read and fresh; otherwise returns null with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlistLoaded = null;
		long currentTime = 0;
		playlistStore = new PlaylistStore();
		if(playlistStore != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not count
				// toward the playlist's age.
				currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if(!playlistStore.isCancelled() && playlistStore.state != PlaylistStoreState.ERROR)
				{
					long elapsedSinceMake = currentTime - playlistStore.savedAt;
					// With the default 86,400,000 ms, a playlist saved 10 hours ago (36,000,000
					// ms) is fresh and one saved 25 hours ago (90,000,000 ms) is stale; a savedAt
					// in the future gives a negative age and also counts as stale.
					if (maxAgeMillis <= 0 || (elapsedSinceMake >= 0 && elapsedSinceMake <= maxAgeMillis)) // It is fresh, now() is within maxAgeMillis
					{
						// Load the playlist
						playlistLoaded = new Playlist(playlistStore, this);
						if (playlistLoaded != null)
						{
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else
						setStatus(PlaylistStatus.STALE); // saved playlist too old or malformed savedAt or elapsedSinceMake
				}
			}
			catch (FileNotFoundException fnfex)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistLoaded;
	}

	/**
	 * Writes the playlist through a new store and reports SAVED, or else ERROR_SAVING when the
	 * playlist or filename is missing or any write, flush or close fails.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so that cancellation and onDestroy act on this store instead of
			// one left from a load.
			playlistStore = new PlaylistStore(playlist);
			try
			{
				if (playlistStore != null)
				{
					playlistStore.state = PlaylistStoreState.RUNNING;
					DataOutputStream dostream = null;
					try
					{
						// MODE_PRIVATE overwrites any existing file of that name in the app's
						// private files directory.
						dostream
								= new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistStore.write(dostream);
						playlistStore.state = PlaylistStoreState.DONE;
					}
					catch (IOException e)
					{
						playlistStore.state = PlaylistStoreState.ERROR;
						// Rethrown to the outer catch, which falls through to the ERROR_SAVING
						// report below.
						throw e;
					}
					finally
					{
						if (dostream != null)
						{
							try
							{
								// Flushing pushes buffered bytes into the file before it is
								// closed, which happens even when the flush fails; a failure here
								// is also treated as a save error.
								try
								{
									dostream.flush();
								}
								finally
								{
									dostream.close();
								}
							}
							catch (IOException e)
							{
								throw e;
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist has been saved
					Intent broadcast = new Intent();
					broadcast.setAction("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					// Returning here skips the error report that follows.
					return;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Nothing to save, or saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
