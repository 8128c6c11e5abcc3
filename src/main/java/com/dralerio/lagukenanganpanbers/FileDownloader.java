/*
 * Queues download requests on one worker thread and streams each into a ".part" file beside its
 * target, which is renamed only once complete. onStartCommand, on the main thread, records CANCEL
 * times in cancelTimes. onHandleIntent, on the worker, checks those times before starting and
 * after each buffer read, together with the stopped flag that onDestroy sets. Every answer is a
 * local broadcast whose action is the prefix plus the result and whose extras copy the request, so
 * a receiver can match answers to its requests.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP for AudioCacheService. It answers with
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each carrying the request's extras: FROM_URI, TO_PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME, TIMESTAMP and the rest. An answer whose MIME type is in
 * UNACCEPTABLE_MIME_TYPES is refused; without OVERWRITE an existing file at TO_PATH is kept. The
 * CANCEL action stops the downloads of its FROM_URI requested before it, also the one that runs.
 */
public class FileDownloader extends CacheWorkerService {

    /**
     * Every action and extra name is this prefix plus a suffix, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.sampledev.lagukenanganpanbers.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Progress answers go out at most once per half second, however fast the buffers arrive.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Time of the latest CANCEL of each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The system creates a service through its public no-argument constructor; the name labels the
     * worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, at once, because the download it stops holds the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without a timestamp takes the time it arrived, so it stops every earlier
        // request for its URI.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The CANCEL is passed on anyway, so it is queued and counted among the starts after which
        // the service ends.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // A request cancelled while it waited in the queue ends here, before any connection is
        // opened.
        if (isCancelled(request)) {
            answer("CANCELLED", request);
            return;
        }
        // Without OVERWRITE, an existing target is reported as DOWNLOADED at once, without looking
        // at its contents.
        if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            answer("DOWNLOADED", request);
            return;
        }
        answer("DOWNLOADING", request);
        // Bytes go to the ".part" file and reach the target path only through the rename, so this
        // service never leaves a half-written target.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(request.getStringExtra(EXTRA_FROM_URI));
            connection = (HttpURLConnection) url.openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx code is accepted; a 404 becomes the ERROR message "HTTP 404 Not Found"
            // through the catch below.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // A missing Content-Type becomes "null". Parameters are dropped and the type is
            // lower-cased, so "Audio/MPEG; charset=x" compares as "audio/mpeg" and list entries
            // must be lower-case to match.
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim()
                    .toLowerCase(Locale.ROOT);
            List<String> unacceptable =
                    request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            target.getParentFile().mkdirs();
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            long progress = 0;
            long lastReport = System.currentTimeMillis();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel or a stop ends the download within one
                    // 8192-byte buffer; the bytes just read are not written.
                    cancelled = stopped || isCancelled(request);
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = System.currentTimeMillis();
                        Intent intent = newAnswer("PROGRESS", request);
                        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
                        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        send(intent);
                    }
                }
            }
            if (cancelled) {
                // The partial file is removed and the target is left as it was.
                part.delete();
                answer("CANCELLED", request);
            } else if (part.renameTo(target)) {
                answer("DOWNLOADED", request);
            } else {
                // A failed rename is turned into an IOException so that it takes the ERROR path.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Any failure after DOWNLOADING, from connecting to renaming, removes the partial file
            // and reports ERROR with the exception's message.
            part.delete();
            Intent intent = newAnswer("ERROR", request);
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            send(intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request stamped 1000 is stopped by a CANCEL stamped 1500, while one stamped 2000 is
        // not. A request without TIMESTAMP counts as 0, so any CANCEL of its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    private void answer(String result, Intent request) {
        send(newAnswer(result, request));
    }

    private Intent newAnswer(String result, Intent request) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        // Copying all of the request's extras is how the answer carries FROM_URI, TO_PATH and the
        // other request fields back.
        intent.putExtras(request);
        return intent;
    }
}
