/*
 * Keeps a map from remote audio URIs to local cached files and runs the work around it as an
 * Android service: downloads, deletions, and saving or loading the whole map to a file. The
 * CacheStore methods hand off to the cache field, and they return "", false, NONE or
 * CacheItem.empty() once onDestroy has set it to null. The work itself is started in other
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader) through startService. Their result
 * broadcasts come back to three inner receivers registered in onCreate, which update item status
 * and send this service's own AudioCache broadcasts. saveCache, loadCache and the saver and loader
 * receivers share the saving and loading flags and file names, so a load of the file being saved
 * waits until that save ends.
 */
package wsmr.music.ghanagospel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Status changes reach the app in two ways: a STATUS_CHANGE broadcast, and the listener set
 * through setListener. Both go through the listener attached to the current map.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Name of the last cache file whose LOADED broadcast was accepted. onDestroy saves the map
     * back to it, and while it is empty that final save is skipped.
     */
    String loadedFileName = "";
    /**
     * A load that asked for the file currently being saved. The saver receiver starts it once that
     * save is saved, cancelled or failed, and then empties it.
     */
    String pendingLoadFileName = "";
    /**
     * saving and savingFileName are set by saveCache and reset by the saver receiver. A second
     * save of the same name is ignored until the first one ends.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Until onCreate sets them to "", savingFileName and loadingFileName are null.
     * String.equals(null) returns false, so the first save or load is not blocked.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Starts as a fresh map. A LOADED broadcast replaces it with the map from the parcel, and
     * onDestroy sets it to null. saveCache casts it to AudioCacheMap, so it must stay that type.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * The outside listener, called after every STATUS_CHANGE broadcast.
     */
    private CacheListener listener;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();

    @Override
    public final String getCacheDirectory() {
        return (cache != null ? cache.getCacheDirectory() : "");
    }

    @Override
    public final CacheItem getItem(String fromURI) {
        return (cache != null ? cache.getItem(fromURI) : CacheItem.empty());
    }

    @Override
    public final void setProgress(String fromURI, int bytes) {
        if(cache != null) cache.setProgress(fromURI, bytes);
    }

    @Override
    public final void setProgressStatus(String fromURI, int bytes, CacheItem.CacheStatus status) {
        if(cache != null) cache.setProgressStatus(fromURI, bytes, status);
    }

    @Override
    public final void setPath(String fromURI, String toPath) {
        if(cache != null) cache.setPath(fromURI, toPath);
    }

    @Override
    public final void setStatus(String fromURI, CacheItem.CacheStatus newStatus) {
        if(cache != null) cache.setStatus(fromURI, newStatus);
    }

    @Override
    public final void setDownloaded(String fromURI, boolean downloaded) {
        if(cache != null) cache.setDownloaded(fromURI, downloaded);
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the file is already on disk and overwrite is false, or when a download has
     * been handed to FileDownloader. Returns false for a null or empty URI, after onDestroy, or
     * when ConnectivityUtil reports no network.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoPlay) {
        boolean started = false;

        if(cache != null && fromURI != null && fromURI.length() > 0) {
            if(!overwrite && cache.isCached(fromURI)) {
                String toPath = cache.getFilePath(fromURI);
                // A map entry can outlive its file. When the file is gone, the code falls through
                // and downloads it again instead of reporting it as cached.
                if((new File(toPath)).exists()) {
                    started = true;
                    cache.setStatus(fromURI, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction(
                            "wsmr.music.ghanagospel.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "wsmr.music.ghanagospel.extra.FROM_URI", fromURI);
                    intent.putExtra(
                            "wsmr.music.ghanagospel.extra.TO_PATH", toPath);
                    intent.putExtra(
                            "wsmr.music.ghanagospel.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return started;
                }
            }
            // With no network nothing is queued, the status stays as it was, and the method
            // returns false.
            if(ConnectivityUtil.isAvailable()){
                started = true;
                // QUEUED is set before the downloader starts. The downloader receiver moves the
                // item to DOWNLOADING when FileDownloader broadcasts DOWNLOADING.
                cache.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);

                // Create the save directory
                File dir = new File(cache.getCacheDirectory());
                // The result of mkdirs is not checked; it also returns false when the directory
                // already exists.
                dir.mkdirs();

                // Initialize the local file name
                String toPath = cache.generateFileName(fromURI);
                // The new name is stored first, and TO_PATH below is read back from the map. The
                // downloader therefore gets the path that the map reports for this URI.
                cache.setPath(fromURI, toPath);

                // Download the file in the background
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", fromURI);
                intent.putExtra("wsmr.music.ghanagospel.extra.TO_PATH",
                        cache.getFilePath(fromURI));
                intent.putExtra("wsmr.music.ghanagospel.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("wsmr.music.ghanagospel.extra.AUTOPLAY", autoPlay);
                // With overwrite true the downloader replaces an existing file.
                intent.putExtra("wsmr.music.ghanagospel.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                unacceptableMIMETypes.add("text/html");
                intent.putStringArrayListExtra(
                        "wsmr.music.ghanagospel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
                startService(intent);
            }
        }
        return started;
    }

    /**
     * ERROR broadcast with an empty FILE and no message. The saver and loader receivers use it,
     * and so do downloader errors that carry no message text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name string, so a receiver can turn it back with
     * CacheItem.CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String fromURI, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(
                "wsmr.music.ghanagospel.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "wsmr.music.ghanagospel.extra.STATUS", status.name());
        intent.putExtra("wsmr.music.ghanagospel.extra.FILE", fromURI);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromURI) {
        return (cache != null ? cache.hasItem(fromURI) : false);
    }

    @Override
    public final boolean isCached(String fromURI) {
        return (cache != null ? cache.isCached(fromURI) : false);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromURI) {
        return (cache != null ? cache.getStatus(fromURI) : CacheItem.CacheStatus.NONE);
    }

    @Override
    public final String getFilePath(String fromURI) {
        return (cache != null ? cache.getFilePath(fromURI) : "");
    }

    @Override
    public final String getFileName(String fromURI) {
        return (cache != null ? cache.getFileName(fromURI) : "");
    }

    @Override
    public final String generateFileName(String fromURI) {
        return (cache != null ? cache.generateFileName(fromURI) : "");
    }

    /**
     * Does nothing for a null or empty name, after onDestroy, or when that name is already being
     * saved. The map travels to AudioCacheSaver as a Parcelable extra under AUDIO_CACHE.
     */
    final void saveCache(String fileName) {
        if(fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(
                    "wsmr.music.ghanagospel.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("wsmr.music.ghanagospel.extra.FILENAME", fileName);
            // The flags are set before startService, so a loadCache of the same name made straight
            // after is deferred instead of started.
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * A name already loading is ignored. For example, saveCache("a.dat") followed by
     * loadCache("a.dat") only stores "a.dat" as pending. When SAVED arrives for a.dat, saving is
     * false, so the saver receiver's loadCache("a.dat") starts the loader.
     */
    final void loadCache(String fileName) {
        if(fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(loadingFileName)) {
            // A load of the file being saved waits; the saver receiver starts it afterwards.
            if(saving && fileName.equals(savingFileName)) {
                pendingLoadFileName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("wsmr.music.ghanagospel.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Once its load has started, the pending name is cleared so the saver receiver does
            // not start it a second time.
            if(fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * Returns true once deletion has begun or the entry was reset. It returns false when the URI
     * is not cached.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        final String toPath;
        boolean started = false;

        // A URI with an entry but an empty path still returns true, yet nothing is changed or
        // broadcast.
        if(cache != null && fromURI != null && fromURI.length() > 0 &&
                cache.isCached(fromURI)) {
            started = true;
            toPath = cache.getFilePath(fromURI);
            if(toPath != null && toPath.length() > 0) {
                // The file is deleted in a DeleteFileTask. The entry is updated and DELETED is
                // broadcast only when the task reports success in the callback, which happens
                // after this method has returned true.
                if((new File(toPath)).exists()) {
                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if(success) {
                                // Through the delegates, which do nothing once onDestroy has cleared cache.
                                setDownloaded(fromURI, false);
                                setStatus(fromURI, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromURI, toPath);
                            }
                            else {
                                // On failure the entry keeps its downloaded flag and status. The
                                // error text comes from the unable_to_delete_file resource with
                                // the path filled in.
                                String errorMessage = getString(
                                        R.string.unable_to_delete_file, toPath);
                                broadcastError(fromURI, errorMessage);
                            }
                        }
                    });
                    deleteFileTask.execute(toPath);
                }
                else {
                    // The file is already gone, so the entry is reset straight away. No DELETED
                    // broadcast is sent, only the status change from the map's listener.
                    cache.setDownloaded(fromURI, false);
                    cache.setStatus(fromURI, CacheItem.CacheStatus.READY);
                }
            }
        }

        return started;
    }

    /**
     * Used for cancelled saves and cancelled loads alike, so receivers tell them apart only by
     * FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", fromURI);
        intent.putExtra("wsmr.music.ghanagospel.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * ERROR broadcast for a failed delete; FILE holds the URI and ERROR_MESSAGE the text.
     */
    private void broadcastError(String fromURI, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("wsmr.music.ghanagospel.extra.FILE", fromURI);
        sendBroadcast(intent);
    }

    /**
     * Error broadcast with the message and no FILE extra.
     */
    private void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Sent only when the saver reports SAVED for the name in savingFileName.
     */
    private void broadcastCacheSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Sent after the loaded map has replaced cache and has its listener, so receivers that query
     * the service see the new entries.
     */
    private void broadcastCacheLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Relays the downloader's DOWNLOADING broadcast with the same URI and path.
     */
    private void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", fromURI);
        intent.putExtra("wsmr.music.ghanagospel.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * AUTOPLAY is passed through from the download request, so the receiver can decide whether to
     * start playback.
     */
    private void broadcastDownloaded(String fromURI, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", fromURI);
        intent.putExtra("wsmr.music.ghanagospel.extra.TO_PATH", toPath);
        intent.putExtra("wsmr.music.ghanagospel.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        IntentFilter filter;

        // A null map or the shared EMPTY map is replaced with a fresh one before the listener is
        // attached.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Every status change is broadcast first and then passed to the outside listener. The
        // loader receiver attaches the same listener to a loaded map.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromURI, CacheItem.CacheStatus newStatus) {
                broadcastStatusChange(fromURI, newStatus);
                if(listener != null) listener.onStatusChanged(fromURI, newStatus);
            }
        });

        // Each receiver is created and registered only when its field is null, so a repeat
        // onCreate does not register it twice.
        if(downloaderReceiver == null) {
            // Monitor downloading
            filter = new IntentFilter(
                    "wsmr.music.ghanagospel.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("wsmr.music.ghanagospel.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("wsmr.music.ghanagospel.FileDownloader.broadcast.CANCELLED");
            filter.addAction("wsmr.music.ghanagospel.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            // Monitor cache saving
            filter = new IntentFilter(
                    "wsmr.music.ghanagospel.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("wsmr.music.ghanagospel.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("wsmr.music.ghanagospel.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The save state is reset only together with registering a new saver receiver.
                saving = false;
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            // Monitor cache loading
            filter = new IntentFilter(
                    "wsmr.music.ghanagospel.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("wsmr.music.ghanagospel.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("wsmr.music.ghanagospel.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) an export flag can be given. RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps away from these receivers. Older versions take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM only start the service or keep it running. Actions not listed here
        // are ignored.
        if(action.equals("wsmr.music.ghanagospel.AudioCache.action.START")) {
            // No action needed
        }
        else if(action.equals("wsmr.music.ghanagospel.AudioCache.action.SAVE_CACHE")) {
            // Save the cache object
            String fileName = intent.getStringExtra("wsmr.music.ghanagospel.extra.FILENAME");
            // Save and load fall back to the same default file name, so a save without a name and
            // a load without a name use one file.
            if(fileName == null || fileName.length() == 0)
                fileName = "wsmr.music.ghanagospel_cache.dat";

            saveCache(fileName);
        }
        else if(action.equals("wsmr.music.ghanagospel.AudioCache.action.LOAD_CACHE")) {
            // Load a cache object from file
            String fileName = intent.getStringExtra("wsmr.music.ghanagospel.extra.FILENAME");
            if(fileName == null || fileName.length() == 0)
                fileName = "wsmr.music.ghanagospel_cache.dat";

            loadCache(fileName);
        }
        else if(action.equals("wsmr.music.ghanagospel.AudioCache.action.SET_ITEM")) {
            // No action needed
        }
        else if(action.equals("wsmr.music.ghanagospel.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("wsmr.music.ghanagospel.extra.FROM_URI");
            // Missing OVERWRITE and AUTOPLAY extras count as false, so by default an existing file
            // is reused and nothing plays.
            boolean overwrite = intent.getBooleanExtra(
                    "wsmr.music.ghanagospel.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "wsmr.music.ghanagospel.extra.AUTOPLAY", false);
            download(fromURI, overwrite, autoplay);
        }
        else if(action.equals("wsmr.music.ghanagospel.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("wsmr.music.ghanagospel.extra.FROM_URI");
            deleteCachedFile(fromURI);
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted unless a new
        // start intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so the result broadcast of the final save below is
        // not handled here.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The save state is cleared before the final save, so an unfinished save of
            // loadedFileName does not make saveCache skip it.
            saving = false;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Writes the map back to the file it was loaded from. If nothing was loaded, the name is
        // empty and no save happens.
        saveCache(loadedFileName);
        if(cache != null) cache.setListener(null);
        // From here on, the CacheStore methods return their empty defaults.
        cache = null;
    }

    /**
     * Reacts only to a broadcast whose FILENAME matches savingFileName; all others are ignored.
     * Each of the three outcomes clears the save state and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("wsmr.music.ghanagospel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCacheSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    // The load is started after saving is cleared. Otherwise loadCache would see
                    // the same name still being saved and defer it again.
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("wsmr.music.ghanagospel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("wsmr.music.ghanagospel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Like the saver receiver, it accepts only broadcasts for the name in loadingFileName. Only
     * LOADED changes the map; a cancelled or failed load leaves the current map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("wsmr.music.ghanagospel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    // Recording the name means onDestroy writes the map back to this same file.
                    loadedFileName = fileName;
                    // The whole map is replaced by the one carried in the broadcast; entries are
                    // not merged with the previous map.
                    cache = (AudioCacheMap)intent.getParcelableExtra(
                            "wsmr.music.ghanagospel.extra.AUDIO_CACHE");
                    if(fileName.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                    // The new map needs the same listener as onCreate's, or its status changes
                    // would not be broadcast or passed on.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fromURI, CacheItem.CacheStatus newStatus) {
                            broadcastStatusChange(fromURI, newStatus);
                            if(listener != null) listener.onStatusChanged(fromURI, newStatus);
                        }
                    });
                    broadcastCacheLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("wsmr.music.ghanagospel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("wsmr.music.ghanagospel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Acts only on URIs that already have an entry in the map. Broadcasts for unknown or empty
     * URIs are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("wsmr.music.ghanagospel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    String toPath = intent.getStringExtra(
                            "wsmr.music.ghanagospel.extra.TO_PATH");
                    // Update the status
                    cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
                    // Broadcast the update...
                    broadcastDownloading(fromURI, toPath);
                }
            }

            if("wsmr.music.ghanagospel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    String toPath = intent.getStringExtra(
                            "wsmr.music.ghanagospel.extra.TO_PATH");
                    // The item is marked downloaded before the status change, so the STATUS_CHANGE
                    // sent through the map's listener finds it marked.
                    cache.setDownloaded(fromURI, true);
                    cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(
                            "wsmr.music.ghanagospel.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromURI, toPath, autoPlay);
                }
            }
            else if("wsmr.music.ghanagospel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    // A cancelled download only changes the status. The app hears of it through
                    // the STATUS_CHANGE broadcast, and no CANCELLED broadcast is sent for it.
                    cache.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
                }
            }
            else if("wsmr.music.ghanagospel.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(
                        "wsmr.music.ghanagospel.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    // The ERROR status is set first, and then one error broadcast follows: with
                    // the downloader's message if there is one, and the generic one otherwise.
                    cache.setStatus(fromURI, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(
                            "wsmr.music.ghanagospel.extra.ERROR_MESSAGE");
                    // A download error goes out with its message, if it has one.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // Send the error broadcast
                        broadcastError(errorMessage);
                    }
                    else broadcastError();
                }
            }
        }
    }
}
