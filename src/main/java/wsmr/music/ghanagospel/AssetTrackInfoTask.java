/*
 * Reads the tags of the first asset descriptor passed to execute and gives the listener a
 * TrackDetails, or null when reading failed.
 */
package wsmr.music.ghanagospel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset in the background.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsListener listener;

    AssetTrackInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick this asset's bytes out of the larger file that the
            // descriptor points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException ex) {
            // A RuntimeException while reading, such as one from an unreadable file, reaches the
            // listener as null rather than ending the task.
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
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
