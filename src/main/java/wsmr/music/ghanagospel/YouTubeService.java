package wsmr.music.ghanagospel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's Atom feed (extra URL) and stores its videos under extra CHANNEL_ID,
 * dropping the channel's other videos when REMOVE_ITEMS_NOT_IN_FEED. FEED_STARTING and
 * FEED_PROCESSED tell the screens of that URL; FEED_PROCESSED comes after a failed fetch too,
 * which leaves the stored videos as they were.
 */
public class YouTubeService extends IntentService {
    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // FEED_STARTING is sent before anything can fail, and FEED_PROCESSED is always sent after
        // it.
        String url = intent.getStringExtra("URL");
        broadcast("wsmr.music.ghanagospel.intent.action.FEED_STARTING", url);
        try {
            // The whole feed is read before the table is touched, so a failure changes nothing.
            List<ContentValues> videos = fetchFeed(url);
            // A missing CHANNEL_ID stores the videos under channel -1.
            storeVideos(videos, intent.getLongExtra("CHANNEL_ID", -1),
                    intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException ex) {
            ex.printStackTrace();
        }
        broadcast("wsmr.music.ghanagospel.intent.action.FEED_PROCESSED", url);
    }

    private void broadcast(String action, String url) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }

    /**
     * The feed's entries in YouTube's videos.xml form: yt:videoId, title, published, and under
     * media:group the description and the thumbnail's url.
     */
    private static List<ContentValues> fetchFeed(String url) throws IOException, XmlPullParserException {
        List<ContentValues> videos = new ArrayList<>();
        // Only the connection is opened here; the body is read through the parser below.
        HttpURLConnection connection = HttpDownloader.openConnection(url, "application/atom+xml", null, 30000, 60000);
        try {
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // Names keep their prefixes then, so the entry's title is not media:title.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            ContentValues video = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events. Each test checks the event type first, so name
                // is only used on tags.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && name.equals("entry")) {
                    video = new ContentValues();
                } else if (event == XmlPullParser.END_TAG && name.equals("entry")) {
                    // An entry is added even when none of its fields were found.
                    videos.add(video);
                    video = null;
                } else if (event == XmlPullParser.START_TAG && video != null) {
                    switch (name) {
                        case "yt:videoId":
                            // nextText leaves the parser on the END_TAG, and the loop's next()
                            // moves on from there.
                            video.put("video_id", parser.nextText());
                            break;
                        case "title":
                            video.put("title", parser.nextText());
                            break;
                        case "published":
                            video.put("pubdate", parser.nextText());
                            break;
                        case "media:description":
                            video.put("description", parser.nextText());
                            break;
                        case "media:thumbnail":
                            // With namespaces off, the attribute is looked up by its plain name
                            // and a null namespace.
                            video.put("thumb", parser.getAttributeValue(null, "url"));
                            break;
                        default:
                            break;
                    }
                }
            }
        } finally {
            // Disconnecting also releases the response stream.
            connection.disconnect();
        }
        return videos;
    }

    /**
     * Updates the videos the channel has and adds the new ones; with removeOthers, the channel's
     * videos the feed no longer lists go.
     */
    private void storeVideos(List<ContentValues> videos, long channelId, boolean removeOthers) {
        ContentResolver contentResolver = getContentResolver();
        String channel = Long.toString(channelId);
        // One timestamp for the whole batch, so every video from this fetch shares its
        // last_update.
        String timestamp = DateHelper.currentTimestamp();
        List<String> videoIds = new ArrayList<>();
        for (ContentValues video : videos) {
            String videoId = video.getAsString("video_id");
            videoIds.add(videoId);
            // The row's channel comes from the request, not from the feed.
            video.put("channel_id", channelId);
            video.put("last_update", timestamp);
            // A row is keyed by channel and video_id. It is updated in place when present and
            // inserted only when the update matched nothing. Each call notifies the videos uri.
            if (contentResolver.update(YouTubeContract.Videos.CONTENT_URI, video, "channel_id=? AND video_id=?",
                    new String[] { channel, videoId }) == 0) {
                contentResolver.insert(YouTubeContract.Videos.CONTENT_URI, video);
            }
        }

        if (removeOthers) {
            // With three ids this is "channel_id=? AND video_id NOT IN (?,?,?)". SQLite accepts an
            // empty list, so an empty feed removes all of the channel's videos.
            StringBuilder selection = new StringBuilder("channel_id=? AND video_id NOT IN (");
            for (int i = 0; i < videoIds.size(); i++) {
                selection.append(i == 0 ? "?" : ",?");
            }
            selection.append(')');
            // The channel goes first to match the first placeholder, and the ids follow in list
            // order.
            videoIds.add(0, channel);
            contentResolver.delete(YouTubeContract.Videos.CONTENT_URI, selection.toString(),
                    videoIds.toArray(new String[0]));
        }
    }
}
