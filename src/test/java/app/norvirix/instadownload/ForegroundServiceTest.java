/*
 * Runs ForegroundService against a local HttpServer that serves post pages carrying og:type and
 * og: media meta tags, plus the media bytes those tags point to, and counts every request path in
 * hits. Links arrive through the clipboard. pump advances the main looper and records each
 * notification's title, text and progress in seen, so short-lived progress states can be checked
 * afterwards. The first test turns the service on from the main screen's switch, saves a photo and
 * checks that copying the same link again fetches nothing. The second walks through failing links,
 * a video and a media url without an extension.
 */
package app.norvirix.instadownload;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    HttpServer server;
    String base;
    Map<String, byte[]> pages = new HashMap<>();
    Map<String, Integer> hits = new HashMap<>();
    Set<String> seen = new LinkedHashSet<>();
    /**
     * Random content seeded by the length, so saved files can be compared byte for byte with what
     * was served.
     */
    byte[] jpg = bytes(50000), mp4 = bytes(30000);
    File dir;
    ServiceController<ForegroundService> service;

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * Registers a page under /p/<id>/; prop selects the og:image or og:video tag that carries the
     * media url.
     */
    void page(String id, String type, String prop, String url) {
        pages.put("/p/" + id + "/", ("<html><head><meta property=\"og:type\" content=\"" + type + "\"><meta property=\"og:" + prop
                + "\" content=\"" + url + "\"></head></html>").getBytes());
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        page("ABC123", "instapp:photo", "image", base + "/m/pic.jpg?se=1");
        page("VID1", "video", "video", base + "/m/clip.mp4?se=1");
        // a.jpg?x has 7 characters, under the 10 the service accepts.
        page("SHORT", "instapp:photo", "image", "a.jpg?x");
        // No body is registered for gone.jpg, so the server answers 404.
        page("GONE", "instapp:photo", "image", base + "/m/gone.jpg?se=1");
        pages.put("/m/pic.jpg", jpg);
        pages.put("/m/clip.mp4", mp4);
        // The last segment of this media url has neither a query mark nor a dot.
        page("PLAIN", "video", "video", base + "/m/clip");
        pages.put("/m/clip", mp4);
        // A single handler serves every path: known paths get 200 with their body, all others 404,
        // and both are counted.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = pages.get(path);
            // Handlers run on the server's own thread, so every access to hits is synchronized.
            synchronized (hits) {
                hits.merge(path, 1, Integer::sum);
            }
            // A length of -1 means the response has no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The folder where saved files are expected.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "InstaDownload");
    }

    @After
    public void stop() {
        // Both are torn down after every test, so no test inherits the service or the server.
        if (service != null) service.destroy();
        server.stop(0);
    }

    int hits(String path) {
        synchronized (hits) {
            return hits.getOrDefault(path, 0);
        }
    }

    void copy(String url) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", url));
    }

    /** Runs the main looper task by task, noting every notification shown, until done or ms pass. */
    boolean pump(long ms, BooleanSupplier done) throws Exception {
        // Deadline in nanoseconds: 300 ms becomes 300,000,000 ns.
        long end = System.nanoTime() + ms * 1000000;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            // When nothing is queued, sleeping lets the service's background work post its
            // results.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            // Snapshots every current notification after each task, so a progress state that is
            // later replaced is still recorded; LinkedHashSet drops repeats and keeps first-seen
            // order.
            for (Notification n : shadowOf(nm).getAllNotifications())
                seen.add(n.extras.get(Notification.EXTRA_TITLE) + "|" + n.extras.get(Notification.EXTRA_TEXT) + "|"
                        + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        // Returns the condition's final state, which is false when time ran out.
        return done.getAsBoolean();
    }

    @Test
    public void switchOnThenCopiedPhotoLinkIsSaved() throws Exception {
        NorvirixActivity main = Robolectric.buildActivity(NorvirixActivity.class).setup().get();
        // The condition never holds, so this just lets the main screen's startup work run for 300
        // ms.
        pump(300, () -> false);
        main.findViewById(R.id.switch_compat2).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // Built from the captured intent, since Robolectric only records the start request.
        service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        // Notification 101 is the on notification with its STOP action.
        Notification on = shadowOf(nm).getNotification(101);
        assertEquals("InstaDownload is on", on.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("STOP", on.actions[0].title);

        // The saved name joins the media file's base name, the post id and the extension: pic.jpg
        // on post ABC123 gives pic_ABC123.jpg.
        copy(base + "/p/ABC123/?igsh=x");
        File saved = new File(dir, "pic_ABC123.jpg");
        assertTrue(pump(10000, () -> ShadowToast.showedToast("Photo is saved")));
        assertArrayEquals(jpg, Files.readAllBytes(saved.toPath()));
        // Progress reached 100 of 100, then a completed notification with no progress bar (0/0).
        assertTrue(seen.contains("InstaDownload|Downloading Photo|100/100"));
        assertTrue(seen.contains("Download Completed|click to view saved gallery|0/0"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        pump(200, () -> false);
        // A short pump lets the main screen put the new photo first in its list.
        assertEquals(saved.getAbsolutePath(), main.images.get(0).path);

        int toasts = ShadowToast.shownToastCount();
        // The same link again: the page is not fetched a second time and no toast appears.
        copy(base + "/p/ABC123/?igsh=x");
        pump(1500, () -> false);
        assertEquals(1, hits("/p/ABC123/"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void videoAndFailingLinks() throws Exception {
        service = Robolectric.buildService(ForegroundService.class).create();
        // a page that cannot be fetched: nothing follows
        copy(base + "/p/NOPAGE/?igsh=x");
        // NOPAGE has no body, so the page request gets 404; only the attempt is checked, and the
        // pump after it lets any follow-up show before the next link.
        assertTrue(pump(5000, () -> hits("/p/NOPAGE/") == 1));
        pump(300, () -> false);
        // a media url under 10 characters
        copy(base + "/p/SHORT/?igsh=x");
        // The 7-character url fails the length check.
        assertTrue(pump(5000, () -> ShadowToast.showedToast("Invalid url")));
        // the media host answers 404: the progress notification is cancelled
        copy(base + "/p/GONE/?igsh=x");
        // A 404 on the media ends this link after its progress notification at 0/0 was shown.
        assertTrue(pump(5000, () -> ShadowToast.showedToast("Invalid url or no working internet")));
        assertTrue(seen.contains("InstaDownload|Downloading Photo|0/0"));
        // Only one notification is left once the progress one is cancelled.
        assertEquals(1, shadowOf(nm).size());
        // Two toasts so far, one for SHORT and one for GONE; NOPAGE added none.
        assertEquals(2, ShadowToast.shownToastCount());
        // No partial file is left behind after the failures.
        assertEquals(0, dir.list().length);

        copy(base + "/p/VID1/?igsh=x");
        assertTrue(pump(5000, () -> ShadowToast.showedToast("Video is saved")));
        // clip.mp4 on post VID1 gives clip_VID1.mp4.
        assertArrayEquals(mp4, Files.readAllBytes(new File(dir, "clip_VID1.mp4").toPath()));
        assertTrue(seen.contains("InstaDownload|Downloading Video|100/100"));

        // a media url whose name has no query mark and no dot
        copy(base + "/p/PLAIN/?igsh=x");
        // The fourth toast overall: the two failures, the video, then this one.
        assertTrue(pump(5000, () -> ShadowToast.shownToastCount() == 4));
        assertEquals("Video is saved", ShadowToast.getTextOfLatestToast());
        // With no dot, the saved name gets no extension: clip followed by _PLAIN.
        assertArrayEquals(mp4, Files.readAllBytes(new File(dir, "clip_PLAIN").toPath()));
    }
}
