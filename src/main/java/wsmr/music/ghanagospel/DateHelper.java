package wsmr.music.ghanagospel;

import java.util.Date;

// SKELETON: the YouTube issue fills it.
public final class DateHelper {
    public static String currentTimestamp() { return ""; }
    public static Date parseDate(String date) { return null; }
}
