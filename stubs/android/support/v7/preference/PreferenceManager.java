// Stand-in for the support library's PreferenceManager: gives the framework's default preferences,
// and inflates a preferences XML resource into the screen.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public PreferenceScreen mPreferenceScreen;

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferenceScreen inflateFromResource(Context context, int xmlId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Only ListPreference tags become preferences here, and every other tag, screens
                // and categories included, is skipped, while the library inflates each preference
                // type it meets.
                if (type == XmlPullParser.START_TAG && "ListPreference".equals(parser.getName())) {
                    ListPreference preference = new ListPreference(context);
                    preference.key = attrs.getAttributeValue(ANDROID_NS, "key");
                    preference.title = text(context, attrs, "title");
                    preference.defaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue");
                    preference.entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0));
                    preference.entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
                    screen.preferences.add(preference);
                }
            }
        } catch (XmlPullParserException | IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            parser.close();
        }
        return screen;
    }

    private static CharSequence text(Context context, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }
}
