/*
 * Runs Downloader against a loopback server and records, in order in heard, what its callback
 * reports: a result on success, or the failed URL and a reason code on failure. serve starts the
 * server for one case and returns the stream URL, and download runs the task to its end and then
 * idles the main looper so callbacks delivered there have run before the asserts.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private HttpServer server;
    private final List<Object> heard = new ArrayList<>();

    /** Serves page as /7.html the way a SHOUTcast server does: to browsers only, others get the stream. */
    private String serve(final int status, final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The page goes only to a User-Agent containing "Mozilla", so a parsed result also
            // shows that the downloader sends such an agent.
            boolean statusPage = exchange.getRequestURI().getPath().equals("/7.html") && agent != null && agent.contains("Mozilla");
            byte[] body = (statusPage ? page : "ICY stream bytes").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statusPage ? status : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URL names the stream, not /7.html, so the downloader has to reach the status page
        // from it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live.wav";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void download(String url) throws Exception {
        Downloader task = new Downloader(new Downloader.DownloadCallback() {
            @Override
            public void onDownloaded(DownloadResult result) {
                heard.add(result);
            }

            @Override
            public void onDownloadFailed(String failedUrl, int reason) {
                heard.add(failedUrl);
                heard.add(reason);
            }
        });
        task.execute(url);
        // Blocks until the background work is done.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheFiguresAndTheSongTitleOfTheStatusPage() throws Exception {
        // Six comma-separated numbers, then the song title, which keeps its own comma.
        download(serve(200, "<html><BODY>3,1,12,100,5,128,Panbers - Gereja Tua, live</BODY></html>"));

        assertEquals(1, heard.size());
        DownloadResult result = (DownloadResult) heard.get(0);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(12, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Panbers - Gereja Tua, live", result.getSongTitle());
    }

    @Test
    public void failuresGiveTheirReasonThenTheEmptyResult() throws Exception {
        String url = serve(404, "not here");
        // A 404 status gives reason -3.
        download(url);
        server.stop(0);
        server = null;
        String brokenPage = serve(200, "<html><body>3,1,12</body></html>");
        // A page with only three fields gives reason -1.
        download(brokenPage);
        server.stop(0);
        server = null;
        // With the server stopped, the connection fails and gives reason -2; every failure is
        // followed by an onDownloaded call with the empty result.
        download(brokenPage);

        assertEquals(List.of(url, -3, DownloadResult.empty(), brokenPage, -1, DownloadResult.empty(),
                brokenPage, -2, DownloadResult.empty()), heard);
        // The empty result is one shared instance, not just an equal one.
        assertSame(DownloadResult.empty(), heard.get(8));
    }
}
