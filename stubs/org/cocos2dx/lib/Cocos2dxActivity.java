package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Cocos2d-x engine's activity: no engine, no GL view. runOnGLThread queues the
 * runnable on one thread (the main looper), never running it inline, as the engine's GL thread
 * does.
 */
public class Cocos2dxActivity extends Activity {
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts to the main thread here, whereas the engine queues the runnable on its GL thread.
     */
    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
