/*
 * Drives the paste link tab, fragment 1 of MainActivity, with the FailedDownloads shadow installed
 * so a test can choose the failure reason a download reports. It covers link validation, taking a
 * link from the clipboard, and a full download. In the download test a local HttpServer serves a
 * page with an og:video tag; the fragment fetches it in the background and queues the video URL
 * with the shadow DownloadManager. The queued id is then failed with ERROR_CANNOT_RESUME to check
 * the retry.
 */
package com.a4u.vdffb;

import static com.a4u.vdffb.Support.app;
import static com.a4u.vdffb.Support.downloads;
import static com.a4u.vdffb.Support.idle;
import static com.a4u.vdffb.Support.main;
import static com.a4u.vdffb.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;

import com.a4u.vdffb.fragment.PasteLinkFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FailedDownloads.class)
public class PasteLinkTest {
    private PasteLinkFragment fragment;
    private EditText link;

    /**
     * Support.main launches with storage granted, so the tab fragments exist by the time the page
     * is read.
     */
    private void open() {
        fragment = (PasteLinkFragment) main().fragments.get(1);
        link = fragment.getView().findViewById(R.id.et_link);
    }

    /**
     * idle runs whatever the click posted, so its effects can be read straight after.
     */
    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * An empty link and a link to another site both get the same error under the field, and
     * neither queues a download.
     */
    @Test
    public void downloadShowsAnErrorUnderTheFieldForAnEmptyOrForeignLink() {
        open();
        TextInputLayout field = fragment.getView().findViewById(R.id.til_link);
        for (String bad : new String[]{"", "https://video.example/watch?v=1"}) {
            link.setText(bad);
            click(R.id.btn_download);
            assertEquals("Enter a valid video link", String.valueOf(field.getError()));
        }
        assertEquals(0, downloads().getRequestCount());
    }

    /**
     * Paste takes only the first word of the clip, and only when it is a link to the expected
     * site. A foreign link leaves the field empty.
     */
    @Test
    public void pasteTakesOnlyASiteLinkFromTheClipboard() {
        open();
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://video.example/v other words"));
        click(R.id.btn_paste);
        assertEquals("", link.getText().toString());

        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://m.facebook.com/watch/?v=7 look"));
        click(R.id.btn_paste);
        assertEquals("https://m.facebook.com/watch/?v=7", link.getText().toString());
    }

    /**
     * Port 0 lets the server pick a free port. The path carries the site's name so the link passes
     * validation. The page is fetched off the main thread, so the test polls until one request is
     * queued, and the server is stopped in finally either way.
     */
    @Test
    public void downloadReadsTheOgVideoOfThePageQueuesItAndRetriesCannotResume() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = ("<html><head><meta property=\"og:video\" content=\"https://video.example/v.mp4\">"
                    + "</head></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        try {
            open();
            link.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/facebook.com/watch");
            click(R.id.btn_download);
            waitFor(() -> downloads().getRequestCount() == 1);
        } finally {
            server.stop(0);
        }
        // pendingDownloads maps each download id to its video URL.
        long id = fragment.pendingDownloads.keyAt(0);
        assertEquals("https://video.example/v.mp4", shadowOf(downloads().getRequest(id)).getUri().toString());

        // With ERROR_CANNOT_RESUME as the reported reason, the completion broadcast makes the
        // fragment drop the old id and queue the same URL again, which brings the request count to
        // 2.
        FailedDownloads.reason = DownloadManager.ERROR_CANNOT_RESUME;
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals(2, downloads().getRequestCount());
        assertNull(fragment.pendingDownloads.get(id));
        assertEquals("https://video.example/v.mp4", fragment.pendingDownloads.valueAt(0));
    }
}
