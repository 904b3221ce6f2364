package oblanix.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per start intent over HTTP, one at a time, into a part file that is renamed
 * to the target path when complete. Progress and the result go out as local broadcasts that carry
 * the request's uri, path, cache file name and auto-play extras back. A CANCEL intent stops the
 * running download of its uri and any queued one requested at or before its timestamp.
 */
public class FileDownloader extends IntentService {

    /** Progress broadcasts are at least this far apart. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /**
     * The latest CANCEL timestamp by uri. Written on the main thread, read by the worker while it
     * downloads, hence a concurrent map.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Takes a cancel request as soon as it arrives, on the main thread, since the worker runs one
     * download at a time and would only see it after the current one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "oblanix.app.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("oblanix.app.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without a timestamp cancels everything requested up to the moment it
                // arrives.
                long timestamp = intent.getLongExtra("oblanix.app.extra.TIMESTAMP", System.currentTimeMillis());
                Long cancelTime = cancelTimes.get(fromUri);
                // Only the latest cancel time is kept, so an older cancel that arrives late does
                // not undo a newer one.
                if (cancelTime == null || cancelTime < timestamp) {
                    cancelTimes.put(fromUri, timestamp);
                }
            }
        }
        // The cancel intent is queued too, where it does nothing, so that the service still stops
        // only after the last intent it was started with.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request is cancelled only if it was made at or before the cancel. For example, after a
        // cancel at 1000, a request stamped 1000 is skipped and one stamped 1001 runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Downloads come without an action; a cancel was handled in onStartCommand
        if (intent == null || intent.getAction() != null) return;

        String fromUri = intent.getStringExtra("oblanix.app.extra.FROM_URI");
        String toPath = intent.getStringExtra("oblanix.app.extra.TO_PATH");
        // A request without a timestamp counts as 0, so any cancel recorded for its uri with a
        // time of 0 or more skips it.
        long timestamp = intent.getLongExtra("oblanix.app.extra.TIMESTAMP", 0L);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            // An invalid request is reported with a null error message.
            broadcastError(intent, null);
            return;
        }

        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(createBroadcast(intent, "oblanix.app.FileDownloader.broadcast.CANCELLED"));
            return;
        }

        File file = new File(toPath);
        // Unless OVERWRITE is set, an existing target is reported as downloaded and nothing is
        // fetched.
        if (!intent.getBooleanExtra("oblanix.app.extra.OVERWRITE", false) && file.exists()) {
            broadcastManager.sendBroadcast(createBroadcast(intent, "oblanix.app.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }

        broadcastManager.sendBroadcast(createBroadcast(intent, "oblanix.app.FileDownloader.broadcast.DOWNLOADING"));

        // The data goes into a separate part file, so the target path only ever holds a complete
        // download.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String acceptHeader = intent.getStringExtra("oblanix.app.extra.ACCEPT_HEADER");
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Any status outside 2xx is an error, including redirects the connection did not
            // follow.
            if (responseCode < 200 || responseCode > 299) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            String mimeType = getMimeType(connection.getContentType());
            List<String> unacceptable = intent.getStringArrayListExtra("oblanix.app.extra.UNACCEPTABLE_MIME_TYPES");
            // A response with no Content-Type has an empty type and passes this check.
            if (unacceptable != null && mimeType.length() > 0) {
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            // An unknown length (-1) becomes 0, so a TOTAL_BYTES of 0 means the size is unknown.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0L;
            long progressTime = SystemClock.elapsedRealtime();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel takes effect within one read. The bytes
                    // from that read are dropped.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = SystemClock.elapsedRealtime();
                    // elapsedRealtime is monotonic, so changes to the wall clock do not bunch or
                    // stall progress broadcasts.
                    if (now - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        progressTime = now;
                        Intent progressIntent = createBroadcast(intent, "oblanix.app.FileDownloader.broadcast.PROGRESS");
                        progressIntent.putExtra("oblanix.app.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("oblanix.app.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                // A cancelled download leaves no part file behind.
                partFile.delete();
                broadcastManager.sendBroadcast(createBroadcast(intent, "oblanix.app.FileDownloader.broadcast.CANCELLED"));
                return;
            }

            // The old target is deleted before the rename. If either step fails, the IOException
            // path deletes the part file and reports an error.
            if ((file.exists() && !file.delete()) || !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }

            broadcastManager.sendBroadcast(createBroadcast(intent, "oblanix.app.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            e.printStackTrace();
            partFile.delete();
            // getMessage can be null, so toString is used as the fallback text.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The type and subtype of a Content-Type header, without its parameters; "" for null.
     */
    private static String getMimeType(String contentType) {
        if (contentType == null) return "";
        int index = contentType.indexOf(';');
        // For example, "audio/mpeg; charset=UTF-8" gives "audio/mpeg".
        return (index >= 0 ? contentType.substring(0, index) : contentType).trim();
    }

    /**
     * A result broadcast carrying the request's uri, path, cache file name and auto-play extras.
     */
    private Intent createBroadcast(Intent request, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("oblanix.app.extra.FROM_URI", request.getStringExtra("oblanix.app.extra.FROM_URI"));
        intent.putExtra("oblanix.app.extra.TO_PATH", request.getStringExtra("oblanix.app.extra.TO_PATH"));
        intent.putExtra("oblanix.app.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("oblanix.app.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("oblanix.app.extra.AUTOPLAY", request.getBooleanExtra("oblanix.app.extra.AUTOPLAY", false));
        // The auto-play PendingIntent is copied only when the request carried one.
        PendingIntent autoplayIntent = request.getParcelableExtra("oblanix.app.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("oblanix.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(request, "oblanix.app.FileDownloader.broadcast.ERROR");
        intent.putExtra("oblanix.app.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
