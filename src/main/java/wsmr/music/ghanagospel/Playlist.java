/*
 * Holds a list of audio items with a current index, a shuffle history and shuffle and repeat
 * modes, and works out which index previous and next move to. PlaylistExpander builds a playlist
 * from parallel resource arrays, and its volatile state lets cancel() from another thread stop it
 * midway. PlaylistStore saves a playlist as JSON with a savedAt time and reads it back through
 * fromJson. previous, next and fromJson set the index through setCurrentIndex, which keeps it in
 * range or -1 and records it in the shuffle history. Neither the history nor the playback state is
 * saved, so a loaded playlist starts a fresh shuffle round.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current position and its shuffle and repeat modes. The screen and the
 * audio service may hold the same playlist, so it is only touched on the main thread.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * MANUAL is a skip asked for by the user; AUTOMATIC follows the end of a track.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public String playlistId;
    public String title;
    public String baseUrl;
    public String ownerId;
    public String extraData;
    public String options;
    public String path;
    public String folder;
    public String activityClassName;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The expander state the playlist was built with: DONE when every track was added, CANCELLED
     * when the list may be partial.
     */
    public PlaylistExpander.PlaylistExpanderState loadState;
    /**
     * Milliseconds since the epoch, as set by PlaylistExpander.addTracks.
     */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track; setCurrentIndex keeps any other value within 0..size()-1 at the
     * moment it is set.
     */
    private int currentIndex = -1;
    /** Tracks played in this shuffle round, latest last; previous() walks back through them. */
    private final List<Integer> played = new ArrayList<>();
    private final Random random = new Random();

    Playlist() {
    }

    /**
     * The store must hold a playlist, as it does after a load that ends DONE or after
     * PlaylistStore(Playlist).
     */
    Playlist(PlaylistStore store, Context context) {
        copyFrom(store.playlist);
    }

    /**
     * Playlists are shared between the screen and the audio service on the main thread only.
     */
    public static void checkState() {
        // Looper.myLooper() is null on a thread without a looper, so such a thread fails this
        // check too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is shared on the main thread only");
        }
    }

    /**
     * A playlist is expanded, and kept, by the app's playlist manager service when the app has
     * one; otherwise it is expanded on the spot each time.
     */
    public static boolean isExpandable(Context context) {
        // The intent names a class of this app, so resolveService finds it only when the manifest
        // declares that service.
        return context.getPackageManager().resolveService(new Intent(context, Radio87168_PlaylistManager.class), 0) != null;
    }

    /**
     * The items go into a new ArrayList, so adding or removing items here leaves the source's list
     * alone. The index is copied directly, so the shuffle history starts empty, and playbackState
     * keeps its Stopped default.
     */
    private void copyFrom(Playlist other) {
        playlistId = other.playlistId;
        title = other.title;
        baseUrl = other.baseUrl;
        ownerId = other.ownerId;
        extraData = other.extraData;
        options = other.options;
        path = other.path;
        folder = other.folder;
        activityClassName = other.activityClassName;
        updateMode = other.updateMode;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        loadState = other.loadState;
        timestamp = other.timestamp;
        items = new ArrayList<>(other.items);
        currentIndex = other.currentIndex;
    }

    public int size() {
        // items is public and may be set to null, which reads as an empty playlist.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: with 5 items, 7 or -3 gives -1 and leaves the shuffle history untouched.
        currentIndex = isValidIndex(index) ? index : -1;
        if (currentIndex != -1) {
            // Outside shuffle the round is just the current track, so turning shuffle on starts
            // a new round.
            if (shuffleMode != ShuffleMode.SHUFFLE) {
                played.clear();
            }
            // Integer.valueOf selects remove(Object); a bare int would remove by position.
            // Removing before adding keeps each index in the history once, at the end: history [2,
            // 5] with 2 chosen becomes [5, 2].
            played.remove(Integer.valueOf(currentIndex));
            played.add(currentIndex);
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * The cache keeps a track's file under its uri.
     */
    public String getFilename(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Two playlists are the same when they are one object or carry the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct playlists that both lack an id are not the same.
        return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
    }

    /**
     * Moves to the track before the current one and returns its index: the previously played
     * track when shuffling, else the one above, wrapping to the last only when repeating all.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        int index;
        // After setCurrentIndex the history's last entry is the current track, so it is dropped
        // and the one before it becomes current. Example: [3, 7, 1] becomes [3, 7] and 7 is
        // returned. With one entry or fewer this falls through to the sequential rules.
        if (shuffleMode == ShuffleMode.SHUFFLE && played.size() > 1) {
            played.remove(played.size() - 1);
            index = played.get(played.size() - 1);
        } else if (currentIndex > 0) {
            index = currentIndex - 1;
        } else {
            // Reached at index 0 or with no current track: ALL_TRACKS wraps to the last item, and
            // every other mode, null included, goes to 0.
            index = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        setCurrentIndex(index);
        return index;
    }

    /**
     * Moves to the next track and returns its index, or returns -1 and stays when the playlist
     * has ended. A finished track repeats under ONE_TRACK; the end wraps round under ALL_TRACKS.
     * Shuffling plays every track once a round, in random order.
     */
    public int next(AdvanceType advanceType) {
        if (size() == 0) {
            return -1;
        }
        // Only the end of a track repeats it; a MANUAL skip under ONE_TRACK advances as under OFF,
        // without wrapping at the end.
        if (repeatMode == RepeatMode.ONE_TRACK && advanceType == AdvanceType.AUTOMATIC && currentIndex != -1) {
            return currentIndex;
        }
        int index;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The history holds this round's tracks, the current one included, so left is what the
            // round has not played yet.
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < size(); i++) {
                if (!played.contains(i)) {
                    left.add(i);
                }
            }
            // Round finished: without ALL_TRACKS the playlist ends and the index stays. Otherwise
            // a new round leaves out the track just played, so it is not heard twice in a row,
            // unless it is the only track. Example: 3 items, current 1, all played gives
            // candidates [0, 2].
            if (left.isEmpty()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                played.clear();
                for (int i = 0; i < size(); i++) {
                    if (i != currentIndex || size() == 1) {
                        left.add(i);
                    }
                }
            }
            // A uniform pick among the candidates; setCurrentIndex below adds it to the history.
            index = left.get(random.nextInt(left.size()));
        } else if (currentIndex + 1 < size()) {
            // With no current track this gives 0.
            index = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else {
            // Example: with 4 items and current 3, ALL_TRACKS wraps to 0 and every other mode ends
            // here.
            return -1;
        }
        setCurrentIndex(index);
        return index;
    }

    /**
     * Enums are stored by name. JSONObject.put drops a key whose value is null, so null fields are
     * absent from the output, and fromJson's optString defaults and has() checks read them back as
     * null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId);
        json.put("title", title);
        json.put("baseUrl", baseUrl);
        json.put("ownerId", ownerId);
        json.put("extraData", extraData);
        json.put("options", options);
        json.put("path", path);
        json.put("folder", folder);
        json.put("activityClassName", activityClassName);
        json.put("updateMode", updateMode != null ? updateMode.name() : null);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("loadState", loadState != null ? loadState.name() : null);
        json.put("timestamp", timestamp);
        // Written as is; fromJson checks it against the loaded items.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("type", item.type != null ? item.type.name() : null);
            itemJson.put("album", item.album);
            itemJson.put("artist", item.artist);
            itemJson.put("year", item.year);
            array.put(itemJson);
        }
        json.put("items", array);
        return json;
    }

    /**
     * Missing timestamp or items throws JSONException, and an unknown enum name throws
     * IllegalArgumentException from valueOf. A missing mode becomes null rather than the field's
     * default, and next and previous treat a null shuffle mode as sequential and a null repeat
     * mode as OFF.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.playlistId = json.optString("playlistId", null);
        playlist.title = json.optString("title", null);
        playlist.baseUrl = json.optString("baseUrl", null);
        playlist.ownerId = json.optString("ownerId", null);
        playlist.extraData = json.optString("extraData", null);
        playlist.options = json.optString("options", null);
        playlist.path = json.optString("path", null);
        playlist.folder = json.optString("folder", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.updateMode = json.has("updateMode") ? UpdateMode.valueOf(json.getString("updateMode")) : null;
        playlist.shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
        playlist.repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
        playlist.loadState = json.has("loadState") ? PlaylistExpander.PlaylistExpanderState.valueOf(json.getString("loadState")) : null;
        playlist.timestamp = json.getLong("timestamp");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemJson = array.getJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = itemJson.optString("uri", null);
            builder.title = itemJson.optString("title", null);
            builder.description = itemJson.optString("description", null);
            builder.type = itemJson.has("type") ? AudioItem.Type.valueOf(itemJson.getString("type")) : null;
            AudioItem item = builder.build();
            item.album = itemJson.optString("album", null);
            item.artist = itemJson.optString("artist", null);
            item.year = itemJson.optString("year", null);
            playlist.items.add(item);
        }
        // Set last, after the items, so the saved index is checked against them: an index past the
        // loaded items becomes -1. It also seeds the shuffle history with that track.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist, adding the tracks named by the track resource arrays.
     */
    public static class PlaylistExpander {

        public enum PlaylistExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile, so a cancel() made on another thread is seen by the check addTracks makes
         * before each item.
         */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        public String playlistId;
        public String title;
        public String baseUrl;
        public String ownerId;
        public String extraData;
        public String options;
        public String path;
        public String folder;
        public String activityClassName;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public long timestamp;
        public List<AudioItem> items;

        /**
         * The playlist of a screen takes the screen's class name as its id.
         */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * The four arrays must have equal length; otherwise the playlist gets no items. Each type
         * must be an AudioItem.Type name.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that came before the start stands.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistExpanderState.RUNNING;
            // Cleared first, so a second call replaces the earlier tracks rather than adding to
            // them.
            items = null;
            // Null or mismatched arrays skip the loop, so the expansion still ends DONE with items
            // null and build() adds nothing. Example: 3 files with 2 titles gives an empty
            // playlist.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int index = 0; index < files.length; index++) {
                    // A cancel midway returns with the items added so far, state CANCELLED and the
                    // old timestamp; build() still copies those items.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[index];
                    itemBuilder.title = titles[index];
                    itemBuilder.description = descriptions[index];
                    // valueOf throws IllegalArgumentException for a name that is not a type, which
                    // leaves the state RUNNING.
                    itemBuilder.type = AudioItem.Type.valueOf(types[index]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = PlaylistExpanderState.DONE;
            return this;
        }

        /**
         * Null shuffle and repeat modes fall back to SEQUENTIAL and OFF, while updateMode passes
         * on as it is, null included. The items are copied into the playlist's own list.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.baseUrl = baseUrl;
            playlist.ownerId = ownerId;
            playlist.extraData = extraData;
            playlist.options = options;
            playlist.path = path;
            playlist.folder = folder;
            playlist.activityClassName = activityClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.loadState = state;
            playlist.timestamp = timestamp;
            if (items != null) {
                playlist.items.addAll(items);
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON with the time it was saved.
     */
    public static class PlaylistStore {

        public enum PlaylistStoreState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * volatile, so a CANCELLED set from another thread stops the read loop in load.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        public long savedAt;
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app-private file; FileNotFoundException when there is none. A file that is not
         * a saved playlist leaves the state ERROR.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistStoreState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check runs between reads, so a cancel takes effect after at most one
                // more 8192-byte block.
                for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load returns without touching savedAt or playlist and keeps the
            // CANCELLED state.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoding once, after all bytes are in, keeps whole any multi-byte UTF-8
                // character that spans two blocks.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                savedAt = json.getLong("savedAt");
                // playlist is assigned only when parsing succeeds, so an ERROR keeps the previous
                // one.
                playlist = Playlist.fromJson(json.getJSONObject("playlist"));
                state = PlaylistStoreState.DONE;
            } catch (JSONException | IllegalArgumentException ex) {
                state = PlaylistStoreState.ERROR;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Requires a playlist; savedAt takes the current time before writing, so it
                // matches what the output holds.
                savedAt = System.currentTimeMillis();
                json.put("savedAt", savedAt);
                json.put("playlist", playlist.toJson());
                // The raw bytes are written, not writeUTF's length-prefixed form, so the stream
                // holds only the JSON text that load parses as a whole.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                // Wrapping lets callers handle I/O and encoding failures as the one IOException
                // type.
                throw new IOException(ex);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }
    }
}
