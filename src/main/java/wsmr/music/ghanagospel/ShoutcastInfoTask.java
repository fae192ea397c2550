package wsmr.music.ghanagospel;

/**
 * Reads a live stream's statistics in the background and reports them, or the error, to the
 * callback on the main thread.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private final TrackInfoLoader.Callback callback;
    private final TrackInfoLoader loader = new TrackInfoLoader();
    private String streamUri;

    ShoutcastInfoTask(TrackInfoLoader.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Kept so that onPostExecute, on the main thread, can name the stream when it reports an
        // error. Only the first uri is read.
        streamUri = uris[0];
        return loader.load(streamUri);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onResult(info);
        } else {
            // errorCode is read only after a null result, which is when load has set it.
            callback.onError(streamUri, loader.errorCode);
        }
    }
}
