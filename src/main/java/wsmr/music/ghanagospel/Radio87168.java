/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a seek
 * bar and a time label, all driven by a bound AudioService that does the playback. onStart binds
 * AudioService and AudioCacheService and registers three receivers, and onStop undoes all of it.
 * The playlist comes from Radio87168_PlaylistManager through LOAD, EXPAND and SAVE intents, whose
 * results return as broadcasts and a static holder, or it is built synchronously from four
 * resource arrays when it is not expandable. The service broadcasts state, position and text
 * changes, and these update the controls. Once both services are bound, CacheSyncTask brings each
 * row's cache state in line with the files on disk.
 */
package wsmr.music.ghanagospel;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click, track-click and track-menu listener, which is why refreshPlaylistView
 * passes this three times to the PlaylistAdapter constructor.
 */
public class Radio87168 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.TrackClickListener,
                                                            PlaylistAdapter.TrackMenuListener {

    /**
     * A value of -1 means not yet known. onCreate fills it from AppInfo.getColorIndex, and the
     * share fallbacks use it to look up the app name.
     */
    int colorIndex = -1;
    /**
     * Holds the last swatch color other than -1, painted as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Set to true when the system asks to retain state across a configuration change, and reset to
     * false on every onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, kept only while refreshNeeded is true. While it is null,
     * showRefreshItem cannot expand it and records the request in progressPending instead.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable, because only an expandable playlist can be refreshed by the manager.
     */
    private boolean refreshNeeded;
    /**
     * Records whether the playlist is managed by Radio87168_PlaylistManager (load, expand, save)
     * rather than built in onCreate. onRestart and onStop only touch the manager when this is
     * true.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistView that finds both a playlist
     * and a service starts track 0 and clears the flag.
     */
    private boolean pendingTrackStart;
    /**
     * The parked set-sound request: 1 ringtone, 2 notification, 3 alarm, and -1 for none. It
     * survives the trip to the system settings screen and the permission prompt.
     */
    private int pendingRequest = -1;
    /**
     * The track index that goes with pendingRequest, and -1 when nothing is parked. Every path
     * that ends or abandons the request resets both fields together.
     */
    private int pendingTrackIndex = -1;

    /**
     * True while dialog 2 (track info) should be on screen. It is cleared by the dialog's OK
     * button or cancel, and saved across recreation so updateTrackInfoViews keeps filling a
     * restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState and reapplied after the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are the content of dialog 2. A null or empty value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While it is non-null, onSaveInstanceState stores it,
     * and a restored non-null value makes onCreate reload the playlist file with age 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is kept so the progress dialog's cancel and onDestroy can stop
     * it, and it is cleared by resetPendingTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri equal to this value gets no fetch in onPrepareDialog and shows empty info at
     * once. The field is volatile, so a write made on another thread becomes visible to the main
     * thread's read.
     */
    volatile String lastBadInfoUri;
    /**
     * The inflated layout of dialog 2. updateTrackInfoViews and onSaveInstanceState look up its
     * children, and onCreateDialog replaces it each time dialog 2 is built.
     */
    private View trackInfoView;

    /**
     * Taken from the binder's serviceRef when the connection arrives and set to null in onDestroy.
     * Callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean audioBound;
    /**
     * Set before bindService is called, so onStart does not bind a second time while the first
     * connection is still pending. Only onStop's unbind clears it.
     */
    private boolean audioBindRequested;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Non-null once a sync has started in this start cycle, which keeps startCacheSync from
     * running it twice. onStop cancels it and sets it back to null so the next start syncs again.
     */
    private CacheSyncTask cacheTask;
    /**
     * The playlist shown in the list. When the service already holds the same playlist,
     * onServiceConnected replaces this reference with the service's object so both share one
     * current index.
     */
    private Playlist playlist;
    private CacheStore cacheState;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created once by showToast and reused, so each new message replaces the text of the same
     * toast instead of queuing more toasts.
     */
    private Toast toast = null;
    /**
     * Kept until applyToolbarColors sets it from the swatch or the toolbar theme. It colors the
     * control icons and the title and time texts.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The last text given to setTrackTitle, even when no title view existed. It is saved across
     * recreation, and the receiver compares it with the no_track string to decide whether a
     * stopped player blanks the title.
     */
    private String statusText;
    /**
     * These flags gate both which context-menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them. As initialized here, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareVisible = true;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets it back to null, so registration happens at most once per start
     * cycle.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The view fields below are looked up lazily where they are used. onStop sets trackTitleView
     * and seekBar to null so the next lookup happens against the current layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Flipped on every blink tick, and tells the tick whether to show or hide the time text next.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted to it therefore run on the UI thread, even when the post comes from a callback.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    //region Statics
    private static boolean sNeedsRefresh = true;
    /**
     * Static, so every instance of this activity shares one helper for the parent-reachability
     * check.
     */
    private static AndromoActivity.ParentHelper sHelper = new AndromoActivity.ParentHelper();
    //endregion

    //region Toolbar colors

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 means there is none. In that case the controls bar keeps its
        // background, but the text color is still applied below.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * textColor of -1 means "use the theme". The text color is then read from the toolbar_theme
     * attribute, and if that attribute resolves to 0 the previous textColor stays. tintColor
     * starts as the text color and is replaced by the theme's tint when the attribute exists.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attrId));
            }
        } else {
            this.textColor = textColor;
        }

        tintColor = this.textColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, attrId), this.textColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's shape and alpha but paints every visible pixel in the text
            // color, so the icons match the title over any toolbar background.
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Makes the base activity set up its toolbar for this screen.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //endregion

    //region ParentActivity

    @Override
    protected boolean isParentReachable() {
        // The result comes from the shared static helper, asked with this activity and the
        // "material" key.
        return sHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //endregion

    //region Service binding

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs when AudioService is bound. It adopts or hands over the playlist, refreshes the
        // controls, may start a pending track, and then tries the cache sync. Steps that need the
        // service are skipped if serviceRef yields null.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Called before the playlist is reconciled, so the controls reflect whatever the
            // service is already doing with this playlist.
            updateProgressUi();

            // A paused service playing this list resumes the time blink at once; otherwise only
            // the next STATE_CHANGED broadcast would start it.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState()
                    == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this list.
                // setAutoStart(false) keeps the service from starting playback on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service holds the same playlist, the service's object is adopted.
                    // Index changes the service makes then show up in this screen's list, which is
                    // why the adapter is also repointed.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested before the service was bound starts now, at index 0.
                if (pendingTrackStart) {
                    playTrack(0);
                    pendingTrackStart = false;
                }
            }
            // Both connections call this. Whichever of the two arrives second actually starts the
            // sync.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops here. audioService keeps its last value.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs when AudioCacheService is bound. It makes sure this activity's cache file is
            // the one loaded in the service, then tries the cache sync.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService boundService = cacheService;
            // The cache file name belongs to this activity, so each playlist screen keeps its own
            // cache data.
            String cacheFilename = "Radio87168_cache.dat";
            if (cacheFilename.length() > 0) {
                // A cache file already open in the service is saved first; pendingLoadFileName
                // tells the service which file to load once that save is done.
                if (boundService.loadedFileName != null && boundService.loadedFileName.length() != 0) {
                    // Another cache is open: save it and switch over afterwards.
                    if (!cacheFilename.equals(boundService.loadedFileName)) {
                        boundService.pendingLoadFileName = cacheFilename;
                        boundService.saveCache(boundService.loadedFileName);
                    } else {
                        // The same file is already loaded, so an empty pendingLoadFileName tells
                        // the service to switch to nothing after a save.
                        boundService.pendingLoadFileName = "";
                    }
                } else {
                    // Nothing is loaded yet, so the cache file can be loaded directly without
                    // saving anything first.
                    boundService.loadCache(cacheFilename);
                }
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheState is dropped along with the binding. cacheService itself keeps its last
            // value.
            cacheBound = false;
            cacheState = null;
        }
    };

    // The cache states are synced once per start, when both services are bound.
    private void startCacheSync() {
        // Example: if the audio connection arrives first, cacheBound is still false and nothing
        // happens. When the cache connection then arrives, both flags are true, cacheTask is null
        // and the task starts. Later calls in the same start cycle find cacheTask set and do
        // nothing.
        if (audioBound && cacheBound && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, from its
            // background thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    //endregion

    //region Listeners

    @Override
    public void onClick(View v) {
        // Dispatches the transport and mode buttons by view id. A null view or an unknown id does
        // nothing.
        if (v != null) {
            final int id = v.getId();

            //region Transport controls

            if (id == R.id.play) {
                // Play always hands this playlist to the service first, so the button plays this
                // list even if the service was on another one. The track index is the list's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The intent is addressed to the service's own class with its play action, so
                    // the service gets the command through onStartCommand even though it is also
                    // bound.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("wsmr.music.ghanagospel.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("wsmr.music.ghanagospel.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent without touching the playlist, so they act on
                    // whatever the service is currently playing.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service steps back itself. Otherwise only
                // the local current index moves and the list is redrawn, and no sound starts.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL marks the step as the user's, not an automatic advance at the end
                        // of a track. As with previous, only the local list moves when the service
                        // plays another playlist.
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so a tap always toggles between
                // SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Each tap moves on from the current mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

            //endregion
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object. It then persists the mode under PLAYLIST_MODE in the shared AudioActivity
     * preferences with a synchronous commit. The menu paths pass a null message, so no toast
     * appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getSharedPreferences("wsmr.music.ghanagospel.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through its setter, while the local playlist field is set
     * directly. The mode is stored under REPEAT_MODE in the same preferences file as the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("wsmr.music.ghanagospel.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onTrackClicked(int which) {
        // Negative indexes are ignored. Any other index is passed to playTrack, which also checks
        // that the adapter has an item there.
        if (which >= 0) {
            playTrack(which);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, final int which) {
        // Each menu entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 info) and its item id carries the track index. That is how
        // onContextItemSelected recovers the track. Invalid indexes add nothing.
        if (playlist != null && playlist.isValidIndex(which)) {

            final AudioItem item = playlist.getItem(which);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only for a real item, because the info flow needs the
                // item's type and uri.
                menu.add(6, which, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on a device that isCellularPhone reports as a phone.
            // setAsSound refuses the ringtone case again later for the same reason.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, which, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, which, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, which, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, which, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index put there by onCreateTrackMenu. An id of -1 skips every
        // case and goes to the base class.
        final int which = menuItem.getItemId();

        if (which != -1) {
            switch (menuItem.getGroupId()) {

                case 1: {
                    if (ringtoneAllowed) {
                        // Setting a system sound needs WRITE_SETTINGS first; without it the user
                        // is sent to system settings and the request is parked in
                        // pendingRequest and pendingTrackIndex.
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, which);
                        } else {
                            requestWriteSettings(1, which);
                        }
                    }
                    break;
                }

                // The notification sound follows the same two-permission path as the ringtone,
                // with request code 2.
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, which);
                        } else {
                            requestWriteSettings(2, which);
                        }
                    }
                    break;
                }

                // The alarm sound follows the same path with request code 3.
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, which);
                        } else {
                            requestWriteSettings(3, which);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(which);
                            if (item != null) {
                                String shareMessage = buildNowPlayingText(item);
                                // This fallback is used only when the formatted listening_to text
                                // comes back empty.
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        if (item != null) {
                            // Dialog 3 is the progress dialog. onPrepareDialog reads trackInfoItem
                            // to start the fetch, so the item must be stored before showDialog is
                            // called.
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        // Only downloadable items that are not live streams are queued. The bound
                        // service is called directly when available; otherwise a DOWNLOAD intent
                        // starts AudioCacheService with the uri and AUTOPLAY set to true.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument here matches the AUTOPLAY extra of the intent
                                // path: true for this entry, false for entry 12.
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "wsmr.music.ghanagospel.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("wsmr.music.ghanagospel.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        // Same as entry 11, but the download is queued without autoplay.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "wsmr.music.ghanagospel.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("wsmr.music.ghanagospel.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(which);
                        if (item != null) {
                            AudioCacheService service = cacheService;
                            String uri = item.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                // Only an item whose cache status is DOWNLOADING gets a CANCEL
                                // intent. The intent goes to FileDownloader through the cache
                                // service's own context, with the item's uri.
                                CacheItem.CacheStatus state = service.cache.getStatus(uri);
                                if (state != CacheItem.CacheStatus.QUEUED && state == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "wsmr.music.ghanagospel.FileDownloader.action.CANCEL",
                                            null,
                                            service.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", uri);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 14: {
                    // Entries 14 and 15 both start the chosen track through playTrack.
                    playTrack(which);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(which);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause acts only when the service holds this playlist and the chosen row
                        // is the current track. For any other row, nothing happens.
                        if (playingThisPlaylist && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Stop uses the same guard as pause: this playlist and the current row
                        // only.
                        if (playingThisPlaylist && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the current track in the service, the player position is reset and
                        // the stored progress set to 0. For other rows, only the stored progress
                        // is zeroed, which needs the cache service. Without it nothing changes and
                        // the list is not redrawn.
                        boolean fromCurrent = playingThisPlaylist && playlist.isCurrentIndex(which);

                        boolean cleared;
                        if (fromCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getFilename(which), 0);
                            }
                            cleared = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getFilename(which), 0);
                            cleared = true;
                        } else {
                            cleared = false;
                        }

                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Entry 19 deletes the item's cached file, either directly through the bound
                // service or with a DELETE intent that starts AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "wsmr.music.ghanagospel.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every known group reports the item as handled, even when its guards skipped the
            // action.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service currently holds this playlist, so another playlist's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("wsmr.music.ghanagospel.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("wsmr.music.ghanagospel.extra.STATE");
                    // The STATE extra must hold the name of a PlaybackState constant. valueOf
                    // throws for null or for any other string.
                    AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(stateName);
                    switch (stateValue) {
                        // Preparing: the title shows the service's now-playing text, the pause
                        // button replaces play, the blink stops, and position and time reset to
                        // zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            // updateProgressUi reads the duration again and starts the one-second
                            // ticker, which re-posts itself only while the service is playing.
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused: the play button returns and the time text starts blinking
                            // until another state stops it.
                            startBlinking();
                            break;

                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // The title is blanked on stop unless it already shows the no_track
                            // text. Example: "Song A" becomes an empty title, but no_track stays
                            // on screen.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    // The list is redrawn after any state change, so row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("wsmr.music.ghanagospel.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar and the time text follow the service's reported position.
                        // When the seek bar is missing, only the text is updated.
                        int seekPosition = intent.getIntExtra("wsmr.music.ghanagospel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("wsmr.music.ghanagospel.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("wsmr.music.ghanagospel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("wsmr.music.ghanagospel.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track. A non-empty text that arrives while
                    // the service is Stopped and the title is not no_track becomes an empty title.
                    // Any other text is shown as given.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }

                    setTrackTitle(newText);
                } else if (!"wsmr.music.ghanagospel.broadcast.TRACK_CHANGED".equals(action)
                        && "wsmr.music.ghanagospel.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("wsmr.music.ghanagospel.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"wsmr.music.ghanagospel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "wsmr.music.ghanagospel.SetRingtoneService.ERROR".equals(action);
            }

        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean playingThisPlaylist;

            if ("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local one. It is also true when the service has no playlist at
                // all.
                playingThisPlaylist = audioService != null
                                        && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio87168_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's playlist replaces the local one outright, so a load discards
                    // the local repeat mode and current index unless syncServicePlaylist restores
                    // the index.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The just-loaded list is written back at once, with its new modes, through
                    // the same SAVE path that onStop uses.
                    savePlaylistFile();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Without a usable saved file, the playlist is rebuilt from its resource arrays,
                // which starts the refresh spinner.
                startPlaylistExpand();

            } else if ("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio87168_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();

            } else if (!"wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expansion error stops the spinner. Other error statuses, and a broadcast
                // without a status, change nothing. valueOf throws for any status string that is
                // not a PlaylistStatus name.
                String stateName = intent.getStringExtra("wsmr.music.ghanagospel.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus stateValue = PlaylistStatus.valueOf(stateName);
                    switch (stateValue) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    //endregion

    //region PlaylistManager

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. When the service holds a
        // different playlist, the method returns before handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist currentPlaylist = playlist;
                boolean unchanged;
                // Field-by-field comparison of the local and service playlists, current index
                // included; if equal, the index needs no matching.
                if (currentPlaylist == servicePlaylist) {
                    unchanged = true;
                } else if (currentPlaylist != null) {
                    unchanged = ObjectUtils.areEqual(servicePlaylist.title, currentPlaylist.title)
                            && ObjectUtils.areEqual(servicePlaylist.activityClassName, currentPlaylist.activityClassName)
                            && ObjectUtils.areEqual(servicePlaylist.updateMode, currentPlaylist.updateMode)
                            && ObjectUtils.areEqual(servicePlaylist.folder, currentPlaylist.folder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                            && ObjectUtils.areEqual(servicePlaylist.loadState, currentPlaylist.loadState)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                            && ObjectUtils.areEqual(servicePlaylist.timestamp, currentPlaylist.timestamp)
                            && ObjectUtils.areEqual(servicePlaylist.items, currentPlaylist.items)
                            && ObjectUtils.areEqual(servicePlaylist.path, currentPlaylist.path)
                            && servicePlaylist.getCurrentIndex() == currentPlaylist.getCurrentIndex();
                } else {
                    unchanged = false;
                }

                if (!unchanged) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing another playlist, so it keeps that list and this
                        // call does not replace it.
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the new list is searched first by item equality, then by
                    // case-insensitive uri. Example: the service plays "B.mp3", the new list holds
                    // "b.mp3" at index 2 and no equal item, so index 2 is chosen.
                    int lastIndex = servicePlaylist.getCurrentIndex();
                    if (lastIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(lastIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        lastIndex = -1;
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (serviceItem.equals(newPlaylist.items.get(index))) {
                                        lastIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (lastIndex == -1) {
                                String serviceItemUri = serviceItem.uri;
                                if (newPlaylist.items != null && serviceItemUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (serviceItemUri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            lastIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If no match was found (-1) or the index is out of range, the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(lastIndex)) {
                        newPlaylist.setCurrentIndex(lastIndex);
                    }
                }
                // Copying the service's state lets the list show the current row as playing or
                // paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then simply adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startPlaylistLoad(long age) {
        // The manager loads the saved JSON file. age is the maximum file age in milliseconds, and
        // its answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent(
                "wsmr.music.ghanagospel.Radio87168.PlaylistManager.action.LOAD",
                null,
                this,
                Radio87168_PlaylistManager.class);
        loadIntent.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME", "Radio87168_playlist.json");
        loadIntent.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadIntent);
    }

    private void startPlaylistExpand() {
        Intent startIntent = new Intent(
                "wsmr.music.ghanagospel.Radio87168.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio87168_PlaylistManager.class);

        // The skeleton playlist carries the path, modes and owning activity class but no items. It
        // is placed in the manager's static holder before the EXPAND intent is sent; the intent
        // itself carries the resource ids of the four parallel track arrays.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio87168/radio_playlist_443216_137436_87168";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = getClass().getName();
        Playlist loadedPlaylist = playlistExpander.build();
        Radio87168_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

        startIntent.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87168_track_files);
        startIntent.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87168_track_titles);
        startIntent.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87168_track_descriptions);
        startIntent.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87168_track_types);
        startIntent.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME", "Radio87168_playlist.json");
        startIntent.putExtra(
                "wsmr.music.ghanagospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        // The spinner runs until the PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING, hides it.
        showRefreshItem();
    }

    private void savePlaylistFile() {
        // The intent carries only the file name. The playlist itself is put in the manager's
        // static holder just before the service is started.
        Intent saveIntent = new Intent(
                "wsmr.music.ghanagospel.Radio87168.PlaylistManager.action.SAVE",
                null,
                this,
                Radio87168_PlaylistManager.class);
        saveIntent.putExtra("wsmr.music.ghanagospel.PlaylistManager.extra.FILENAME", "Radio87168_playlist.json");
        Radio87168_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    //endregion

    //region Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs: 2 shows track info, and 3 is the indeterminate progress
        // dialog shown while info is fetched. Any other id goes to the base class.
        Dialog dialog;

        switch (id) {

            case 2: {
                // A new info view is inflated each time dialog 2 is created, and the trackInfoView
                // field points updateTrackInfoViews at it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so updateTrackInfoViews stops
                                // filling the dialog and a recreated activity does not show it
                                // again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog.
                        // The next showDialog(3) then builds a new dialog, and onPrepareDialog
                        // starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base method runs first. The steps below then run on every showDialog, so each
        // showDialog(3) starts a new fetch.
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo* fields.
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    // A stream is fetched only when its uri differs from lastBadInfoUri; otherwise
                    // empty info is shown at once.
                    if (isNewBadInfoUri(item.uri)) {
                        trackInfoItem = item;
                        // A stream's info is fetched from its uri by ShoutcastInfoTask, and the
                        // callback reports back to this activity with the item.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }

                } else {
                    trackInfoItem = item;
                    TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
                    // Files from the app's assets are opened as a file descriptor under the
                    // playlist folder. Example: folder "music" and uri "a.mp3" give "music/a.mp3";
                    // an empty or null folder gives just "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fromFile = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fromFile : fromFile;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoFailedRunnable(this));
                            }
                        }
                    } else {
                        // Tracks that are neither streams nor assets have their info read from the
                        // uri by UrlTrackInfoTask.
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog has nothing to show. Its removal is
                // posted so it runs after showDialog returns.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills dialog 2's views from the trackInfo* fields while it is showing; each empty field
     * hides its heading, divider and text.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the dialog is meant to be showing and its view exists, so calls made
        // before onCreateDialog are harmless.
        if (showingTrackInfo && trackInfoView != null) {

            TextView tv;
            View headingView;
            View dividerView;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A missing title still shows a line, using the track_has_no_title text instead of
                // hiding the section.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            dividerView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            dividerView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            dividerView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            dividerView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scroll =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling before the text is measured could not reach the saved
                        // offset.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    void resetPendingTrackInfo() {
        // Once both fields are cleared, the progress dialog's cancel does nothing, and
        // onSaveInstanceState no longer records a fetch in progress.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // A new result starts dialog 2 scrolled to the top.
    void prepareTrackInfoDialog() {
        // Called for every new result, so a fresh info dialog is not opened at the last dialog's
        // scroll offset.
        trackInfoScrollY = 0;
    }

    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        // The view work is posted to mainHandler, so this can be called from a task callback as
        // well as from onPrepareDialog on the main thread.
        resetPendingTrackInfo();

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Info that is null, or is the very object returned by ShoutcastInfo.empty(),
                    // gets the plain item title and no server section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio X" and song title "Song" give "Radio X",
                            // a blank line, then "Song".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The server section has five lines: online or offline (online when
                        // streamStatus is non-zero), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(info.streamStatus != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString()
                                ;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty strings for every result, so those
                    // sections stay hidden. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;

                    // removeDialog(3) above closed the progress dialog first, so only the info
                    // dialog remains.
                    showDialog(2);
                }
            });
        }
    }

    private boolean isNewBadInfoUri(String uri) {
        // A null uri counts as not new, so a stream without a uri goes straight to empty info
        // instead of starting a fetch.
        return uri != null && !uri.equals(lastBadInfoUri);
    }

    //endregion

    //region UI

    private Runnable progressUpdater = new Runnable() {
        // Shows the service's position on the seek bar and time text. It re-posts itself one
        // second later only while the service is playing, so the ticking ends by itself after a
        // pause or stop. A position of -1 shows "0:00".
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the time view carries the delayed re-post.
                        timeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible, using blinkVisible to
            // know which comes next.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            // The running flag keeps a second call from posting a second tick, which would double
            // the blink rate.
            if (!timer.running) {
                timer.handler.postDelayed(timer.tickRunnable, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Removes any pending tick and forces the time text visible, so it is never left hidden.
        // Nothing changes while timeView is null.
        if (blinkTimer != null && timeView != null) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.tickRunnable);
            timer.running = false;
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached, so calls made before the layout has it simply
        // do nothing.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored first, so saved state and the stop logic see the text even when no title view
        // exists yet.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the local current index, then sends a play intent for that index, but only when the
     * adapter's playlist has an item there and the service is known. If the service is not bound
     * yet, the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter's playlist, which may be a different object
        // from this.playlist after the service's list was adopted.
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("wsmr.music.ghanagospel.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updateProgressUi set the title again, because
            // it only writes the title when that field is null.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. Otherwise the single reused toast gets the new text
        // and is shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the parts that are present, appends the uri
     * for remote items, and wraps the result in the listening_to text. Example: title "Song",
     * artist "Band", year "1999", no album gives "Song (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemTitle;

        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            itemTitle += artist;
                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                itemTitle += year;
                            }
                        }
                    }
                    itemTitle += ")";
                }

                // For remote items the uri follows after a space, so someone receiving the share
                // can open the stream.
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                // Without a title, the uri alone is used, or an empty string when there is no uri
                // either.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemTitle = item.uri;
                } else {
                    itemTitle = "";
                }
            }
        } else {
            itemTitle = "";
        }

        return getString(R.string.listening_to, itemTitle);
    }

    private boolean isPlayingThisPlaylist() {
        // "Playing" here means only that the service holds the same playlist; it may be paused or
        // stopped.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileOnDisk(String uri) {
        // Needs the cache service to map the uri to a local path. Null or empty uris count as not
        // on disk. CacheSyncTask calls this from its background thread.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private void updateProgressUi() {
        // Refreshes the controls only while the service holds this playlist. When another playlist
        // is playing, this screen's controls are left alone.
        boolean playingThisPlaylist = isPlayingThisPlaylist();

        if (audioService != null && playingThisPlaylist) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the cached view reference is null, which happens
                // after onStop or playTrack. Otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The seek bar's range is the service's duration, so the positions from
                    // POSITION_CHANGED and the ticker fall inside it.
                    seekBar.setMax(audioService.getDuration());
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Play and pause are shown according to the service's current playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another playlist never shows the pause button here. Exactly one of
        // play and pause is visible.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshItem() {
        // Expanding the refresh item's action view shows the spinner. Without the item, the
        // request waits in progressPending until the menu is built.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        // progressPending is cleared even when the item is missing, so an old request is not
        // replayed when the menu is built later.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It restores
     * the scroll position saved by saveListPosition, then honors a pending track start.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity, so the saved list position does not mix
            // with other screens.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingTrackStart) {
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The pending start plays track 0 only when the service is stopped, or paused
                    // on another playlist. It never interrupts music that is already playing.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    pendingTrackStart = false;
                }
            }
        }
    }

    //endregion

    //region Playlist file

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // The mode of the shown playlist, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        // The result never depends on the preferences written by setShuffleMode; only the live
        // playlist or the service is consulted.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1). It also saves
     * the playlist's playback state and current track, in one commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the radio controls into the stub, wires the buttons and list, restores the
        // dialog and menu state, then chooses the playlist source. The manager may already be
        // working, the list may be loaded from its file, or it may be built right here from
        // resources.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio87168_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is looked up unconditionally, and later code uses recyclerView without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes never resize the list itself, so it
        // skips a full relayout on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AppInfo.getColorIndex(this);
        }

        boolean requestPlaylistRefresh = false;
        // The keys must match onSaveInstanceState exactly, including "LastBad7Html" for
        // lastBadInfoUri and "GettingTrackInfo" for trackInfoItem.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadInfoUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // An info fetch that was in progress when the activity was destroyed forces the
                // playlist file to be reloaded with age 0.
                requestPlaylistRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingTrackStart = false;

        // While the manager is still loading or expanding, no new work starts. On a fresh start
        // the flags are derived from Playlist.isExpandable, and the spinner resumes if an
        // expansion is running.
        if (Radio87168_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            if (Radio87168_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;

                // The saved file may be a day old. A restored info dialog forces age 0 so the file
                // is always reloaded.
                long maxAge = showingTrackInfo || requestPlaylistRefresh
                        ? 0
                        : DateUtils.DAY_IN_MILLIS
                        ;
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // triggers an expansion from resources.
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built on the main thread from four parallel
                // resource arrays, without going through the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio87168/radio_playlist_443216_137436_87168";
                playlistExpander.state = Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING;

                // Expand synchronously.
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Radio87168_track_files);
                String[] titles = resources.getStringArray(R.array.Radio87168_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Radio87168_track_descriptions);
                String[] types = resources.getStringArray(R.array.Radio87168_track_types);
                playlistExpander.items = null;
                playlistExpander.state = Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING;
                // The labeled block lets the loop leave early. The timestamp and the DONE state
                // are then skipped only on that early exit.
                expand: {
                    // All four arrays must have the same length, or items stays null and the
                    // playlist is built with no tracks. Example: three files with two types gives
                    // an empty list.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        playlistExpander.items = new ArrayList<>(files.length);
                        for (int index = 0; index < files.length; index++) {
                            if (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.CANCELLED) {
                                break expand;
                            }
                            String file = files[index];
                            // Each entry of the types array must be the name of an AudioItem.Type
                            // constant, or valueOf throws.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.type = type;
                            playlistExpander.items.add(itemBuilder.build());
                        }
                    }
                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.state = Playlist.PlaylistExpander.PlaylistExpanderState.DONE;
                }

                playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.activityClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors are applied right away. A swatch arriving later through
        // onToolbarSwatchReady overrides them.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to get the screen layout, which holds the music_controls
        // stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists refresh on restart: EXPANDED re-expands, SAVED reloads the
        // file if it is less than a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.notifyRestart();
            PlaylistStatus status = Radio87168_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Start an expansion of the playlist.
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Start a loading of the playlist.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, not only when the activity
        // is finishing.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the info-dialog content, the in-progress item and the menu flags so onCreate can
        // rebuild the same screen.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadInfoUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers, each guarded so repeated starts
        // do not bind or register twice. It then refreshes the controls from any service already
        // known.
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // PLAYER_TYPE 3 is the same value this screen sets on the service each time it hands
            // over its playlist.
            Intent playIntent = new Intent("wsmr.music.ghanagospel.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("wsmr.music.ghanagospel.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The cache service is bound on every start where it is not yet bound. The cache file
            // choice and the sync happen in cacheConnection.
            Intent cacheIntent = new Intent("wsmr.music.ghanagospel.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("wsmr.music.ghanagospel.broadcast.STATE_CHANGED");
            filter.addAction("wsmr.music.ghanagospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("wsmr.music.ghanagospel.broadcast.POSITION_CHANGED");
            filter.addAction("wsmr.music.ghanagospel.broadcast.TRACK_CHANGED");
            filter.addAction("wsmr.music.ghanagospel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("wsmr.music.ghanagospel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("wsmr.music.ghanagospel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("wsmr.music.ghanagospel.Radio87168.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateProgressUi();
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, cancels the cache
        // sync, unbinds both services, unregisters the receivers, and drops cached views. The next
        // onStart then redoes everything.
        super.onStop();

        if (playlistExpandable && !Radio87168_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            // Cleared so the next onStart runs a fresh sync, because startCacheSync only starts
            // when cacheTask is null.
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            // Clearing the request flag as well is what lets the next onStart bind again.
            audioBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so it cannot report to a destroyed activity. The
        // service reference is dropped as well.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // 50 is the request code of the write-settings screen. The result code is ignored and the
        // permission checked again; if it is now granted, the parked request moves on to the
        // storage step.
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 are the sound types from requestStorageThenSet; pendingTrackIndex holds
        // the track index.
        switch (requestCode) {
            // The result of any request code clears the parked request afterwards, including codes
            // handled by the base class.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    //endregion

    //region Analytics

    private static String getAnalyticsEventName() {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title.
        return getString(R.string.Radio87168_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //endregion

    //region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins the share item with its icon when sharing is visible. The refresh item is kept only
        // when refreshNeeded is true, and the menu-independent pending spinner is replayed now
        // that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String shareMessage = "";

                // Sharing prefers the service's now-playing text unless it is the no_track text,
                // appending the uri for a remote current item. Without a current track in the
                // service, the local current item is used. The app name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean shareUri = false;
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            shareUri = true;
                        }
                    }

                    if (shareUri) {
                        if (shareMessage.length() > 0) {
                            // Example: now-playing "Song" and a remote uri give the listening_to
                            // text for "Song", then a space, then the uri.
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);

                consumed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }

            case R.id.refresh: {
                saveListPosition();
                // Refresh saves the list position first, because expanding rebuilds the adapter's
                // playlist and refreshPlaylistView restores that position afterwards.
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    // The repeat menu items are consumed only when a playlist exists; otherwise
                    // they fall through to the base class.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    //endregion

    private boolean isCellularPhone() {
        // A missing telephony service counts as a phone. Only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //region Set sound

    private void setAsSound(int which, int soundType) {
        // Requires mounted external storage, and refuses live streams and, on devices without a
        // phone, ringtones. Otherwise it passes the item, the playlist folder and the sound type
        // to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the folder as well as the item, because asset uris are
                        // relative to the playlist folder.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("wsmr.music.ghanagospel.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("wsmr.music.ghanagospel.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("wsmr.music.ghanagospel.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void requestStorageThenSet(int request, int which) {
        // The request is parked first because the permission dialog returns asynchronously through
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingRequest = request;
        pendingTrackIndex = which;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains why before
            // the system prompt. Otherwise the prompt appears directly, with the sound type as its
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int which) {
                                switch (which) {
                                    default:
                                        // Negative
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        break;
                                }
                                // pendingRequest is the request code, so the result arrives in
                                // onRequestPermissionsResult under the same sound type.
                                ActivityCompat.requestPermissions(
                                        Radio87168.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // With permission already granted, the sound is set right away and the parked request
            // is cleared.
            switch (request) {
                default:
                    break;
                case 1:
                    setAsSound(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(which, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant it
        // receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestWriteSettings(int request, int which) {
        // Parks the request, then asks the user to open the system write-settings screen for this
        // package. The screen's result comes back to onActivityResult with code 50.
        pendingRequest = request;
        pendingTrackIndex = which;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // Only the positive button opens the system screen; every other
                            // outcome drops the parked request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(
                                        Uri.parse(
                                                "package:wsmr.music.ghanagospel"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M, the manifest permission is enough. From M on, the user must grant it
        // on the system screen.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    //endregion

    //region Cache sync task

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute and read from the background thread, which reaches the activity's
         * playlist and both services through it.
         */
        Radio87168 activity;

        /**
         * Runs off the main thread. It returns Boolean.TRUE when any cache flag or status was
         * changed, so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts as available, because the check only needs to
                // read the files.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = ConnectivityUtil.isAvailable();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another playlist is playing, isCurrent has no effect, because both of
                    // its uses below also require playingThisPlaylist.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // Uris are compared after normalizing and ignoring case, so the
                                // same track under a different spelling still counts as current.
                                isCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is not available or
                                // the cached file is gone. Example: a file deleted outside the app
                                // is marked not downloaded.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileOnDisk(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.state;
                                // Queued downloads are restarted, without autoplay, only when a
                                // connection is available and the item is downloadable and not a
                                // live stream.
                                if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused. A stopped service leaves the row's
                            // status unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked against the
                    // disk.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileOnDisk(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled,
            // which happens after onStop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

}
