package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's JS bridge: there is no JS engine, so the script the game
 * would run is written to the log under the tag "JSBridge".
 */
public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "JSBridge";

    /**
     * The engine runs the script natively; this stub only logs it and always returns 0.
     */
    public static int evalString(String value) {
        Log.i(TAG, value);
        return 0;
    }
}
