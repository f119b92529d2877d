/*
 * Runs as an AsyncTask. doInBackground derives the /7.html address from the stream URL, fetches
 * that page and parses it into ShoutcastMetadata, recording in errorHtml and errorCode why nothing
 * could be read. onPostExecute then reports to the callback on the main thread. parse and readPage
 * are static helpers, and parse works on any page text.
 */
package com.torlavel.dennycaknan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status of a live stream's SHOUTcast v1 server. The status page is /7.html on the
 * stream's own host and port, for example http://host:8000/7.html for the stream
 * http://host:8000/stream. Its body is {@code <html><body>CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG
 * </body></html>}. Run it with the stream URL: {@code execute(streamUrl)}.
 */
public class MetadataFetchTask extends InfoTask<String, ShoutcastMetadata> {

    /**
     * Receives the result on the main thread. On success only onMetadataFetched is called. On a
     * failure onFetchError comes first, then onError, whose default passes null to
     * onMetadataFetched. After a cancel only onCancelled is called.
     */
    public interface Callback {
        /** The parsed status; null when none could be read (see onError). */
        void onMetadataFetched(ShoutcastMetadata metadata);

        /**
         * Why the status could not be read. Code -1: the page came but is not a status page;
         * -2: the server could not be reached or read (html is null); -3: the server answered
         * with an HTTP error. For -1 and -3, html is the text that came back.
         */
        default void onFetchError(String html, int code) {
        }

        /** No status could be read for the stream url. */
        default void onError(String url) {
            onMetadataFetched(null);
        }

        default void onCancelled() {
        }
    }

    private static final int BAD_HTML = -1;
    private static final int NO_CONNECTION = -2;
    private static final int HTTP_ERROR = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;

    // Written in doInBackground; AsyncTask makes them visible to onPostExecute.
    private String streamUrl;
    private String errorHtml;
    private int errorCode;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        // Only the first URL is used. It is kept for the onError call.
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Keeps the stream's protocol, host and port. A URL without a port gives -1, which the
            // URL constructor takes as the protocol's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 servers send the audio stream instead of the page to anything that
            // does not look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // The error body, if any, is kept for onFetchError. readPage returns null when the
                // connection has no error stream.
                errorHtml = readPage(connection.getErrorStream(), connection.getContentType());
                errorCode = HTTP_ERROR;
                return null;
            }
            String html = readPage(connection.getInputStream(), connection.getContentType());
            ShoutcastMetadata metadata = parse(html);
            // A 200 answer that does not parse is a BAD_HTML failure, and the page text is kept.
            if (metadata == null) {
                errorHtml = html;
                errorCode = BAD_HTML;
            }
            return metadata;
        } catch (IOException e) {
            errorHtml = null;
            errorCode = NO_CONNECTION;
            return null;
        } catch (RuntimeException e) {
            // A malformed URL can also surface as an unchecked exception.
            errorHtml = null;
            errorCode = NO_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata != null) {
            callback.onMetadataFetched(metadata);
        } else {
            callback.onFetchError(errorHtml, errorCode);
            callback.onError(streamUrl);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }

    /**
     * Parses a status page. The text between body tags (or the whole page without them) must be
     * seven comma-separated fields; the song title is everything after the sixth comma, so it may
     * hold commas itself. Returns null for anything else.
     */
    static ShoutcastMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        String body = html;
        String lower = html.toLowerCase(Locale.US);
        // The tags are searched in a lowercased copy so "<BODY>" matches too, and the positions
        // found then cut the original text, so the fields keep their case.
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            // Without a closing tag the body runs to the end of the page.
            body = html.substring(start + "<body>".length(), end >= 0 ? end : html.length());
        }
        // The limit of 7 leaves any further commas inside the last field. Example:
        // "5,1,9,32,4,128,A, B" gives the title "A, B".
        String[] parts = body.trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            // Each number is trimmed first. A single field that is not an int makes the whole page
            // unparseable.
            return new ShoutcastMetadata(Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()), Integer.parseInt(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()), parts[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Reads the page in the charset the content type names (UTF-8 if none). */
    private static String readPage(InputStream in, String contentType) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            String charset = "UTF-8";
            // The charset is the text after "charset=", up to the next ';', with quotes removed.
            // For example, text/html; charset="ISO-8859-1" gives ISO-8859-1.
            int at = contentType != null ? contentType.toLowerCase(Locale.US).indexOf("charset=") : -1;
            if (at >= 0) {
                charset = contentType.substring(at + "charset=".length()).split(";")[0].trim().replace("\"", "");
            }
            try {
                return new String(out.toByteArray(), charset);
            } catch (UnsupportedEncodingException e) {
                return new String(out.toByteArray(), "UTF-8");
            }
        } finally {
            // The stream is closed on every path, including a failed read.
            in.close();
        }
    }
}
