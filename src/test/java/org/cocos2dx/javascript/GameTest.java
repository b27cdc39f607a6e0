package org.cocos2dx.javascript;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches AppActivity as Android does, serves a folder over HTTP on 127.0.0.1 (paths under
 * /slow/ answer after a second), and reads the scripts that Java hands to the game.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected AppActivity activity;
    protected HttpServer server;
    protected File www;
    /**
     * Maps each path to its hit count; server threads write it and tests read it.
     */
    protected final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();

    @Before
    public void launch() throws IOException {
        // setup() runs onCreate and the rest of the start lifecycle, which sets
        // AppActivity.instance.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        www = Files.createTempDirectory("www").toFile();
        // Port 0 lets the system pick a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                synchronized (requests) {
                    // Locked because the check and the put are two steps, and handler threads run
                    // at the same time.
                    requests.put(path, requests.containsKey(path) ? requests.get(path) + 1 : 1);
                }
                if (path.contains("/slow/")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                File file = new File(www, path);
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                // Length -1 tells HttpServer there is no body, so an existing but empty file is
                // also answered 200 with no body.
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        // A pool lets a /slow/ request sleep without holding up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    protected File serve(String path, String content) throws IOException {
        File file = new File(www, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /**
     * Runs the main looper (the GL and UI threads) until the condition holds.
     */
    protected void waitFor(BooleanSupplier condition) {
        // Fails after 20 seconds, listing every script the game received.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; game got " + jsCalls(".*"));
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The scripts handed to the game that call a function the pattern names.
     */
    protected List<String> jsCalls(String functions) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            // matches needs the whole message, so the names are grouped and must be followed by
            // '('. For example, g_onUpdateFinished|g_onUpdateError matches
            // g_onUpdateError('{...}').
            if (item.msg.matches("(" + functions + ")\\(.*")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /**
     * Waits for the game's next call of a function that the pattern names, and returns it.
     */
    protected String waitForJs(final String functions) {
        // Counted first, so that a matching call from earlier in the test is not returned.
        final int seen = jsCalls(functions).size();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return jsCalls(functions).size() > seen;
            }
        });
        List<String> calls = jsCalls(functions);
        return calls.get(calls.size() - 1);
    }
}
