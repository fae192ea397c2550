/*
 * Tests SetRingtoneService and the permission results on the radio screen. set wraps a built
 * AudioItem and a sound type in an intent, delivers it, and returns the action of the earliest
 * broadcast without its prefix. stored looks up the default sound for a type in the media store,
 * checks its type flag and that its file is under the named shared folder, and returns its
 * readable size. Remote sounds come from a local HTTP server.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static android.media.RingtoneManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.AudioColumns;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String P = "wsmr.music.ghanagospel.SetRingtoneService.";

    private static String set(String uri, AudioItem.Type type, int soundType) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.type = type;
        Intent intent = new Intent(Host.app(), SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", b.build());
        intent.putExtra(P + "RINGTONE_TYPE", soundType);
        Host.deliver(intent);
        // Every answer must carry the default category along with its action.
        Intent answer = shadowOf(Host.app()).getBroadcastIntents().remove(0);
        assertTrue(answer.hasCategory(Intent.CATEGORY_DEFAULT));
        return answer.getAction().replace(P, "");
    }

    /** The default sound's size; it must be flagged and in the shared folder. */
    private static int stored(int soundType, String flag, String folder) throws Exception {
        // The default URI for the sound type is what the service is expected to set.
        Uri uri = getActualDefaultRingtoneUri(Host.app(), soundType);
        try (Cursor c = Host.app().getContentResolver().query(uri, new String[]{flag, "_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The flag column, for example IS_ALARM, must read 1 for that row.
            assertEquals(1, c.getInt(0));
            assertTrue(c.getString(1).startsWith(new File(Environment.getExternalStorageDirectory(), folder) + "/"));
        }
        // available() gives the size; the asset and the three-byte download are both small enough
        // to be read whole.
        return Host.app().getContentResolver().openInputStream(uri).available();
    }

    @Test
    public void setsSounds() throws Exception {
        assertEquals("RINGTONE_SET", set("praise.wav", AudioItem.Type.ASSET, TYPE_NOTIFICATION));
        assertEquals(Host.app().getAssets().open("praise.wav").available(),
                stored(TYPE_NOTIFICATION, AudioColumns.IS_NOTIFICATION, "Notifications"));

        // Port 0 lets the system pick a free local port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            // Serves exactly three bytes, so the stored alarm sound is expected to be 3 bytes
            // long.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("mp3".getBytes());
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        assertEquals("RINGTONE_SET", set(base + "/a.mp3", AudioItem.Type.REMOTE_FILE, TYPE_ALARM));
        // No context matches /gone.mp3, so the server answers with an error, the service
        // broadcasts ERROR, and no default ringtone is set.
        assertEquals("ERROR", set(base + "/gone.mp3", AudioItem.Type.REMOTE_FILE, TYPE_RINGTONE));
        server.stop(0);
        assertEquals(3, stored(TYPE_ALARM, AudioColumns.IS_ALARM, "Alarms"));
        assertNull(getActualDefaultRingtoneUri(Host.app(), TYPE_RINGTONE));
    }

    @Test
    public void permissionResults() {
        Host.bindRadio();
        Radio87168 radio = Robolectric.buildActivity(Radio87168.class).setup().get();
        Host.run();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The menu entries are off: no track is parked, so a granted result finds none.
        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(1);
        radio.onContextItemSelected(menuItem);
        // A denied result (-1) shows no toast.
        radio.onRequestPermissionsResult(1, null, new int[]{-1});
        assertNull(ShadowToast.getLatestToast());
        // A granted result (0) for request 2 finds no kept track and says so.
        radio.onRequestPermissionsResult(2, null, new int[]{0});
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, request 3 reports that there is no storage for the alarm sound
        // instead of starting anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        radio.onRequestPermissionsResult(3, null, new int[]{0});
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        Host.run();
        // No result above started a service.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
