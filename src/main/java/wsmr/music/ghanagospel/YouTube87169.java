package wsmr.music.ghanagospel;

/**
 * The YouTube screen: the videos of the channel whose feed R.string.YouTube87169_feed_url names.
 */
public class YouTube87169 extends YouTubeActivityBase {
    @Override
    protected YouTubeAdapter createAdapter() {
        return new YouTubeAdapter();
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.YouTube87169_feed_url);
    }

    // The refresh item's spinner is all this screen shows of a load: nothing more to show or hide.
    @Override
    protected void showLoading() {
    }

    /**
     * Nothing to prepare when a fetch starts; the refresh spinner covers it.
     */
    @Override
    protected void onFeedStarting() {
    }

    /**
     * This screen uses the toolbar the base class sets up.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // youtube_main must hold the views the base class looks up.
        setContentView(R.layout.youtube_main);
    }
}
