package wsmr.music.ghanagospel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class HttpDownloader {

    public interface ProgressListener {
        /**
         * Called with the size of the download once it is known.
         */
        void addBytes(long bytesCount);

        /**
         * Called after each block with the bytes so far; true stops the transfer.
         */
        boolean reportProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    public static HttpURLConnection openConnection(String uri, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given ones.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        // With no content type, nothing counts as unacceptable.
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // "text/html; charset=UTF-8" compares as "text/html".
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : mimeTypes) {
            // Compared ignoring case, as MIME types are.
            if (unacceptable.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. A transfer the listener stops, or one that fails or
     * ends short of the announced length, leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File toFile, ProgressListener listener) throws IOException {
        try {
            // -1 when the server sends no length; then addBytes is not called and the
            // short-transfer check below never fires.
            long total = connection.getContentLengthLong();
            if (total > 0) {
                listener.addBytes(total);
            }
            // For an error status this throws before the file is opened, so no file is created.
            try (InputStream in = connection.getInputStream()) {
                boolean complete = false;
                try (OutputStream out = new FileOutputStream(toFile)) {
                    // 16 KiB read per block, so the listener is asked about every 16 KiB or less.
                    byte[] buffer = new byte[16384];
                    long progress = 0;
                    boolean stopped = false;
                    int count;
                    // The stop is checked after each write, so the listener sees every block, the
                    // last one too.
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progress += count;
                        stopped = listener.reportProgress(progress);
                    }
                    // A connection closed early reads as the end of the body.
                    if (!stopped && progress < total) {
                        throw new IOException("The transfer ended early.");
                    }
                    // complete stays false on any exception, so the finally below deletes the
                    // partial file. The stream is closed before that finally runs.
                    complete = !stopped;
                } finally {
                    if (!complete) {
                        toFile.delete();
                    }
                }
            }
        } finally {
            // Runs on success, stop and failure alike.
            connection.disconnect();
        }
    }
}
