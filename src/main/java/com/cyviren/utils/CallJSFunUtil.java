/*
 * Builds JS call strings and hands them to the game engine or to the activity's WebView. Both
 * paths go through AppActivity.instance, which must already be set.
 */
package com.cyviren.utils;

import android.os.Message;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Calls JS functions in the game or in the activity's web page.
 */
public class CallJSFunUtil {
	/**
	 * Runs fun('arg') in the game, on the GL thread; arg is a bare value.
	 */
	public static void callJSFun(final String fun, final String arg) {
		AppActivity.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// For example, fun g_onUpdateFinished with a JSON arg runs
				// g_onUpdateFinished('{"totalnum":2,"flag":0}').
				Cocos2dxJavascriptJavaBridge.evalString(fun + "('" + arg + "')");
			}
		});
	}

	/**
	 * Runs fun(arg) in the web page, on the UI thread; arg comes quoted already, e.g. "'1'".
	 */
	public static void callWebJSFun(String fun, String arg) {
		// Sent as a message because loadUrl has to run on the UI thread that the activity's
		// handler is bound to.
		Message msg = new Message();
		msg.what = Constants.CALLWEBFUN;
		msg.obj = "javascript:" + fun + "(" + arg + ")";
		AppActivity.instance.handler.sendMessage(msg);
	}
}
