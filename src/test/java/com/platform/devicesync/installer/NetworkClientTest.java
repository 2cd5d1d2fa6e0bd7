/*
 * Tests NetworkClient against an EdgeServer whose per-host settings make hosts fail, slow down or
 * answer chunked. It covers how probes rate hosts and which host is selected, that fetchManifest
 * and downloadApk refuse without a selection, how the manifest fills a missing installer and
 * download page, and the download's progress and its need for a Content-Length.
 */
package com.platform.devicesync.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.platform.devicesync.installer.model.Manifest;
import com.platform.devicesync.installer.network.NetworkClient;
import com.platform.devicesync.installer.network.NetworkClient.Rating;

import edge.EdgeServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of NetworkClient: probe ratings and selection, the manifest, the download. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    private static final NetworkClient client = NetworkClient.INSTANCE;
    private EdgeServer server;

    @Before
    public void clearHost() {
        client.clearSelection();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    private Map<String, Rating> probe(File www, String... edgeSettings) throws Exception {
        server = new EdgeServer(www, edgeSettings);
        // A concurrent map, so callbacks from any thread can put into it. It is read only after
        // runProbes returns.
        Map<String, Rating> ratings = new ConcurrentHashMap<>();
        client.runProbes((host, rating) -> {
            ratings.put(host, rating);
            return Unit.INSTANCE;
        });
        return ratings;
    }

    @Test
    public void greenComesBeforeYellowAndTheFastestGreenWins() throws Exception {
        // With these settings the main host rates YELLOW and both edges GREEN. edge3, left
        // unslowed, is the one selected.
        Map<String, Rating> ratings = probe(Screen.www(true),
                "downloads.example=slow:40", "edge4.downloads.example=slow:100");

        assertEquals(Rating.YELLOW, ratings.get("downloads.example"));
        assertEquals(Rating.GREEN, ratings.get("edge4.downloads.example"));
        assertEquals(Rating.GREEN, ratings.get("edge3.downloads.example"));
        assertEquals("edge3.downloads.example", client.getSelectedHost());
    }

    @Test
    public void yellowIsChosenWhenNoneIsGreen() throws Exception {
        // Only the main host still answers, rated YELLOW, and it is selected.
        probe(Screen.www(true), "downloads.example=slow:70",
                "edge4.downloads.example=error:503", "edge3.downloads.example=error:503");

        assertEquals("downloads.example", client.getSelectedHost());
    }

    @Test
    public void allRedChoosesNoHost() {
        // The slowed edge3 fails too, so with all three failing runProbes throws IOException and
        // no host remains selected.
        assertThrows(IOException.class, () -> probe(Screen.www(true),
                "downloads.example=error:503", "edge4.downloads.example=error:503",
                "edge3.downloads.example=slow:10"));
        assertNull(client.getSelectedHost());
    }

    @Test
    public void noHostChosenRefusesManifestAndDownload() {
        assertThrows(IOException.class, client::fetchManifest);
        assertThrows(IOException.class, () -> client.downloadApk("https://downloads.example/apk/devicesync.apk",
                File.createTempFile("apk", null), percent -> Unit.INSTANCE));
    }

    @Test
    public void manifestInstallerFallsBackToTheAppAndDownloadPageIsOptional() throws Exception {
        File www = Screen.www(true);
        probe(www);
        Manifest full = client.fetchManifest();
        assertEquals(77, full.getInstaller().getVersionCode());
        assertEquals("https://downloads.example/", full.getDownloadPage());

        // Rewriting version.json with only an app entry makes the installer entry equal the app's
        // and the download page the empty string.
        Files.write(new File(www, "version.json").toPath(), ("{\"app\": {\"version_code\": 5, \"version_name\": \"1.0.5\","
                + " \"download_url\": \"https://downloads.example/apk/devicesync.apk\"}}").getBytes());
        // Fetching again picks up the rewritten file, so the manifest is not kept between calls.
        Manifest appOnly = client.fetchManifest();
        assertEquals(appOnly.getApp(), appOnly.getInstaller());
        assertEquals("", appOnly.getDownloadPage());
    }

    @Test
    public void downloadReportsProgressTo100AndNeedsAContentLength() throws Exception {
        File www = Screen.www(true);
        probe(www);
        File apk = File.createTempFile("apk", null);
        List<Integer> progress = new ArrayList<>();
        // The URL names an unprobed host, yet the saved bytes equal the served APK, and the last
        // progress report is 100.
        client.downloadApk("https://elsewhere.example/apk/devicesync.apk", apk, percent -> {
            progress.add(percent);
            return Unit.INSTANCE;
        });
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertArrayEquals(Files.readAllBytes(new File(www, "apk/devicesync.apk").toPath()), Files.readAllBytes(apk.toPath()));

        server.close();
        // Only the server is replaced; the earlier selection stays. The download therefore reaches
        // a chunked response without a Content-Length and must fail with a message naming that
        // header.
        server = new EdgeServer(www, "downloads.example=chunked", "edge4.downloads.example=chunked",
                "edge3.downloads.example=chunked");
        IOException missing = assertThrows(IOException.class, () -> client.downloadApk(
                "https://downloads.example/apk/devicesync.apk", apk, percent -> Unit.INSTANCE));
        assertTrue(missing.getMessage().contains("Content-Length"));
    }
}
