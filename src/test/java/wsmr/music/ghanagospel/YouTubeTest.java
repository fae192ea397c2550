/*
 * Drives the channel screen under Robolectric against a local HTTP server whose /feed context
 * answers with the Atom document last stored in feed, or an empty 500 while feed is null. Screen
 * subclasses the activity only to point getFeedUrl at that server, through the static url that
 * setUp fills in. The tests check how many fetches reach the server, which titles the RecyclerView
 * shows, which services a pause and resume start, that a returned-to screen keeps its own feed
 * URL, that the channels table keeps one row per link, and that a failed fetch leaves the list as
 * it was.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    /** The screen as Android starts it, its feed at the test's server. */
    public static class Screen extends YouTube87169 {
        /**
         * Static because Android constructs Screen itself, so the URL cannot be passed in; setUp
         * sets it for each test, and aScreenReturnedToKeepsItsOwnFeed changes it between two
         * screens.
         */
        static String url;

        @Override
        protected String getFeedUrl() {
            return url;
        }
    }

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads feed and bumps fetches while the test
     * thread sets and checks them.
     */
    private volatile String feed;
    private volatile int fetches;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(YouTubeProvider.class, YouTubeContract.AUTHORITY);
        // Loaders query at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            fetches++;
            byte[] body = feed == null ? new byte[0] : feed.getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows, while 0 would mean chunked, so
            // a null feed gives a bare 500.
            exchange.sendResponseHeaders(feed == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Screen.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges, so each test gets a fresh server.
        server.stop(0);
    }

    /**
     * Builds an Atom channel feed with one entry per id, and uses the id's length as the published
     * day. For example, "a" gets day 1 and "bb" day 2, and the screen lists later entries first,
     * hence "Song bb;Song a;". Ids must stay under ten characters to keep the date valid.
     */
    private static String feed(String... ids) {
        StringBuilder entries = new StringBuilder();
        for (String id : ids) {
            entries.append("<entry><id>yt:video:").append(id).append("</id><yt:videoId>").append(id)
                    .append("</yt:videoId><title>Song ").append(id).append("</title><published>2024-01-0")
                    .append(id.length()).append("T00:00:00+00:00</published><media:group><media:title>x</media:title>")
                    .append("<media:thumbnail url=\"https://i.ytimg.com/").append(id)
                    .append(".jpg\"/><media:description>About</media:description></media:group></entry>");
        }
        return "<?xml version=\"1.0\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Channel</title>" + entries + "</feed>";
    }

    /**
     * Reads only the attached rows, after Host.idle, casting each to TextView and joining their
     * text with ';' so a whole list compares as one string.
     */
    private static String shown(RecyclerView list) {
        Host.idle();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i)).getText()).append(';');
        }
        return titles.toString();
    }

    private static MenuItem refreshItem(Screen screen) {
        return ((android.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Each call takes one started service off the application's queue and gives null once the
     * queue is empty.
     */
    private static Intent nextStarted() {
        return shadowOf(Host.app()).getNextStartedService();
    }

    @Test
    public void listsTheFeedRefetchesOnlyWhenDueAndOpensAVideo() {
        feed = feed("a", "bb");
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        Host.run();
        assertEquals(1, fetches);
        assertEquals("Song bb;Song a;", shown(list));

        // A resume right after a fetch must not start the fetch service again.
        controller.pause().resume();
        assertNull(nextStarted());

        feed = feed("bb", "ccc");
        screen.onOptionsItemSelected(refreshItem(screen));
        Host.run();
        assertEquals(2, fetches);
        assertEquals("Song ccc;Song bb;", shown(list));

        // Row 0 is "Song ccc", because its three-letter id gives the latest day.
        list.getChildAt(0).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=ccc"), view.getData());
    }

    @Test
    public void aScreenReturnedToKeepsItsOwnFeed() {
        String first = Screen.url;
        ActivityController<Screen> a = Robolectric.buildActivity(Screen.class).setup().pause();
        Screen.url = first + "?other";
        Robolectric.buildActivity(Screen.class).setup().pause();
        // Drains the queue so the next intent read comes from resuming the first screen.
        while (nextStarted() != null) { }
        a.resume();
        assertEquals(first, nextStarted().getStringExtra("URL"));
    }

    @Test
    public void aChannelIsOneRowAndAnUnparsableUpdateIsExpired() {
        ContentValues values = new ContentValues();
        values.put("link", Screen.url);
        values.put("last_update", "not a date");
        // Seeds the channels table with the screen's own link, so the screen's later insert meets
        // an existing row.
        Uri channel = Host.app().getContentResolver().insert(YouTubeContract.Channels.CONTENT_URI, values);

        // The screen inserts its channel again, finds the update unparsable and fetches.
        Robolectric.buildActivity(Screen.class).setup();
        assertNotNull(nextStarted());
        try (Cursor cursor = Host.app().getContentResolver().query(YouTubeContract.Channels.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // Column 0 is taken as the row id, and matching the URI returned by insert shows that
            // the screen reused the seeded row.
            assertEquals(channel, Uri.withAppendedPath(YouTubeContract.Channels.CONTENT_URI, cursor.getString(0)));
        }
    }

    @Test
    public void aFailedFetchKeepsTheListAndStopsTheSpinner() {
        feed = feed("a", "bb");
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        Host.run();

        feed = null;
        MenuItem refresh = refreshItem(screen);
        screen.onOptionsItemSelected(refresh);
        Host.idle();
        // Delivers the started fetch intent and runs a single main-looper task. The spinner is
        // still expanded after that, and only the next idle lets the failure collapse it.
        Host.deliver(nextStarted());
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertTrue(refresh.isActionViewExpanded());
        Host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, fetches);
        assertEquals("Song bb;Song a;", shown(list));
    }
}
