/*
 * Drives the ApkUpdater plugin's downloadAndInstall through the web layer against a small HTTP
 * server on the loopback address. Robolectric's package manager plays the system: it holds the
 * installed app's signer, whether unknown-source installs are allowed, and what parsing the
 * downloaded file yields. A run ends in one of two ways. Either an installer intent is started and
 * the file is kept in the cache, or the call fails, no activity is started and no file is left
 * behind.
 */
package com.fenrefen.uax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterPluginTest {
    /**
     * All zero bytes; only the length matters, as the expected file size and the progress totals.
     */
    private static final byte[] APK = new byte[50_000];
    private static final Signature OURS = new Signature(new byte[] {1, 2, 3});
    private static final Signature THEIRS = new Signature(new byte[] {4, 5, 6});

    private HttpServer server;
    private WebLayer web;
    private ShadowPackageManager pm;
    private File apkFile;

    @Before
    public void setUp() throws Exception {
        // The update server, on this machine: /update redirects to /files/uax.apk.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", exchange -> {
            exchange.getResponseHeaders().add("Location", "/files/uax.apk");
            // A length of -1 sends the redirect with no body, so the success test passes only if
            // the download follows the Location header.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/files/uax.apk", exchange -> {
            // The declared length is what the final progress event's totalBytes must equal.
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        web = new WebLayer();
        pm = shadowOf(web.activity.getPackageManager());
        // The plugin is expected to write the download here; archiveIs registers parse results for
        // this exact path.
        apkFile = new File(web.activity.getCacheDir(), "uax-update.apk");
        // The system's part: the installed app's signer.
        pm.getInternalMutablePackageInfo("com.fenrefen.uax").signingInfo = signedBy(OURS);
    }

    @After
    public void tearDown() {
        server.stop(0);
        pm.setCanRequestPackageInstalls(false);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    /** The system's part: what parsing the downloaded archive gives. */
    private void archiveIs(String packageName, Signature signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signingInfo = signedBy(signer);
        // Parse info is keyed by absolute path, so it applies only to the file at apkFile.
        pm.setPackageArchiveInfo(apkFile.getAbsolutePath(), archive);
    }

    private JSONObject download(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return web.call("ApkUpdater", "downloadAndInstall", new JSONObject().put("url", url));
    }

    @Test
    public void downloadsThroughTheRedirectReportsProgressAndStartsTheInstaller() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        archiveIs("com.fenrefen.uax", OURS);
        // Posted without waiting for an answer; only the callback id is needed, since every
        // progress event later arrives under it.
        String listener = web.post("ApkUpdater", "addListener", new JSONObject().put("eventName", "downloadProgress"));

        JSONObject answer = download("/update");

        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals("installing", answer.getJSONObject("data").getString("status"));
        JSONObject last = null;
        // Keeps the last event for the listener, which after a full download must report 100
        // percent of 50,000 bytes.
        for (JSONObject message : web.received) {
            if (listener.equals(message.getString("callbackId"))) last = message.getJSONObject("data");
        }
        assertEquals(100, last.getInt("percent"));
        assertEquals(APK.length, last.getLong("downloadedBytes"));
        assertEquals(APK.length, last.getLong("totalBytes"));
        // Pops the first activity started since the test began, which must be the installer.
        Intent install = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is exposed through the app's FileProvider under its cache root rather than as a
        // file path.
        assertEquals("content://com.fenrefen.uax.fileprovider/cache/uax-update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(APK.length, apkFile.length());
    }

    @Test
    public void withoutTheInstallGrantOpensTheSettingsScreenAndDownloadsNothing() throws Exception {
        // The grant is not set here, so the call stops at the permission check: the answer carries
        // a status rather than an error, and no file is written.
        JSONObject answer = download("/update");

        assertEquals("permission_required", answer.getJSONObject("data").getString("status"));
        Intent settings = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.fenrefen.uax", settings.getDataString());
        assertFalse(apkFile.exists());
    }

    @Test
    public void rejectsAMissingUrlAnHttpErrorAndAForeignOrOtherwiseSignedApk() throws Exception {
        JSONObject noUrl = web.call("ApkUpdater", "downloadAndInstall", new JSONObject());
        assertEquals("Falta la URL del APK", noUrl.getJSONObject("error").getString("message"));

        // Without the grant, every later call would stop at permission_required instead of
        // reaching the HTTP and signature checks.
        pm.setCanRequestPackageInstalls(true);
        JSONObject notFound = download("/missing");
        assertTrue(notFound.getJSONObject("error").getString("message").contains("Error HTTP 404"));

        // Same signer but a different package name must be refused and the downloaded file
        // removed.
        archiveIs("com.example.other", OURS);
        assertFalse(download("/update").getBoolean("success"));
        assertFalse(apkFile.exists());

        // Right package with a different signer: also refused and removed.
        archiveIs("com.fenrefen.uax", THEIRS);
        assertFalse(download("/update").getBoolean("success"));
        assertFalse(apkFile.exists());
        // Null means none of the four refused calls started an activity.
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }
}
