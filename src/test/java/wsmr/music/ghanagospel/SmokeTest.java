package wsmr.music.ghanagospel;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        Host.bindRadio();
        Radio87168 radio = Robolectric.buildActivity(Radio87168.class).setup().get();
        Host.run();
        RecyclerView rv = radio.findViewById(R.id.recycler);
        assertEquals(3, rv.getChildCount());
    }
}
