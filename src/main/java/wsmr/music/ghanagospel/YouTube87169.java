package wsmr.music.ghanagospel;

// SKELETON: the YouTube issue fills it.
public class YouTube87169 extends YouTubeActivityBase {
    @Override protected YouTubeAdapter createAdapter() { return new YouTubeAdapter(); }
    @Override protected String getFeedUrl() { return getString(R.string.YouTube87169_feed_url); }
    @Override protected void showLoading() {}
    @Override protected void onFeedStarting() {}
    @Override protected void setContentView() {}
}
