/*
 * Asks the stream's host and port for its statistics page, reads the whole body and parses the
 * comma-separated fields into a ShoutcastInfo. load blocks on the network, so ShoutcastInfoTask
 * calls it in the background. When load returns null, errorCode says why; a successful load does
 * not clear it, so it holds only after a null result.
 */
package wsmr.music.ghanagospel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream server's statistics page (/7.html of a Shoutcast server), whose body holds
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class TrackInfoLoader {

    interface Callback {
        void onResult(ShoutcastInfo info);

        /**
         * url is the stream's uri; code is one of the ERROR_ values.
         */
        void onError(String url, int code);
    }

    static final int ERROR_FORMAT = -1;
    static final int ERROR_CONNECTION = -2;
    static final int ERROR_HTTP = -3;

    /** The error of the last load that returned null. */
    int errorCode;

    ShoutcastInfo load(String streamUri) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request; any code from 400 up counts as ERROR_HTTP.
            if (connection.getResponseCode() >= 400) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
            }
            ShoutcastInfo info = parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (info == null) {
                errorCode = ERROR_FORMAT;
            }
            return info;
        } catch (IOException ex) {
            // A malformed uri lands here too, since MalformedURLException is an IOException, as do
            // timeouts.
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static ShoutcastInfo parse(String html) {
        // Drops everything through the opening body tag and from the closing one on, ignoring case
        // and line breaks; a page without a body tag is kept whole.
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas in the title: "5,1,9,100,4,128,A, B" gives the title "A, B".
        // Fewer than six commas gives null.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException ex) {
            // A single non-numeric count rejects the page, which load reports as ERROR_FORMAT.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
