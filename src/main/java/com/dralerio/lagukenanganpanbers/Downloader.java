/*
 * Fetches and parses a live stream's status line off the main thread. doInBackground builds the
 * page URL from the stream's, reads the start of the page and parses its seven comma-separated
 * fields; on any failure it returns null and records why in failureReason. onPostExecute reads
 * that reason on the main thread and calls the callback. Because url and failureReason carry state
 * from the background step to that one, a task serves a single execute.
 */
package com.dralerio.lagukenanganpanbers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the SHOUTcast status page "/7.html" of a live stream's host
 * ({@code <body>current,status,peak,max,unique,bitrate,song title</body>}) into a DownloadResult. Its one
 * parameter is the stream's URL. On failure the callback hears the reason first and then gets
 * DownloadResult.empty().
 */
final class Downloader extends PendingTask<String, DownloadResult> {

    /** The URL gives no status page, or the page is not one. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The host could not be read from (a passing failure). */
    private static final int CONNECTION_FAILED = -2;
    /** The host answers, but with an HTTP error instead of the page. */
    static final int NO_STATUS_PAGE = -3;

    /**
     * Applies to both connecting and each read, so a silent host ends as CONNECTION_FAILED and the
     * task does not hang.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is a line; more than this is something else (such as the stream itself). */
    private static final int MAX_PAGE_CHARS = 8192;

    /** Told how reading the status page ended. */
    interface DownloadCallback {

        void onDownloaded(DownloadResult result);

        /** url is the stream's URL; reason is one of Downloader's negative reasons. */
        void onDownloadFailed(String url, int reason);
    }

    private final DownloadCallback callback;
    private String url;
    private int failureReason;

    Downloader(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast server sends the status page only to browsers, and the stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any code other than 200 counts as NO_STATUS_PAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failureReason = NO_STATUS_PAGE;
                return null;
            }
            DownloadResult result = parse(read(connection));
            if (result == null) {
                failureReason = NOT_A_STATUS_PAGE;
            }
            return result;
        } catch (MalformedURLException e) {
            failureReason = NOT_A_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            // Timeouts and refused connections end here too, because they are IOExceptions.
            failureReason = CONNECTION_FAILED;
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // On failure the callback gets both calls, the reason first, so a caller that only waits
        // for onDownloaded always gets an answer.
        if (result != null) {
            callback.onDownloaded(result);
        } else {
            callback.onDownloadFailed(url, failureReason);
            callback.onDownloaded(DownloadResult.empty());
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            int count;
            // The size check comes before each read, so the text can grow to one buffer past the
            // limit (8192 + 1024 characters) before the loop ends; the rest is never read.
            while (page.length() <= MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        }
        return page.toString();
    }

    /** The figures in the page's body, null when the page has none. */
    private static DownloadResult parse(String page) {
        // Tags are searched in a lower-cased copy so that "<BODY>" matches too. The fields are cut
        // from the page as received, so the song title keeps its case.
        String lowerCase = page.toLowerCase(Locale.US);
        int bodyTag = lowerCase.indexOf("<body>");
        int start = bodyTag + "<body>".length();
        int end = lowerCase.indexOf("</body>", start);
        // start is computed even without a body tag, but it is used only after this check.
        if (bodyTag == -1 || end == -1) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "3,1,10,100,2,128,Artist - Song, Live"
        // gives the title "Artist - Song, Live".
        String[] fields = page.substring(start, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            // If any of the first six fields is not a whole number, even an empty one, the page
            // counts as unreadable.
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
