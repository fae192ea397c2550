/*
 * Checks which link each Market class opens as an activity, and how the device's manufacturer
 * sends the same request to another store's link or to none. Each check takes and consumes the
 * next started activity, and ShadowToast shows whether the user was told that a link could not be
 * opened.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private static String opened() {
        // Consumes the activity intent, so each check sees only the most recent runIntent; null
        // when nothing was opened.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void opensStorePages() {
        new Market71161().runIntent(Host.app());
        assertEquals("http://play.google.com/store/apps/details?id=wsmr.music.ghanagospel", opened());
        new Market154588().runIntent(Host.app());
        assertEquals("http://play.google.com/store/search?q=ghana+gospel", opened());

        // Registers an activity for the developer-page intent; with a handler present, Market71162
        // opens that link as it is.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=wsmr")), store);
        new Market71162().runIntent(Host.app());
        assertEquals("market://developer?id=wsmr", opened());

        // The manufacturer alone switches the same app id to another store's link.
        ShadowBuild.setManufacturer("Amazon");
        new Market71161().runIntent(Host.app());
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=wsmr.music.ghanagospel", opened());
        ShadowBuild.setManufacturer("HUAWEI");
        new Market71161().runIntent(Host.app());
        assertEquals("appmarket://details?id=wsmr.music.ghanagospel", opened());
    }

    @Test
    public void sublinkWithoutAppId() {
        ShadowBuild.setManufacturer("Amazon");
        new Market71162().runIntent(Host.app());
        assertNull(opened());
        // Under that manufacturer Market71162 opens nothing and shows this toast instead.
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
        // The alternate store opens nothing and says nothing.
        ShadowBuild.setManufacturer("HUAWEI");
        // Cleared so that the null check sees only the toast, if any, from this call.
        ShadowToast.reset();
        new Market154588().runIntent(Host.app());
        assertNull(opened());
        assertNull(ShadowToast.getLatestToast());
    }
}
