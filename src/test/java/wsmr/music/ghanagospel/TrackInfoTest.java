/*
 * Tests the track info dialog opened from the context menu. A local HTTP server returns a page and
 * status code set by each test and counts its hits. setUp writes a fresh four-track playlist: a
 * live stream on that server, a remote file, an existing asset and a missing asset. It opens the
 * screen and then routes AsyncTask work into `tasks`, so each lookup runs only when finish drains
 * the queue. pick selects a track through menu group 6, and finish reports whether the progress
 * dialog, id 3, is gone.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * A comma-separated stats body; the first test's expected text reads it as 3 listeners, online
     * status, peak 10, maximum 100, 2 unique, 128 kbps and the song "Song".
     */
    private String page = "<html><body>3,1,10,100,2,128,Song</body></html>";
    private int code = 200;
    /**
     * Counts the requests; the tests use it to show when a lookup asked the server and when it did
     * not.
     */
    private int hits;
    private String base;
    private Radio87168 radio;
    private final List<Runnable> tasks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            byte[] body = page.getBytes("UTF-8");
            // The status code and page are read on each request, so a test can change them before
            // it selects a track.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The screen's list comes from the saved playlist file, fresh, so it is loaded as it is.
        PlaylistTest.writePlaylist(System.currentTimeMillis(), "{uri:'" + base + ";stream',type:LIVE_STREAM,title:Radio},"
                + "{uri:'" + base + "a.mp3',type:REMOTE_FILE,title:File},{uri:'praise.wav',type:ASSET,title:Wav},"
                + "{uri:'gone.wav',type:ASSET,title:Gone}");
        Host.bindRadio();
        radio = Robolectric.buildActivity(Radio87168.class).setup().get();
        Host.run();
        // Set only after the screen is up, so the setup's own tasks ran normally and only later
        // lookups are queued.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void pick(int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        radio.onContextItemSelected(item);
    }

    /** Runs the lookup started; true when the progress dialog is gone. */
    private boolean finish() {
        // Drains in order and keeps looping, so tasks queued by running tasks also run.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        // Idling runs the posted results that close the progress dialog and show the info dialog.
        Host.idle();
        return shadowOf(radio).getDialogById(3) == null;
    }

    private boolean select(int track) {
        pick(track);
        return finish();
    }

    private String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so assertNull means the dialog left that field out.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsTrackInfoFromContextMenu() {
        assertTrue(select(0));
        // The stream shows its playlist title, a blank line, and then the current song from the
        // page.
        assertEquals("Radio\n\nSong", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));

        // The metadata shadow is keyed by the file's URI, so only the remote file gets these tags.
        ShadowMediaMetadataRetriever.addMetadata(base + "a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(base + "a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
        ShadowMediaMetadataRetriever.addMetadata(base + "a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        select(1);
        assertEquals("Choir", text(R.id.artist_text));
        assertEquals("Hymns", text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));
        // A file has no server stats, so that section is hidden.
        assertNull(text(R.id.shoutcast_text));

        // Cancelling the progress dialog stops the lookup before it asks the server.
        pick(0);
        // Cancelling the progress dialog before its task runs means draining the queue makes no
        // request; hits stays at 1 and the screen's task reference is cleared.
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        assertTrue(finish());
        assertEquals(1, hits);
        assertNull(radio.trackInfoTask);
    }

    @Test
    public void pageInAnotherFormatIsNotFetchedAgain() {
        // A page without the comma stats counts as another format: the title shows alone, and
        // selecting the stream again does not fetch the page again.
        page = "<html><body>Shoutcast v2</body></html>";
        assertTrue(select(0));
        assertEquals("Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        select(0);
        assertEquals(1, hits);
        assertEquals("Radio", text(R.id.title_text));
    }

    @Test
    public void serverErrorShowsTrackWithoutStats() {
        // A 500 answer still shows the title, and the stream URI is recorded as lastBadInfoUri.
        code = 500;
        assertTrue(select(0));
        assertEquals("Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals(base + ";stream", radio.lastBadInfoUri);
    }

    @Test
    public void fileWithoutTagsShowsNoTags() {
        assertTrue(select(2));
        assertEquals("Wav", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.year_text));
    }

    @Test
    public void failureClosesProgressWithMessage() {
        // The missing asset cannot be read, so the lookup ends with the failure toast and the
        // dialog closes.
        assertTrue(select(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // No server answers: the lookup ends as well.
        server.stop(0);
        assertTrue(select(0));
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(radio.trackInfoItem);
    }
}
