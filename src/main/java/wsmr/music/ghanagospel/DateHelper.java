package wsmr.music.ghanagospel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one format the YouTube tables store their update times in. UTC, so a clock change cannot
 * move a stored time; the fields run from year to second, so the strings sort as the times do.
 */
public final class DateHelper {
    private DateHelper() {
    }

    // SimpleDateFormat is not thread-safe: a new one for each call.
    private static SimpleDateFormat format() {
        // Locale.US keeps the digits and fields ASCII whatever the device language, so any device
        // reads back what another wrote.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String currentTimestamp() {
        // Second precision: two calls in the same second give equal strings.
        return format().format(new Date());
    }

    /**
     * The time a timestamp of this format holds, or null when it holds none.
     */
    public static Date parseDate(String date) {
        try {
            // Text after a full timestamp is ignored, not rejected.
            return format().parse(date);
        } catch (ParseException ex) {
            return null;
        }
    }
}
