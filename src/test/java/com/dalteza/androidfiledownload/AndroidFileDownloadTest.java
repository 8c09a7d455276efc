/*
 * Drives the download plugin end to end under Robolectric. A local HTTP server serves fixed
 * bodies, the app's activity is built so Cordova creates its plugins, and each test calls the
 * plugin's downloadFile action with a URL, a file name and a timeout in milliseconds. Work the
 * plugin queues runs only when a test advances the main looper: start() only begins a download,
 * while download() also idles the looper. Results captures what the plugin sends, so a test can
 * check that exactly one result arrived with the expected status and message.
 */
package com.dalteza.androidfiledownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.cordova.hellocordova.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/** The download job through the plugin that Cordova registered from config.xml, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class AndroidFileDownloadTest {
    /**
     * Maps a request path to its body; the tests compare the saved file with the UTF-8 bytes of
     * these strings.
     */
    private static final Map<String, String> FILES = Map.of("/a.txt", "first file", "/b.bin", "second, longer file");

    /** Records what the plugin sends, as Cordova's bridge would pass it to the web code. */
    private static class Results extends CallbackContext {
        /**
         * Holds every result in the order it was sent; assertSent expects exactly one.
         */
        final List<PluginResult> sent = new ArrayList<>();

        Results() {
            // With sendPluginResult overridden below, results are only recorded here and never
            // reach a web view, so none is passed.
            super("download", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            sent.add(result);
        }
    }

    private HttpServer server;
    private MainActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = FILES.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The exact length is declared before the body is written, so the client knows
                // where the body ends.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        // Granted at install on a phone, as the manifest declares it; the app's start needs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // setup() takes the activity through create, start and resume, so Cordova loads its
        // configuration and plugin list.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view is read by reflection through the activity's appView field.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        // Asking the plugin manager for the plugin by name creates it if it has not been created
        // yet.
        plugin = appView.getPluginManager().getPlugin("AndroidFileDownload");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Binds a free port and releases it before returning, so connections to this URL find nothing
     * listening.
     */
    private static String unreachableUrl(String path) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    /**
     * Arguments go in the order URL, file name, timeout. The looper is not advanced here, so the
     * queued download has not yet run when this returns.
     */
    private Results start(String url, String name, String timeoutMs) throws JSONException {
        Results results = new Results();
        assertTrue(plugin.execute("downloadFile", new JSONArray().put(url).put(name).put(timeoutMs), results));
        return results;
    }

    private Results download(String url, String name, String timeoutMs) throws JSONException {
        Results results = start(url, name, timeoutMs);
        // Runs every main-looper task that is already due, including the posted download and its
        // completion broadcast; tasks delayed into the future, such as a timeout, stay pending.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    private static void assertSent(Results results, PluginResult.Status status, String message) {
        assertEquals(1, results.sent.size());
        // getStatus() returns an int, so the expected enum is compared by its ordinal.
        assertEquals(status.ordinal(), results.sent.get(0).getStatus());
        assertEquals(message, results.sent.get(0).getStrMessage());
    }

    private static File downloaded(String name) {
        // The public Downloads directory inside Robolectric's sandboxed storage, which is where
        // these tests expect the plugin to save files.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void servedFilesLandInDownloads() throws Exception {
        for (String name : new String[] {"a.txt", "b.bin"}) {
            assertSent(download(url("/" + name), name, "10000"), PluginResult.Status.OK, "Download Complete");
            assertArrayEquals(FILES.get("/" + name).getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(downloaded(name).toPath()));
        }
    }

    @Test
    public void httpErrorStatusGivesGenericError() throws Exception {
        // The server answers a path it does not know with 404, and the plugin reports that only as
        // a generic error.
        assertSent(download(url("/missing.txt"), "missing.txt", "10000"),
                PluginResult.Status.ERROR, "Error downloading file");
    }

    @Test
    public void existingFileIsReported() throws Exception {
        File file = downloaded("a.txt");
        // The Downloads directory may not exist yet in a fresh sandbox.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "kept");

        assertSent(download(url("/a.txt"), "a.txt", "10000"), PluginResult.Status.ERROR, "File already exists");
        // The earlier contents must survive, so the existing file was not overwritten.
        assertEquals("kept", Files.readString(file.toPath()));
    }

    @Test
    public void unreachableServerIsCancelledAfterTimeout() throws Exception {
        // Idling alone sends nothing here, because the unreachable download is still pending and
        // its 3000 ms timeout has not yet passed.
        Results results = download(unreachableUrl("/a.txt"), "a.txt", "3000");
        assertTrue(results.sent.isEmpty());

        // Moving the clock forward by the full timeout fires the plugin's timeout task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertSent(results, PluginResult.Status.ERROR, "Due to some network issue failed to download a.txt");
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A count of zero shows the plugin removed the stuck request when it timed out.
        assertEquals(0, Shadow.<ShadowDownloadManager>extract(downloadManager).getRequestCount());
    }

    @Test
    public void downloadsStartedTogetherAnswerTheirOwnCallers() throws Exception {
        Results first = start(url("/a.txt"), "a.txt", "3000");
        // The first download runs; the others start before its completion is reported.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Both downloads start while the first one's completion is still pending, so each result
        // must go to the callback that started that download.
        Results second = start(url("/b.bin"), "b.bin", "3000");
        Results unreachable = start(unreachableUrl("/c.txt"), "c.txt", "3000");

        // Runs the queued downloads and advances past the 3000 ms timeout, which cancels the
        // unreachable one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertSent(first, PluginResult.Status.OK, "Download Complete");
        assertSent(second, PluginResult.Status.OK, "Download Complete");
        assertSent(unreachable, PluginResult.Status.ERROR, "Due to some network issue failed to download c.txt");
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // execute returns false for an action the plugin does not know.
        assertFalse(plugin.execute("uploadFile", new JSONArray(), new Results()));
    }
}
