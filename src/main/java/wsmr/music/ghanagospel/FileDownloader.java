/*
 * Runs download requests one at a time as an IntentService. onHandleIntent reads the source URI,
 * target path and options from the intent extras, and downloadFile writes the response body to
 * disk while holding a Wi-Fi lock. Each outcome goes out as a DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED broadcast keyed by the source URI. A CANCEL action is handled in
 * onStartCommand on the main thread instead of being queued, and it sets the volatile cancel flags
 * that the worker thread and the per-download progress listener read.
 */
package wsmr.music.ghanagospel;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * to match a cancel request, hence volatile.
     */
    volatile private String downloadUri;
    /**
     * Set by a matching cancel request or by onDestroy; onHandleIntent reads it after downloadFile
     * returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Replaced at the start of each download, so a cancel flags only the listener of the transfer
     * in progress.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file over HTTP(s) from the given <code>uri</code> to the given
     * <code>toDir</code>.  If <code>toDir</code> points to a local directory,
     * a file name is guessed and the file is saved there.
     *
     * @return the target file, or null if the download failed
     */
    private File downloadFile(String uri, String toDir, String headerAccept,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite) {
        // Returns null with no broadcast here; onHandleIntent already rejects missing extras and
        // broadcasts that error itself.
        if (uri == null || toDir == null)
            return null;

        File toFile = new File(toDir);
        // For a directory target the name comes from the URI, e.g. a URI ending in /song.mp3 saved
        // into /music becomes /music/song.mp3; this throws before the Wi-Fi lock is taken, so
        // nothing needs releasing.
        if (toFile.isDirectory()) {
            // The name is guessed from the download uri.
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // With overwrite false an existing file is returned without any network request, and the
        // caller still announces it as DOWNLOADED.
        if (! overwrite && toFile.exists())
            return toFile;

        File downloadedFile = null;
        String errorMessage = null;

        WifiManager.WifiLock wifiLock = null;
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    ex.printStackTrace();
                }
            }

            String safePath = toFile.getAbsolutePath();

            // announce the start of the download
            Intent started = new Intent();
            started.setAction("wsmr.music.ghanagospel.FileDownloader.broadcast.DOWNLOADING");
            started.addCategory(Intent.CATEGORY_DEFAULT);
            started.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", uri);
            started.putExtra("wsmr.music.ghanagospel.extra.TO_PATH", safePath);
            // Sent before connecting, so receivers learn the resolved target path even when the
            // connection then fails and an ERROR follows.
            sendBroadcast(started);

            HttpURLConnection conn;
            // Created before connecting, so a cancel that arrives during the transfer reaches this
            // listener.
            progressListener = new DownloadProgressListener(uri);
            if (uri == null)
                throw new IllegalArgumentException("spec cannot be null");

            // attempt to download the file
            conn = HttpDownloader.openConnection(uri, headerAccept, null, 30000, 60000);
            if (conn != null) {
                // The content type is checked on the open connection before any body is written;
                // the rejection is raised as FileNotFoundException so it follows the same error
                // path, carrying its message.
                if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptableContentType(conn, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                HttpDownloader.download(conn, toFile, progressListener);
            }
            // Reached only when no exception was thrown above.
            downloadedFile = toFile;
        } catch (FileNotFoundException ex) {
            // Each catch keeps the exception message for the ERROR broadcast; it is null if the
            // exception carried none.
            ex.printStackTrace();
            errorMessage = ex.getMessage();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            errorMessage = ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            errorMessage = ex.getMessage();
        } finally {
            // Released in finally on success and failure alike; the isHeld check covers an acquire
            // that failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        if (downloadedFile == null)
            broadcastError(uri, errorMessage);

        return downloadedFile;
    }

    private void broadcastCancelled(String uri) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("wsmr.music.ghanagospel.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", uri);
        intent.putExtra("wsmr.music.ghanagospel.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stopping the service, including through stopSelf after a cancel, flags the service and
        // the active listener, so progress broadcasts stop and the worker reports the download as
        // cancelled.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        downloadUri = intent.getStringExtra("wsmr.music.ghanagospel.extra.FROM_URI");
        String toPath = intent.getStringExtra("wsmr.music.ghanagospel.extra.TO_PATH");
        String headerAccept = intent.getStringExtra("wsmr.music.ghanagospel.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("wsmr.music.ghanagospel.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("wsmr.music.ghanagospel.extra.OVERWRITE", true);

        // A missing URI or path is reported as ERROR without attempting a download; FROM_URI in
        // that broadcast may be null.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloadedFile = downloadFile(downloadUri, toPath, headerAccept,
                unacceptableMimeTypes, overwrite);

        // A cancel wins even if the file was written completely; failures without a cancel were
        // already broadcast as ERROR inside downloadFile.
        if (cancelled) {
            broadcastCancelled(downloadUri);
        } else if (downloadedFile != null) {
            // Copied from the request into the DOWNLOADED broadcast, defaulting to false.
            boolean autoplay = intent.getBooleanExtra("wsmr.music.ghanagospel.extra.AUTOPLAY", false);

            // announce completion of the download
            Intent finished = new Intent();
            finished.setAction("wsmr.music.ghanagospel.FileDownloader.broadcast.DOWNLOADED");
            finished.addCategory(Intent.CATEGORY_DEFAULT);
            finished.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", downloadUri);
            // The resolved absolute file, which includes the guessed name when TO_PATH was a
            // directory.
            finished.putExtra("wsmr.music.ghanagospel.extra.TO_PATH", downloadedFile.getAbsolutePath());
            finished.putExtra("wsmr.music.ghanagospel.extra.AUTOPLAY", autoplay);
            sendBroadcast(finished);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("wsmr.music.ghanagospel.FileDownloader.action.CANCEL")) {
                // Two possibilities here:
                //
                // 1) We are running and no downloadUri was specified. Cancel the download unconditionally,
                // 2) We are running and the downloadUri of interest is specified. Cancel the download if it is the
                //    downloadUri we're interested in.

                String uriOfInterest = intent.getStringExtra("wsmr.music.ghanagospel.extra.FROM_URI");

                // A cancel without FROM_URI stops whatever is running; with a URI it acts only
                // when that URI equals the one being handled.
                if (uriOfInterest == null || (uriOfInterest.length() > 0 && uriOfInterest.equals(downloadUri))) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Broadcast at once from the main thread; when a download is running,
                    // onHandleIntent sends another CANCELLED after downloadFile returns.
                    broadcastCancelled(downloadUri);
                    stopSelf();
                }
                // Handled here alone: queued, the cancel would reach onHandleIntent as a download.
                return START_NOT_STICKY;
            }
        }
        // Other intents go to the IntentService queue and reach onHandleIntent on its worker
        // thread in order.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        /**
         * Set from the main thread while reportProgress runs during the transfer, hence volatile.
         */
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Sum of every addBytes call, e.g. two calls of 4096 give 8192, sent with each progress
         * broadcast.
         */
        private long totalBytes;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop, and the flag is returned to the caller of
            // reportProgress.
            if (! cancelled) {
                Intent intent = new Intent();
                intent.setAction("wsmr.music.ghanagospel.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("wsmr.music.ghanagospel.extra.FROM_URI", fromUri);
                intent.putExtra("wsmr.music.ghanagospel.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("wsmr.music.ghanagospel.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytesCount) {
            totalBytes += bytesCount;
        }
    }
}
