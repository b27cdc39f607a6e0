/*
 * Exercises OssUtil's upload and fetch entry points as the game calls them, with storage sent by
 * the oss.root system property to a fresh temp folder. Each test starts with a 20000-byte a.pcm
 * recording at the path OssUtil gives for that name. Tests then check the stored object under
 * <oss.root>/<bucket>/<key>, the game or web-page calls, or the Java callback.
 */
package com.cyviren.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyviren.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.GameTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Uploads and fetches as the game calls them; the OSS stand-in stores objects under a folder
 * set by the test.
 */
public class OssUtilTest extends GameTest {
    private File oss;
    private byte[] samples;

    @Before
    public void recordings() throws IOException {
        oss = Files.createTempDirectory("oss").toFile();
        // The upload code reads this to pick its storage folder; the last callback test points it
        // at a plain file so that storing fails.
        System.setProperty("oss.root", oss.getPath());
        samples = new byte[20000];
        for (int i = 0; i < samples.length; i++) {
            // Each byte is the low byte of i, a pattern that shows any reordering or loss when the
            // stored body is compared.
            samples[i] = (byte) i;
        }
        File pcm = new File(OssUtil.getFilePathFromName("a.pcm"));
        pcm.getParentFile().mkdirs();
        Files.write(pcm.toPath(), samples);
    }

    private File stored(String key) {
        return new File(oss, Constants.ossBucketName + "/" + key);
    }

    private String webUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private void waitForWebUrl(final String url) {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return url.equals(webUrl());
            }
        });
    }

    @Test
    public void pcmRecordingIsStoredAsWav() throws IOException {
        OssUtil.upFile(OssUtil.getFilePathFromName("a.pcm"), "rec/");
        waitForJs("g_onUpFileSuccess");
        List<String> progress = jsCalls("g_callJsUploadProgress");
        // Exactly three progress calls are expected; the last one reports the whole converted
        // size.
        assertEquals(3, progress.size());
        // 20044 is the 20000 PCM bytes plus the standard 44-byte WAV header. The slash in the key
        // appears escaped as \/ inside the JSON.
        assertEquals("g_callJsUploadProgress('{\"fileName\":\"rec\\/a.wav\",\"curData\":20044,\"totalData\":20044}')",
                progress.get(2));

        byte[] wav = Files.readAllBytes(stored("rec/a.wav").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF chunk size is the file length minus the 8 bytes of RIFF id and size field:
        // 20044 - 8 = 20036.
        assertEquals(20036, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // Offset 22 holds the channel count, which is one, so the audio is mono.
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // Byte rate = 16000 samples per second × 1 channel × 2 bytes = 32000, matching block align
        // 2 and 16 bits per sample below.
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        // The data chunk size equals the raw PCM length, and the body after the header must be the
        // samples unchanged.
        assertEquals(20000, header.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(wav, 44, wav.length));

        OssUtil.upFile(OssUtil.getFilePathFromName("missing.pcm"), "rec/");
        // A missing source file ends in the failure call.
        waitForJs("g_onUpFileFailure");
    }

    @Test
    public void webUploadAnswersThePageAndRetriesAMissingFile() {
        OssUtil.upFileForWeb(OssUtil.getFilePathFromName("a.pcm"), "web/", "onUp");
        // The page hears '0' for success and '1' for failure, through javascript: URLs that the
        // WebView loads.
        waitForWebUrl("javascript:onUp('0')");
        assertTrue(stored("web/a.wav").isFile());

        int before = ShadowLog.getLogsForTag("sss").size();
        OssUtil.upFileForWeb(OssUtil.getFilePathFromName("missing.pcm"), "web/", "onUp");
        waitForWebUrl("javascript:onUp('1')");
        // The failed upload must add exactly three log lines under tag sss.
        assertEquals(3, ShadowLog.getLogsForTag("sss").size() - before);
    }

    @Test
    public void customEventsReportSuccessAndFailure() {
        OssUtil.upFileCusCallBack(OssUtil.getFilePathFromName("a.pcm"), "cus/", "onOk", "onFail");
        assertEquals("onOk('')", waitForJs("onOk|onFail"));
        // This entry point stores the object under its .pcm name.
        assertTrue(stored("cus/a.pcm").isFile());

        OssUtil.upFileCusCallBack(OssUtil.getFilePathFromName("missing.pcm"), "cus/", "onOk", "onFail");
        assertEquals("onFail('')", waitForJs("onOk|onFail"));
    }

    @Test
    public void javaCallbackHearsSuccessAndFailedStore() throws IOException {
        // A one-element array, so that the anonymous callback can record into a captured final
        // variable.
        final String[] heard = new String[1];
        IUploadFileCallback callback = new IUploadFileCallback() {
            @Override
            public void onSuccCallbck(String fileName) {
                heard[0] = "succ " + fileName;
            }

            @Override
            public void onFailCallback(String fileName) {
                heard[0] = "fail " + fileName;
            }
        };
        BooleanSupplier answered = new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return heard[0] != null;
            }
        };
        OssUtil.upFile(OssUtil.getFilePathFromName("a.pcm"), "java/", callback);
        waitFor(answered);
        assertEquals("succ java/a.wav", heard[0]);

        // Cleared before each upload, so that answered waits for the new outcome.
        heard[0] = null;
        OssUtil.upFile(OssUtil.getFilePathFromName("missing.pcm"), "java/", callback);
        waitFor(answered);
        assertEquals("fail java/missing.wav", heard[0]);

        File notAFolder = new File(oss, "file");
        assertTrue(notAFolder.createNewFile());
        System.setProperty("oss.root", notAFolder.getPath());
        heard[0] = null;
        OssUtil.upFile(OssUtil.getFilePathFromName("a.pcm"), "java/", callback);
        waitFor(answered);
        // oss.root now names a file, so the store fails even though the recording exists.
        assertEquals("fail java/a.wav", heard[0]);
    }

    @Test
    public void fileSizeCountsThePcmHeader() throws IOException {
        // The .pcm size includes the 44-byte header it gains as WAV; other files report their raw
        // length.
        assertEquals(20044, OssUtil.getFileSize("a.pcm"));
        Files.write(new File(OssUtil.getFilePathFromName("b.mp3")).toPath(), samples);
        assertEquals(20000, OssUtil.getFileSize("b.mp3"));
    }

    @Test
    public void audioBytesReachTheHandler() throws IOException {
        serve("audio/lesson1.mp3", "ID3 audio");
        final Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the message once handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        };
        OssUtil.getFileByteFromUri(handler, url("audio/lesson1.mp3"));
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return got[0] != null;
            }
        });
        assertEquals(Constants.GETAUDIOBYTE, got[0].what);
        assertEquals("ID3 audio", new String(got[0].getData().getByteArray("mp3bytes"), "UTF-8"));
        assertEquals("ndyyenglishlesson1", got[0].getData().getString("mp3key"));
    }
}
