/*
 * Drives FileDownloader and AudioCacheService against a local HTTP server owned by the test, and
 * checks their broadcasts, the cached files and the cache entries. Each test starts intents and
 * then lets Host deliver them and drain the main looper, so work the services start for each other
 * runs on the test thread in order. sent() then reads and clears the broadcasts seen since its
 * last call. The server answers every path with SIZE bytes of audio, except that a .html suffix
 * changes the content type, a /gone prefix gives a 404 and a /cut prefix sends half the announced
 * length. Setting cancel and downloader makes the server push a cancel into the downloader while a
 * request is open.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FileDownloader, and AudioCacheService with the radio screen's cache menu and sync. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by every action, extra and broadcast name here; sent() strips it to keep the
     * checked names short.
     */
    private static final String P = "wsmr.music.ghanagospel.";
    /**
     * Length announced in every response; a /cut response writes only 20000 of these 40000 bytes,
     * so the body ends short of its Content-Length.
     */
    private static final int SIZE = 40000;
    private HttpServer server;
    /**
     * Root URL with the port the server picked, filled in by setUp so that fetch and cache point
     * at this run's server.
     */
    private String base;
    // Answering a request, the server hands this to the downloader's onStartCommand first.
    private volatile Intent cancel;
    /**
     * The instance the server calls onStartCommand on; volatile because the handler runs on the
     * server's own thread, not the test thread.
     */
    private volatile FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        // AsyncTasks run inline on the thread that executes them, so their work is done before the
        // call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The cancel goes in before any header is sent, so the downloader gets it while its
            // connection is still waiting on this response.
            if (cancel != null) downloader.onStartCommand(cancel, 0, 2);
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Content-Length is SIZE even for the 404 and for the cut response, whose body then
            // falls short of it.
            ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, SIZE);
            ex.getResponseBody().write(new byte[path.startsWith("/cut") ? SIZE / 2 : SIZE]);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The broadcasts sent since the last call, short names, STATUS_CHANGE with its status. */
    private static List<String> sent() {
        // Builds names like "AudioCache.STATUS_CHANGE:QUEUED": both prefixes are dropped from the
        // action and any STATUS extra is appended after a colon.
        List<String> actions = new ArrayList<>();
        // The broadcast list is copied before it is read, and cleared afterwards, so each call
        // returns only what came after the previous one.
        for (Intent i : new ArrayList<>(shadowOf(Host.app()).getBroadcastIntents())) {
            String status = i.getStringExtra(P + "extra.STATUS");
            actions.add(i.getAction().replace(P, "").replace("broadcast.", "") + (status != null ? ":" + status : ""));
        }
        shadowOf(Host.app()).clearBroadcastIntents();
        return actions;
    }

    /**
     * Lists text/html as unacceptable, which is what makes the b.html request fail on its content
     * type.
     */
    private Intent fetch(String name, File dir) {
        return new Intent(Host.app(), FileDownloader.class).putExtra(P + "extra.FROM_URI", base + name)
                .putExtra(P + "extra.TO_PATH", dir.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /**
     * The action is P plus "AudioCache.action." plus the given name, with one string extra under P
     * plus "extra.".
     */
    private static Intent cache(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    /**
     * Host.run delivers this intent and then every intent it starts in turn, draining the main
     * looper between them.
     */
    private static void start(Intent intent) {
        Host.app().startService(intent);
        Host.run();
    }

    /**
     * A three-byte file, so any later length of SIZE proves the file was downloaded again.
     */
    private static void write(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("old".getBytes());
        }
    }

    @Test
    public void fileDownloader() {
        File dir = Host.app().getFilesDir();
        // deliver calls onHandleIntent directly, so every broadcast of the download has been sent
        // by the time it returns.
        Host.deliver(fetch("a.mp3", dir));
        List<String> a = sent();
        assertEquals("FileDownloader.DOWNLOADING", a.get(0));
        assertTrue(a.contains("FileDownloader.PROGRESS"));
        assertEquals("FileDownloader.DOWNLOADED", a.get(a.size() - 1));
        assertEquals(SIZE, new File(dir, "a.mp3").length());

        // A rejected content type, a server error and a transfer cut short: no file.
        for (String name : new String[] {"b.html", "gone.mp3", "cut.mp3"}) {
            Host.deliver(fetch(name, dir));
            List<String> e = sent();
            // Each failure must end with ERROR as the last broadcast.
            assertEquals("FileDownloader.ERROR", e.get(e.size() - 1));
            assertFalse(new File(dir, name).exists());
        }
    }

    /** Each case on a fresh downloader, as a cancelled one is destroyed on a device. */
    @Test
    public void cancelMatchesTheRunningUri() throws ReflectiveOperationException {
        File dir = Host.app().getFilesDir();
        // The cancel names another URI, so the c.mp3 download must still finish.
        cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "other.mp3");
        // Built outside Host so that the server's cancel reaches this same instance, which
        // Handling.handle then runs on the test thread.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Host.Handling.handle(downloader, fetch("c.mp3", dir));
        assertTrue(sent().contains("FileDownloader.DOWNLOADED"));

        // Cancelled during the transfer of a cache download: CANCELLED, and no ERROR after it once
        // the downloader's worker has run all it was handed.
        AudioCacheService service = Host.service(AudioCacheService.class);
        String uri = base + "d.mp3";
        cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri);
        // Host's instance is the one that AudioCacheService's download intent reaches through
        // Host.run, so the server cancels the downloader doing the transfer.
        downloader = Host.service(FileDownloader.class);
        start(cache("DOWNLOAD", "FROM_URI", uri));
        // IntentService keeps its worker looper in a private field; intents handed to
        // onStartCommand are queued there, which Host never runs on its own.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        shadowOf((Looper) worker.get(downloader)).idle();
        // Then the main looper, for anything the worker posted back, such as the cache service's
        // status updates.
        Host.idle();
        List<String> a = sent();
        assertTrue(a.contains("FileDownloader.CANCELLED"));
        assertFalse(a.contains("FileDownloader.DOWNLOADED") || a.contains("AudioCache.ERROR"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(uri));
        // The partly written file must be gone as well.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void audioCache() {
        AudioCacheService service = Host.service(AudioCacheService.class);
        String uri = base + "song.mp3";
        start(cache("DOWNLOAD", "FROM_URI", uri));
        // The first download passes from QUEUED to DOWNLOADED, with the matching DOWNLOADING and
        // DOWNLOADED broadcasts.
        assertTrue(sent().containsAll(Arrays.asList("AudioCache.STATUS_CHANGE:QUEUED", "AudioCache.DOWNLOADING",
                "AudioCache.STATUS_CHANGE:DOWNLOADED", "AudioCache.DOWNLOADED")));
        File file = new File(service.getFilePath(uri));
        assertEquals(SIZE, file.length());
        start(cache("DOWNLOAD", "FROM_URI", uri));
        // A second request for a file already cached sends exactly these two broadcasts and
        // nothing else.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE:READY", "AudioCache.ALREADY_IN_CACHE"), sent());

        // A load of the file being saved starts only once the save is done.
        Host.deliver(cache("SAVE_CACHE", "FILENAME", "t.dat"));
        // The intent that the save started is held back without being delivered, so the save is
        // still pending.
        Intent save = shadowOf(Host.app()).getNextStartedService();
        Host.deliver(cache("LOAD_CACHE", "FILENAME", "t.dat"));
        // While the save is pending, the load has started nothing.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        Host.deliver(save);
        // Set between the save and the load, so READY below can only have come from the file the
        // load read back.
        service.setStatus(uri, CacheItem.CacheStatus.ERROR);
        Host.run();
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
        assertTrue(service.getItem(uri).downloaded);

        // Drains the earlier broadcasts, so the DELETED check sees only this delete.
        sent();
        start(cache("DELETE", "FROM_URI", uri));
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);
        assertTrue(sent().contains("AudioCache.DELETED"));

        // A delete that ends after the service is destroyed still reports it.
        start(cache("DOWNLOAD", "FROM_URI", uri));
        // Delivered, but whatever it posts is not run until Host.idle, which comes after
        // onDestroy.
        Host.deliver(cache("DELETE", "FROM_URI", uri));
        service.onDestroy();
        Host.idle();
        assertFalse(file.exists());
        assertTrue(sent().contains("AudioCache.DELETED"));
    }

    @Test
    public void downloadReplacesGoneAndOverwrittenFiles() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        String uri = base + "song.mp3";
        // A cached entry whose file is gone is downloaded again.
        service.setPath(uri, service.generateFileName(uri));
        service.setDownloaded(uri, true);
        start(cache("DOWNLOAD", "FROM_URI", uri));
        assertEquals(SIZE, new File(service.getFilePath(uri)).length());

        write(service.getFilePath(uri));
        // OVERWRITE forces a new download over the three-byte file, bringing it back to SIZE
        // bytes.
        start(cache("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.OVERWRITE", true));
        assertEquals(SIZE, new File(service.getFilePath(uri)).length());
    }

    @Test
    public void radio() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        // Opens another cache file, so a cache is already loaded when the radio starts.
        service.loadCache("old.dat");
        Host.run();
        String uri = "http://media.example.com/gospel/praise.mp3";
        // An entry made in old.dat; it must be absent once the radio's own cache is loaded.
        service.setProgress(uri, 5);
        sent();

        // The radio opens its own cache only once the one open is saved.
        Host.bindRadio();
        ActivityController<Radio87168> controller = Robolectric.buildActivity(Radio87168.class).setup();
        Radio87168 radio = controller.get();
        // Checks the started services by their component names; only the saver may have started so
        // far.
        String started = shadowOf(Host.app()).getAllStartedServices().toString();
        assertTrue(started.contains("AudioCacheSaver") && !started.contains("AudioCacheLoader"));
        Host.run();
        assertTrue(sent().containsAll(Arrays.asList("AudioCache.SAVED", "AudioCache.LOADED")));
        assertEquals("Radio87168_cache.dat", service.loadedFileName);
        assertFalse(service.hasItem(uri));

        // Groups 11 and 12 each start a download of the selected item's URI, and only 11 asks for
        // autoplay.
        for (int group : new int[] {11, 12}) {
            select(radio, group);
            Intent download = shadowOf(Host.app()).getNextStartedService();
            assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
            assertEquals(group == 11, download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        }
        // While the entry is DOWNLOADING, group 13 sends the downloader a cancel for that URI.
        service.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
        select(radio, 13);
        Intent cancelIntent = shadowOf(Host.app()).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancelIntent.getAction());
        assertEquals(uri, cancelIntent.getStringExtra(P + "extra.FROM_URI"));

        service.setProgress(uri, 5);
        // Group 18 resets the entry's progress from 5 to 0.
        select(radio, 18);
        assertEquals(0, service.getItem(uri).progress);

        File file = new File(Host.app().getFilesDir(), "praise.mp3");
        write(file.getPath());
        service.setPath(uri, file.getPath());
        select(radio, 19);
        // The delete from group 19 finishes only once the main looper runs.
        Host.idle();
        assertFalse(file.exists());

        // On the next start the sync drops a lost file and stops a track not playing.
        service.setDownloaded(uri, true);
        service.setStatus(uri, CacheItem.CacheStatus.PLAYING);
        // Stopping and starting the activity runs the sync; the entry claims a downloaded file
        // that is missing and a PLAYING track.
        controller.stop().start();
        Host.run();
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus(uri));
    }

    /**
     * Group and item id 1 make up the menu item; onContextItemSelected must report it as handled
     * by returning true.
     */
    private static void select(Radio87168 radio, int group) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(1);
        assertTrue(radio.onContextItemSelected(item));
    }
}
