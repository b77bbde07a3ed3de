/*
 * Runs in the background through LoaderTask. doInBackground turns the stream address into the
 * status page URL, then fetches, strips and parses the page, and records a status code in a field.
 * onPostExecute then tells the listener that code with the stream address, posts the metadata on
 * success, and posts failureTask on any failure. The result and streamUri fields carry state from
 * the background step to onPostExecute.
 */
package com.garleno.skssf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page "7.html" beside a station's stream (for
 * http://host/one/stream that is http://host/one/7.html), whose body is
 * "current,status,peak,max,unique,bitrate,song title", and delivers it as TrackMetadata, null when
 * the page could not be read.
 */
public class StreamMetadataTask extends LoaderTask<String> {

    /** Told of the outcome of the read and of the metadata read. */
    public interface Callback {
        /** The metadata of a page that was read. */
        void onMetadata(TrackMetadata md);

        /** html names the stream whose status page was read; asyncResult is STATUS_OK or a failure code. */
        void onStatus(String html, int asyncResult);
    }

    /**
     * The page was read and parsed into metadata.
     */
    static final int STATUS_OK = 0;
    /** The page could not be fetched. */
    static final int STATUS_UNREACHABLE = -1;
    /** The stream has no address a status page can be found beside. */
    static final int STATUS_NO_ADDRESS = -2;
    /** The page was fetched but holds no status line. */
    static final int STATUS_UNREADABLE = -3;

    /**
     * Bounds both the connect and each read, so a silent server fails after about ten seconds per
     * wait.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * A cap on the bytes read from the page, so an unexpectedly large response is not read whole.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    /** Optional: given the outcome (onStatus) and, after the callback, the metadata (onMetadata). */
    Callback listener;
    /** Optional: posted after the callback when the page could not be read. */
    Runnable failureTask;

    private String streamUri;
    /**
     * Starts as NO_ADDRESS and is overwritten on every path through doInBackground.
     */
    private int result = STATUS_NO_ADDRESS;

    public StreamMetadataTask(LoaderTaskCallback callback) {
        super(callback);
    }

    /** The status page beside the stream, null when the stream has no http address. */
    static URL statusPageUrl(String streamUri) {
        try {
            URI uri = new URI(streamUri.trim());
            if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
                return null;
            }
            return uri.resolve("7.html").toURL();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first argument is used; no argument or a null one gives NO_ADDRESS.
        streamUri = ((uris != null) && (uris.length > 0)) ? uris[0] : null;
        URL page = (streamUri != null) ? statusPageUrl(streamUri) : null;
        if (page == null) {
            result = STATUS_NO_ADDRESS;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 servers answer the status page only to browser-like clients
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Any response code other than 200 counts as unreachable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result = STATUS_UNREACHABLE;
                return null;
            }
            String body = readPage(connection.getInputStream());
            // The regex drops every tag, so a body of "<html><body>12,1,40,…</body></html>" leaves
            // the bare comma line for TrackMetadata.parse. A null parse marks the page unreadable.
            TrackMetadata md = TrackMetadata.parse(body.replaceAll("<[^>]*>", ""));
            result = (md != null) ? STATUS_OK : STATUS_UNREADABLE;
            return md;
        } catch (IOException e) {
            result = STATUS_UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The cap is checked before each read, so up to one more buffer can arrive, giving at
            // most 16384 + 4095 bytes.
            while ((out.size() < MAX_PAGE_BYTES) && ((n = in.read(buffer)) != -1)) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one char, so no byte sequence fails to decode.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(final TrackMetadata md) {
        super.onPostExecute(md);
        if (listener != null) {
            // onStatus always comes first, with the stream address as its first argument and the
            // code set in doInBackground.
            listener.onStatus(streamUri, result);
            if (md != null) {
                // md is final so that the posted Runnable can capture it; the listener field is
                // read only when the Runnable runs.
                postAfter(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMetadata(md);
                    }
                });
            }
        }
        // failureTask is posted on any failure, whether or not a listener is set.
        if ((md == null) && (failureTask != null)) {
            postAfter(failureTask);
        }
    }
}
