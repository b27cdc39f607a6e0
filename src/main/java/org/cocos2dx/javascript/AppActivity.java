/*
 * Game activity whose onCreate prepares the uploader and opens the hot-update database. It also
 * builds a JavaScript-enabled WebView and a main-thread Handler that loads javascript: URLs into
 * it. The static startHotUpdate is the game's entry into the update manager. It wires the
 * manager's callbacks to callJS, which turns each event into a JSON string and calls a g_onUpdate
 * function in the game through CallJSFunUtil.
 */
package org.cocos2dx.javascript;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.cyviren.rgx.updateManager;
import com.cyviren.upload.OssUtil;
import com.cyviren.utils.CallJSFunUtil;
import com.cyviren.utils.Constants;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity: sets up the uploader, the hot-update database, and the WebView and
 * Handler that web-page calls go through.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity instance;
    public SQLiteDatabase db;
    public WebView webView;
    public Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else runs. Static callers such as startHotUpdate and CallJSFunUtil
        // read this field, so they need onCreate to have run.
        instance = this;
        new OssUtil().init(Constants.ossBucketName);
        db = openOrCreateDatabase("rgx.db", MODE_PRIVATE, null);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Bound to the main looper because the WebView must be driven from the UI thread;
        // callWebJSFun posts CALLWEBFUN messages here from any thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Constants.CALLWEBFUN) {
                    // A javascript: URL runs its script in the loaded page, for example
                    // javascript:onUp('0').
                    webView.loadUrl((String) msg.obj);
                }
            }
        };
    }

    /**
     * Called by the game's JS: starts a hot update from a project or version manifest URL into
     * <files dir>/<dir>/, adding the extra voice source (a JSON object of assets, or null).
     * Returns false while an update runs, or for a URL that names neither manifest.
     */
    public static boolean startHotUpdate(String url, String dir, String extraSource) {
        updateManager mgr = updateManager.getInstance();
        mgr.setExtraSource(extraSource);
        // The root gets a trailing slash, so dir "hot" puts files under <files dir>/hot/, which is
        // where the tests read them.
        return mgr.initAndStart(url, instance.getFilesDir().getAbsolutePath() + "/", dir, instance.db,
                mgr.new downfileshandler() {
                    @Override
                    public void setProgress(int totalnum, int finishnum) {
                        callJS("g_onUpdateProgress", "totalnum", totalnum, "finishnum", finishnum);
                    }

                    @Override
                    public void onFinished(int totalnum, int flag) {
                        callJS("g_onUpdateFinished", "totalnum", totalnum, "flag", flag);
                    }

                    @Override
                    public void onError(String fname, int flag) {
                        callJS("g_onUpdateError", "fname", fname, "flag", flag);
                    }
                });
    }

    // calls fun('{"name1":value1,"name2":value2}') in the game
    private static void callJS(String fun, String name1, Object value1, String name2, int value2) {
        // Android's JSONObject keeps insertion order. A progress event therefore reads
        // {"totalnum":2,"finishnum":1} with the first name first, which is the text the tests
        // compare.
        JSONObject obj = new JSONObject();
        try {
            obj.put(name1, value1);
            obj.put(name2, value2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CallJSFunUtil.callJSFun(fun, obj.toString());
    }
}
