package com.raltenex.fitbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends PikWalkTestCase {
    private static final byte[] APK = "PK\u0003\u0004 pikwalk 1.4.0".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void manualCheckOffersANewerReleaseAndInstallsIt() throws Exception {
        MainActivity activity = start().get();
        serve(12);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        tap(activity, "v1.3.5 · 小禾");
        assertTrue(PikWalkHost.texts(activity).contains("發現新版本 v1.4.0"));
        assertTrue(PikWalkHost.texts(activity).contains("修正步數回退"));

        tap(activity, "立即下載");
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "updates/pikwalk-1.4.0.apk").toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.raltenex.fitbridge.fileprovider/updates/pikwalk-1.4.0.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installWaitsUntilUnknownAppsAreAllowed() throws Exception {
        serve(12);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // The silent check at start offers the newer release too.
        tap(activity, "立即下載");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getData().toString());
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        serve(BuildConfig.VERSION_CODE);
        MainActivity activity = start().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        tap(activity, "點右上角版本可手動檢查更新");
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCheckIsLoggedAndToastedOnlyWhenManual() {
        MainActivity activity = start().get();
        assertNull(ShadowToast.getLatestToast());
        tap(activity, "v1.3.5 · 小禾");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("檢查更新失敗：ConnectException"));
        assertEquals(2, DiagnosticLog.get(activity).text().split("檢查更新失敗：ConnectException", -1).length - 1);
    }

    private void serve(int versionCode) throws Exception {
        Path root = folder.getRoot().toPath();
        Files.write(root.resolve("release.json"), ("{\"versionCode\": " + versionCode + ", \"versionName\": \"1.4.0\","
            + " \"apkUrl\": \"pikwalk-1.4.0.apk\", \"notes\": \"修正步數回退\"}").getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("pikwalk-1.4.0.apk"), APK);
        server = UpdateServer.start(root);
    }
}
