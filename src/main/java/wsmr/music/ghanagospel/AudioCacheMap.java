/*
 * Tracks, for each source uri, where a downloaded audio file lives, its status, whether it
 * finished and how many bytes have arrived, keeping the uris in insertion order. Setters create an
 * entry on first use, while getters answer for absent uris with CacheItem.empty() and add nothing.
 * write and read share one binary layout, which is used both for the private file and, as a byte
 * array, for parcels. The listener is neither written nor parcelled.
 */
package wsmr.music.ghanagospel;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CacheStore held in memory, keyed by uri; it travels in intents and is kept in a file by
 * AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * This default on external storage is replaced by the stored directory when a map is read.
     */
    private String cacheDirectory = new File(Environment.getExternalStorageDirectory(), "wsmr.music.ghanagospel/audio").getAbsolutePath();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Entries are created only on writes, so hasItem turns true only after some setter has run for
     * that uri.
     */
    private CacheItem getOrCreateItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromURI) {
        return items.containsKey(fromURI);
    }

    @Override
    public boolean isCached(String fromURI) {
        // Cached means a non-empty path was recorded; setPath stores a null path as empty, so
        // clearing the path makes this false.
        return getFilePath(fromURI).length() > 0;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromURI) {
        return getItem(fromURI).state;
    }

    @Override
    public String getFilePath(String fromURI) {
        return getItem(fromURI).path;
    }

    @Override
    public String getFileName(String fromURI) {
        return new File(getFilePath(fromURI)).getName();
    }

    /**
     * The uri's file name under the cache directory, prefixed with the uri's hash so that files of
     * the same name from different places do not clash.
     */
    @Override
    public String generateFileName(String fromURI) {
        // Integer.toHexString gives the two's-complement form of the hash, so a negative hash such
        // as -1 becomes ffffffff, and a uri with that hash ending in song.mp3 is stored as
        // ffffffff_song.mp3.
        String name = Integer.toHexString(fromURI.hashCode()) + "_" + URLUtil.guessFileName(fromURI, null, null);
        return new File(cacheDirectory, name).getAbsolutePath();
    }

    @Override
    public void setProgress(String fromURI, int bytes) {
        getOrCreateItem(fromURI).progress = bytes;
    }

    @Override
    public void setProgressStatus(String fromURI, int bytes, CacheItem.CacheStatus status) {
        setProgress(fromURI, bytes);
        setStatus(fromURI, status);
    }

    @Override
    public void setPath(String fromURI, String toPath) {
        getOrCreateItem(fromURI).path = toPath != null ? toPath : "";
    }

    @Override
    public void setStatus(String fromURI, CacheItem.CacheStatus newStatus) {
        CacheItem item = getOrCreateItem(fromURI);
        // The listener hears only real changes; setting the same status again is silent.
        if (item.state != newStatus) {
            item.state = newStatus;
            if (listener != null) {
                listener.onStatusChanged(fromURI, newStatus);
            }
        }
    }

    @Override
    public void setDownloaded(String fromURI, boolean downloaded) {
        getOrCreateItem(fromURI).downloaded = downloaded;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The layout is the directory, the entry count, then for each entry its uri, path, status
     * name, downloaded flag and progress. read must take the fields in exactly this order, and the
     * LinkedHashMap writes the entries in insertion order.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeUTF(entry.getValue().state.name());
            out.writeBoolean(entry.getValue().downloaded);
            out.writeInt(entry.getValue().progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.cacheDirectory = in.readUTF();
        // A count of zero or below gives a map with no entries.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.getOrCreateItem(in.readUTF());
            item.path = in.readUTF();
            // valueOf throws IllegalArgumentException for an unknown status name, which
            // AudioCacheLoader treats as an unreadable file.
            item.state = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // An IOException, such as the one writeUTF throws for a string over 65535 encoded
            // bytes, cannot pass through writeToParcel, so it is wrapped as an unchecked
            // exception.
            write(new DataOutputStream(bytes));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The parcel holds a single byte array in the file layout, so the map is rebuilt
                // by the same read used for files.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
