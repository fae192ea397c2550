package wsmr.music.ghanagospel;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: opens the launcher screen in Robolectric, with its services driven as Android
 * would drive them, and prints the track list it shows. Run it with `mvn test -Dtest=StartRadio`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRadio {
    @Test
    public void start() {
        Host.bindRadio();
        Radio87168 radio = Robolectric.buildActivity(Radio87168.class).setup().get();
        Host.run();
        // Prints the screen title, then each row numbered from 1.
        System.out.println(radio.getTitle());
        RecyclerView list = radio.findViewById(R.id.recycler);
        for (int row = 0; row < list.getChildCount(); row++) {
            System.out.println((row + 1) + ". " + ((TextView) list.getChildAt(row).findViewById(R.id.track_row_title)).getText());
        }
    }
}
