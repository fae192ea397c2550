/*
 * Points a MediaMetadataRetriever at a uri off the main thread, reads its tags with
 * TrackDetails.read, and hands the result to the listener on the main thread.
 */
package wsmr.music.ghanagospel;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file in the background.
 */
class UrlTrackInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackDetailsListener listener;

    UrlTrackInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            try {
                // Released on every path, whether or not the read succeeded.
                retriever.release();
            } catch (IOException ex) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
