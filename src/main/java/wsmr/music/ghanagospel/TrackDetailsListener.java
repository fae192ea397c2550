package wsmr.music.ghanagospel;

/**
 * UrlTrackInfoTask calls this on the main thread, from onPostExecute.
 */
interface TrackDetailsListener {
    /**
     * details is null when the file's tags could not be read or it has none.
     */
    void onTrackDetails(TrackDetails details);
}
