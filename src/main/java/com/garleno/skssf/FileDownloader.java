/*
 * Runs download requests one after another on IntentService's single worker thread. CANCEL
 * requests are recorded at once on the main thread in cancelTimes, so a running download sees them
 * between buffer reads. Each request first checks for an earlier cancel and an existing target. It
 * then connects, checks the status code and MIME type, streams the body to the part file with
 * throttled PROGRESS broadcasts, and renames that file. Every outcome is built through
 * broadcast(), so listeners can match events to requests by FROM_URI and TIMESTAMP.
 */
package com.garleno.skssf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and tells how it goes
 * through local broadcasts com.garleno.skssf.FileDownloader.broadcast.DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR. Each carries FROM_URI, TO_PATH, TIMESTAMP and the request's
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 *
 * The request's ACCEPT_HEADER is sent as the Accept header; an answer whose MIME type is one of
 * UNACCEPTABLE_MIME_TYPES is refused with ERROR. The body goes to TO_PATH + ".part" first and is
 * renamed to TO_PATH when complete, so a file at TO_PATH is always a whole download; with OVERWRITE
 * false an existing TO_PATH is reported DOWNLOADED without fetching it again.
 *
 * Action CANCEL (FROM_URI, TIMESTAMP) stops the running download of FROM_URI and cancels the
 * queued ones that were requested at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.garleno.skssf.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.garleno.skssf.FileDownloader.broadcast.";
    /**
     * Prefix for every extra key, in requests and in broadcasts alike.
     */
    private static final String EXTRA = "com.garleno.skssf.extra.";

    /** The least time between two PROGRESS broadcasts, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * uri → TIMESTAMP of its latest CANCEL. Filled on the main thread as soon as a CANCEL arrives,
     * read by the download running on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL must not wait behind the download it stops, so it is noted here at once.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A missing TIMESTAMP defaults to now, which cancels every request for that uri
                // made up to this moment; a later CANCEL overwrites the earlier time.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL is still passed to IntentService so it is counted among the started requests;
        // onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel applies to requests stamped at or before its time: a cancel at 1000 stops
        // requests stamped 900 or 1000, but not one stamped 1100.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // The default of 0 means any CANCEL of the uri also cancels a request that carries no
        // timestamp.
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            send(intent, "CANCELLED");
            return;
        }
        final File file = new File(toPath);
        // Without OVERWRITE, an existing file is taken as a finished download; this holds because
        // only a complete part file is ever renamed to toPath.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(intent, "DOWNLOADED");
            return;
        }
        send(intent, "DOWNLOADING");
        // Writing to a separate .part file means a failed or cancelled download never leaves a
        // partial file at toPath.
        final File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request; any code other than 200, including 206 or a
            // redirect that was not followed, is reported as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, getString(R.string.download_http_error, code, uri));
                return;
            }
            String contentType = connection.getContentType();
            // Parameters after ';' are dropped and case is folded, so "Text/HTML; charset=utf-8"
            // becomes "text/html"; entries in UNACCEPTABLE_MIME_TYPES only match as lowercase bare
            // types.
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                sendError(intent, getString(R.string.download_unacceptable_type, mimeType, uri));
                return;
            }
            // getContentLength returns -1 when the length is unknown; clamping it sends
            // TOTAL_BYTES 0 in that case.
            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each chunk is written, so a cancel takes effect within one
                    // read of arriving, and the chunk just read is discarded.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Because lastProgress starts at 0, the first chunk always broadcasts; after
                    // that at most one PROGRESS goes out per 500 ms, so chunks at 10, 300 and 600
                    // ms broadcast at 10 and 600.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                send(intent, "CANCELLED");
                return;
            }
            // A final PROGRESS with the full count is sent so listeners see the end total even
            // when the last chunks fell inside the throttle window.
            sendProgress(intent, done, total);
            // A failed rename becomes an IOException, so the catch below removes the part file and
            // reports ERROR.
            if (!partFile.renameTo(file)) {
                throw new IOException(getString(R.string.download_rename_failed, toPath));
            }
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            partFile.delete();
            sendError(intent, e.toString());
        } finally {
            // disconnect runs on every path, including the early returns for a bad status code or
            // MIME type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the request's identifying and autoplay extras into each event, so a listener can tie
     * the event to its request and start autoplay without keeping its own state.
     */
    private Intent broadcast(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "TIMESTAMP", request.getLongExtra(EXTRA + "TIMESTAMP", 0));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void send(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, event));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcast(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
