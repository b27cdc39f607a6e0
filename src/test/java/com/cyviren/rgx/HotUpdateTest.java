/*
 * Drives AppActivity.startHotUpdate end to end against manifests and assets served by GameTest's
 * local HTTP server. Each test then checks the game calls received, the files under <files
 * dir>/hot, the MD5 column of rgxfiles and the request count for each path. Each update waits for
 * the next g_onUpdateFinished or g_onUpdateError call. A test can therefore run several updates in
 * a row against the same database and folder.
 */
package com.cyviren.rgx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.GameTest;
import org.junit.Test;

/**
 * Hot updates started as the game starts them, from manifests served on 127.0.0.1.
 */
public class HotUpdateTest extends GameTest {
    private static final String APP_JS = "src/app.js";
    private static final String IMG = "res/img.png";
    /**
     * Alternation pattern for jsCalls, because an update ends with either of these two functions.
     */
    private static final String END = "g_onUpdateFinished|g_onUpdateError";

    private void serveProject(String version, String packageUrl, String assets) throws IOException {
        serve("project.manifest", "{\"version\":\"" + version + "\",\"packageUrl\":\"" + packageUrl
                + "\",\"assets\":{" + assets + "}}");
    }

    private String asset(String key, String md5, String content) throws IOException {
        serve("pkg/" + key, content);
        // Serves content at pkg/<key> and returns the manifest entry. For example,
        // asset("src/app.js", "m1", ...) gives "src/app.js":{"md5":"m1"}, with the body served at
        // /pkg/src/app.js.
        return "\"" + key + "\":{\"md5\":\"" + md5 + "\"}";
    }

    private void serveTwoAssets(String version, String imgMd5, String img) throws IOException {
        serveProject(version, url("pkg"), asset(APP_JS, "m1", "var a = 1;") + "," + asset(IMG, imgMd5, img));
    }

    private String update(String manifestUrl, String extra) {
        assertTrue(AppActivity.startHotUpdate(manifestUrl, "hot", extra));
        // startHotUpdate must accept the start; the returned text is the call that ended the
        // update.
        return waitForJs(END);
    }

    private static String finished(int totalnum, int flag) {
        // For example, finished(2, 0) is g_onUpdateFinished('{"totalnum":2,"flag":0}').
        return "g_onUpdateFinished('{\"totalnum\":" + totalnum + ",\"flag\":" + flag + "}')";
    }

    private static void assertError(int flag, String call) {
        // Checks that the ending call is an error ending in the given flag; fname is left
        // unchecked.
        assertTrue(call, call.startsWith("g_onUpdateError(") && call.endsWith("\"flag\":" + flag + "}')"));
    }

    private File hotFile(String key) {
        return new File(activity.getFilesDir(), "hot/" + key);
    }

    private String md5Of(String filePath) {
        Cursor c = activity.db.rawQuery("SELECT MD5 FROM rgxfiles WHERE filePath=?", new String[]{filePath});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is free once the socket closes, so a connection to it is expected to be
            // refused.
            return socket.getLocalPort();
        }
    }

    @Test
    public void projectManifestDownloadsNewAssetsThenFinishesUnchanged() throws IOException {
        serveTwoAssets("1.0.1", "m2", "PNG");
        assertEquals(finished(2, 0), update(url("project.manifest"), null));
        // With two assets, one progress call reports one of the two done.
        assertTrue(jsCalls("g_onUpdateProgress").contains("g_onUpdateProgress('{\"totalnum\":2,\"finishnum\":1}')"));
        assertEquals("var a = 1;", read(hotFile(APP_JS)));
        assertEquals("PNG", read(hotFile(IMG)));
        assertEquals("m1", md5Of(APP_JS));
        assertEquals("m2", md5Of(IMG));

        // The same manifest again fetches nothing, and the asset has still been requested only
        // once in total.
        assertEquals(finished(0, 1), update(url("project.manifest"), null));
        assertEquals(1, (int) requests.get("/pkg/" + APP_JS));
    }

    @Test
    public void versionManifestFetchesProjectManifestOnlyWhenNewer() throws IOException {
        serveTwoAssets("1.0.1", "m2", "PNG");
        serve("version.manifest", "{\"version\":\"1.0.1\"}");
        assertEquals(finished(2, 0), update(url("version.manifest"), null));
        assertEquals("PNG", read(hotFile(IMG)));

        // An equal version ends after the version manifest, so project.manifest stays at one
        // request.
        assertEquals(finished(0, 1), update(url("version.manifest"), null));
        assertEquals(1, (int) requests.get("/project.manifest"));

        serve("version.manifest", "{\"version\":\"1.0.0\"}");
        // A version lower than the stored one is refused with flag 4.
        assertError(4, update(url("version.manifest"), null));
    }

    @Test
    public void extraVoiceSourceIsDownloadedWhenVersionIsUnchanged() throws IOException {
        serveTwoAssets("1.0.1", "m2", "PNG");
        update(url("project.manifest"), null);
        String extra = "{" + asset("voice/a.mp3", "v1", "A") + "," + asset("voice/b.mp3", "v2", "B") + "}";
        // Version 1.0.1 is unchanged, yet the two extra voice assets are fetched and recorded.
        assertEquals(finished(2, 0), update(url("project.manifest"), extra));
        assertEquals("A", read(hotFile("voice/a.mp3")));
        assertEquals("B", read(hotFile("voice/b.mp3")));
        assertEquals("v2", md5Of("voice/b.mp3"));
    }

    @Test
    public void newerVersionFetchesOnlyChangedAssetsAndLowerVersionIsRefused() throws IOException {
        serveTwoAssets("1.0.9", "m2", "PNG");
        update(url("project.manifest"), null);
        // Comparing parts as numbers makes 1.0.10 newer than 1.0.9, which a plain string
        // comparison would not.
        serveTwoAssets("1.0.10", "m3", "PNG2");
        // Only the image's MD5 changed, so one asset is fetched and app.js is not requested again.
        assertEquals(finished(1, 0), update(url("project.manifest"), null));
        assertEquals("PNG2", read(hotFile(IMG)));
        assertEquals("m3", md5Of(IMG));
        assertEquals(1, (int) requests.get("/pkg/" + APP_JS));

        serveTwoAssets("1.0.9", "m2", "PNG");
        // Going back to 1.0.9 is refused with flag 5, and the newer image stays in place.
        assertError(5, update(url("project.manifest"), null));
        assertEquals("PNG2", read(hotFile(IMG)));
    }

    @Test
    public void keyLeadingOutsideTheFolderIsSkipped() throws IOException {
        serveProject("1.0.1", url("pkg"), "\"../evil.js\":{\"md5\":\"e\"}," + asset(APP_JS, "m1", "var a = 1;"));
        // The ../evil.js entry is not counted, written or recorded.
        assertEquals(finished(1, 0), update(url("project.manifest"), null));
        assertFalse(new File(activity.getFilesDir(), "evil.js").exists());
        assertNull(md5Of("../evil.js"));
        // Only project.manifest and /pkg/src/app.js were requested, so the skipped key was never
        // fetched.
        assertEquals(2, requests.size());
    }

    @Test
    public void failingDownloadsEndInErrors() throws IOException {
        serveProject("1.0.1", url("pkg"), "\"gone.js\":{\"md5\":\"g\"}");
        assertError(3, update(url("project.manifest"), null));
        // The asset that returns 404 was tried twice before the error.
        assertEquals(2, (int) requests.get("/pkg/gone.js"));

        serveProject("1.0.1", "http://127.0.0.1:" + closedPort(), asset(APP_JS, "m1", "var a = 1;"));
        // An unreachable package host ends with FileDownload.NETWORK_ERROR.
        assertError(11, update(url("project.manifest"), null));

        assertError(1, update("http://127.0.0.1:" + closedPort() + "/project.manifest", null));
    }

    @Test
    public void downloadsStillRunningStopAfterTheError() throws IOException, InterruptedException {
        serveProject("1.0.1", url("pkg"), "\"gone.js\":{\"md5\":\"g\"}," + asset("slow/a.js", "s", "A"));
        // gone.js fails while the server holds slow/a.js for a second.
        assertError(3, update(url("project.manifest"), null));
        int progress = jsCalls("g_onUpdateProgress").size();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // A stored row shows that the slow download ran to completion after the error.
                return md5Of("slow/a.js") != null;
            }
        });
        // A grace period and a looper run, so that any late progress call would be delivered
        // before counting.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // No progress call reached the game after the error.
        assertEquals(progress, jsCalls("g_onUpdateProgress").size());
    }

    @Test
    public void secondStartWhileOneRunsIsRefused() throws IOException {
        serveTwoAssets("1.0.1", "m2", "PNG");
        assertTrue(AppActivity.startHotUpdate(url("project.manifest"), "hot", null));
        // Refused because the first update is still running.
        assertFalse(AppActivity.startHotUpdate(url("project.manifest"), "hot", null));
        assertEquals(finished(2, 0), waitForJs(END));

        assertFalse(AppActivity.startHotUpdate(url("assets.json"), "hot", null));
        serveTwoAssets("1.0.2", "m3", "PNG2");
        // After a finished run a new start is accepted again, and only the changed image is
        // fetched.
        assertEquals(finished(1, 0), update(url("project.manifest"), null));
    }
}
