/*
 * Runs an incremental resource update from a manifest URL. A project or version manifest is
 * downloaded on a new thread, and its version is compared with the one stored in the database
 * under a key built from the URL's MD5. When the version is newer, the code queues every asset
 * that has no database row or whose MD5 differs, downloads them with up to five threads at a time,
 * and records each one in the database. All run state lives in one singleton. resetState clears
 * the counters when a run starts and when it ends, and isWorkFinish makes sure the final success
 * or error callback fires once per run.
 */
package com.cyviren.rgx;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class updateManager {
    private static updateManager instance;
    private dataBaseManager dbmgr;
    private rgxTools rgxt;
    private downfileshandler callBack;
    /**
     * Counts every asset download thread started in this run, retries included; onError compares
     * it with totalNum to decide whether another retry is allowed.
     */
    private int downloadTotolNum = 0;
    private boolean isDownFileError = false;
    /**
     * This flag and isVMDownload record which manifests were fetched in this run, so onSuccess
     * removes only their temp files and writes only their version rows.
     */
    private boolean isPMDownload = false;
    private boolean isVMDownload = false;
    private static String PMFileName = "project.manifest";
    private static String VMFileName = "version.manifest";
    /**
     * saveRootPath followed by offsetDir is the local directory all files go into; initAndStart
     * makes a non-empty offsetDir end with "/".
     */
    public String saveRootPath;
    public String offsetDir;
    /**
     * Prefixes the temp manifest names and forms the database keys "PM" + urlMD5 and "VM" +
     * urlMD5, so each manifest URL keeps its own version record.
     */
    public String urlMD5;
    public String url_pm;
    public String url_vm;
    public String url_package;
    /**
     * totalNum is the number of queued assets and downNum the number downloaded and recorded;
     * downloadAssets treats them being equal as completion.
     */
    private int totalNum = 0;
    private int downNum = 0;
    private boolean isSuccess = false;
    public String new_pm;
    public String new_vm;
    private PMInfo pmInfo_new;
    private VMInfo vmInfo_new;
    /**
     * Queue of entries holding "fileName", the asset key used as a relative path, and "isHave",
     * which chooses between a database update and an insert.
     */
    public List<ContentValues> list_needDownLoad;
    /**
     * Checked by initAndStart so that a second start returns false while a run is active.
     */
    private boolean isUpdating = false;
    /**
     * Caps how many download threads dealwithPMFile starts at first; after that, each finished or
     * retried download starts at most one more.
     */
    private int maxdownloadnum = 5;
    /**
     * True when no run is armed or its final callback was already delivered; onFailed and
     * onSuccess return early while it is set.
     */
    private boolean isWorkFinish = true;

    /**
     * JSON text from setExtraSource, merged into the next project manifest's assets and then
     * cleared.
     */
    private String extraVoiceSource = null;

    /**
     * rwlock orders asset-row reads in dealwithPMFile against writes from download threads;
     * listrwlock guards taking from and re-adding to list_needDownLoad.
     */
    ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
    ReentrantReadWriteLock listrwlock = new ReentrantReadWriteLock();

    private updateManager() {
    }

    public static synchronized updateManager getInstance() {
        if (instance == null) {
            instance = new updateManager();
        }
        return instance;
    }

    /**
     * 初始化和开始rgx差分更新
     */
    public boolean initAndStart(String url, String rootPath, String dir, SQLiteDatabase db, downfileshandler hd) {
        // Returns without touching any state while a run is active.
        if (isUpdating) {
            return false;
        }
        resetState();
        // For example "res" becomes "res/", so offsetDir plus a file name forms a valid path.
        if (dir != null && dir != "" && !dir.endsWith("/")) {
            dir = dir + "/";
        }
        saveRootPath = rootPath;
        offsetDir = dir;
        rgxt = new rgxTools();
        dbmgr = dataBaseManager.getInstance();
        dbmgr.setDataBase(db);
        callBack = hd;
        isUpdating = true;
        urlMD5 = rgxt.getStringMd5(url);
        // Arms the one-shot final callback for this run.
        isWorkFinish = false;

        //检测是项目描述文件还是版本描述文件
        if (rgxt.isInclude(url, "project.*\\.manifest")) {
            url_pm = url;
            downloadPM(url_pm);
        } else if (rgxt.isInclude(url, "version.*\\.manifest")) {
            url_vm = url;
            downloadVM(url_vm);
        } else {
            isUpdating = false;
            return false;
        }
        // true only means a download thread was started; the result arrives later through the
        // callback.
        return true;
    }

    /**
     * 下载pm文件
     */
    public boolean downloadPM(String pm) {
        // Called by initAndStart, or by dealwithVMFile when the version manifest shows an update.
        isUpdating = true;
        url_pm = pm;
        new Thread(new Runnable() {
            public void run() {
                String url = url_pm;
                final FileDownload l = new FileDownload(url, 3);
                // Saved as urlMD5 + "project.manifest.tmp" under the update directory;
                // dealwithPMFile rebuilds this same path, so the two names must stay in step.
                l.down2sd(saveRootPath, offsetDir, urlMD5 + PMFileName + ".tmp", l.new downhandler() {

                    @Override
                    public void setProgress(int fsize, int downsize) {
                    }

                    @Override
                    public void onFinished(String fname, int fsize) {
                        // Set before dealwithPMFile so that a later onSuccess removes this temp
                        // file and records the project version.
                        isPMDownload = true;
                        Log.i("finish", "filename=" + fname + " fsize=" + fsize);
                        l.close();
                        dealwithPMFile();
                    }

                    @Override
                    public void onError(String fname, int flag) {
                        Log.i("error", "error fname=" + fname);
                        // Failure code 1 marks a project manifest download error, 2 a version
                        // manifest error.
                        onFailed("download PM:" + fname + "  failed", 1);
                        l.close();
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * 下载vm文件
     */
    public boolean downloadVM(String vm) {
        isUpdating = true;
        url_vm = vm;
        new Thread(new Runnable() {
            public void run() {
                String url = url_vm;
                final FileDownload l = new FileDownload(url, 3);
                l.down2sd(saveRootPath, offsetDir, urlMD5 + VMFileName + ".tmp", l.new downhandler() {

                    @Override
                    public void setProgress(int fsize, int downsize) {
                    }

                    @Override
                    public void onFinished(String fname, int fsize) {
                        isVMDownload = true;
                        Log.i("finish", "filename=" + fname + " fsize=" + fsize);
                        l.close();
                        dealwithVMFile();
                    }

                    @Override
                    public void onError(String fname, int flag) {
                        Log.i("error", "error fname=" + fname);
                        onFailed("download VM:" + fname + "  failed", 2);
                        l.close();
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * 处理vm文件
     */
    public void dealwithVMFile() {
        // Must match the temp name used in downloadVM.
        new_vm = saveRootPath + offsetDir + urlMD5 + VMFileName + ".tmp";
        vmInfo_new = new VMInfo(new_vm);
        dbItem vmItem = new dbItem();

        // The row keyed "VM" + urlMD5 holds the last recorded version string in its fileName.
        vmItem.filePath = "VM" + urlMD5;
        dbItem outItem = dbmgr.searchOneItem(vmItem);
        // The code treats 0 as no update needed, a negative result as version error code 4, and a
        // positive one as needing an update.
        int ret = rgxt.getVersionCompare(vmInfo_new.version, outItem.fileName);
        if (ret == 0) {
            Log.i("rgx", "vm不需要热更新");
            onSuccess(1);
        } else if (ret < 0) {
            Log.e("rgx", "vm版本号错误！");
            onFailed("vm 版本号错误.", 4);
        } else {
            Log.i("rgx", "vm版本号低，需要热更新");
            // A positive comparison alone does not finish the run; it continues through the
            // project manifest, whose URL comes from this one, unless that manifest was already
            // fetched.
            if (!isPMDownload) {
                downloadPM(getPMUrl(url_vm));
            }
        }
    }

    /**
     * 根据描述文件的url推算其对应的顶层url
     */
    private String getPMUrl(String str) {
        if (!rgxt.isInclude(str, "project.*\\.manifest")) {
            if (rgxt.isInclude(str, "version.*\\.manifest")) {
                String vstr = rgxt.getIncludeString(str, "version.*\\.manifest");
                if (vstr != "") {
                    String pstr = vstr.replaceFirst("version", "project");
                    str = str.replaceFirst(vstr, pstr);
                } else {
                    str = "";
                }
            } else {
                str = "";
            }
        }
        return str;
    }


    /**
     * Mirror of getPMUrl, turning a project manifest URL into the matching version manifest URL,
     * or "" when neither pattern is found.
     */
    private String getVMUrl(String str) {
        if (!rgxt.isInclude(str, "version.*\\.manifest")) {
            if (rgxt.isInclude(str, "project.*\\.manifest")) {
                String pstr = rgxt.getIncludeString(str, "project.*\\.manifest");
                if (pstr != "") {
                    String vstr = pstr.replaceFirst("project", "version");
                    str = str.replaceFirst(pstr, vstr);
                } else {
                    str = "";
                }
            } else {
                str = "";
            }
        }
        return str;
    }

    public void setExtraSource(String str){
        // A null argument keeps whatever source was already set.
        if(str!=null) {
            extraVoiceSource = str;
        }
    }

    private void addExtraSource(PMInfo p, String source){
        // If parsing fails, the empty object stays in place and no assets are added.
        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(source);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Iterator<String> iterator = jObj.keys();
        while (iterator.hasNext()){
            String key = iterator.next();
            JSONObject value = jObj.optJSONObject(key);
            // Each top-level key overwrites any asset of the same name in the manifest.
            p.assets.put(key, value);
        }
    }

    /**
     * 处理pm文件
     */
    public void dealwithPMFile() {
        // Must match the temp name used in downloadPM.
        new_pm = saveRootPath + offsetDir + urlMD5 + PMFileName + ".tmp";
        pmInfo_new = new PMInfo(new_pm);
        dbItem pmItem = new dbItem();
        pmItem.filePath = "PM" + urlMD5;
        dbItem pmout = dbmgr.searchOneItem(pmItem);
        int ret = rgxt.getVersionCompare(pmInfo_new.version, pmout.fileName);
        // When extra sources are pending and the version is not lower, they are merged and ret is
        // forced to 1, so the asset check runs even for an equal version; the pending source is
        // used only once.
        if(extraVoiceSource!=null && ret >= 0){
            addExtraSource(pmInfo_new, extraVoiceSource);
            extraVoiceSource = null;
            ret = 1;
        }
        if (ret == 0) {
            Log.i("rgx", "不需要热更新");
            onSuccess(1);
        } else if (ret < 0) {
            Log.e("rgx", "版本号错误！");
            onFailed("pm 版本号错误.", 5);
        } else {
            Log.i("rgx", "版本号低，需要热更新");
            // Base for asset downloads: each asset is fetched from packageUrl + "/" + key.
            url_package = pmInfo_new.packageUrl;
            list_needDownLoad = new ArrayList<ContentValues>();
            for (String key : pmInfo_new.assets.keySet()) {
                // Keys that would resolve outside the update directory are never queued.
                if (!isInsideUpdateDir(key)) {
                    Log.e("rgx", "asset path outside update dir: " + key);
                    continue;
                }
                dbItem item = new dbItem();
                item.filePath = key;
                dbItem tmp;
                rwlock.readLock().lock();
                try {
                    tmp = dbmgr.searchOneItem(item);
                }finally {
                    rwlock.readLock().unlock();
                }

                // A null filePath in the search result means no row exists for this key.
                if (tmp.filePath == null) {
                    //该item没有存储在DB中
                    ContentValues values = new ContentValues();
                    values.put("fileName", key);
                    values.put("isHave", false);
                    list_needDownLoad.add(values);
                } else {
                    //该item存在于DB中，但是MD5不同
                    String md5 = pmInfo_new.assets.get(key).optString("md5");
                    // Assets whose recorded MD5 matches the manifest are left out of the queue.
                    if (!tmp.MD5.equals(md5)) {
                        ContentValues values = new ContentValues();
                        values.put("fileName", key);
                        values.put("isHave", true);
                        list_needDownLoad.add(values);
                    }
                }
            }
            totalNum = list_needDownLoad.size();
            downNum = 0;
            // An empty queue ends the run as success with flag 1, the same as no update.
            if (totalNum == 0) {
                onSuccess(1);
            } else {
                // Example: 12 queued assets start 5 threads, and each completion starts the next,
                // keeping up to 5 in flight.
                int limitnum = list_needDownLoad.size() > maxdownloadnum ? maxdownloadnum : list_needDownLoad.size();
                for(int i=0;i<limitnum;i++){
                    downloadAssets();
                }
            }
        }
    }

    private boolean isInsideUpdateDir(String relPath) {
        try {
            // Both paths are canonicalized, so "../" parts and symlinks are resolved before the
            // comparison.
            File base = new File(saveRootPath + offsetDir).getCanonicalFile();
            File target = new File(base, relPath).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling such as ".../resX" from passing as inside
            // ".../res"; for base ".../res", key "../a" resolves to ".../a" and is rejected.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * 下载资源文件
     */
    protected synchronized void downloadAssets() {
        // Once a run has failed or succeeded, no further work or callbacks happen.
        if(isDownFileError||isSuccess){
            return;
        }
        onProgress(totalNum, downNum);
        // The completion check comes before the empty-queue check, because the call from the last
        // file's onFinished finds the queue already empty; it reports success with flag 0.
        if (totalNum == downNum) {
            isSuccess = true;
            downloadTotolNum = 0;
            onSuccess(0);
        }
        if(list_needDownLoad.isEmpty()){
            return;
        }
        // Counts every thread start, including those that retry a failed file.
        downloadTotolNum++;
        new Thread(new Runnable() {
            public void run() {
                if(list_needDownLoad.isEmpty()){
                    return;
                }
                final ContentValues usingObj;
                try {
                    listrwlock.writeLock().lock();
                    // Checked again under the lock, since another thread may have taken the last
                    // entry after the unlocked check.
                    if(list_needDownLoad.isEmpty()){
                        return;
                    }
                    usingObj = list_needDownLoad.remove(0);
                }finally {
                    listrwlock.writeLock().unlock();
                }
                final String usingFileName = usingObj.getAsString("fileName");
                String url = url_package + "/" + usingFileName;
                final FileDownload l = new FileDownload(url);
                // The file is written to the update directory plus the key's directory, named
                // after the key's file name with ".tmp", and handed to coverOldtmpFile when
                // finished.
                l.down2sd(saveRootPath, offsetDir + rgxt.getFileDir(usingFileName), rgxt.getFileName(usingFileName) + ".tmp", l.new downhandler() {
                    @Override
                    public void setProgress(int fsize, int downsize) {
                    }

                    @Override
                    public void onFinished(String fname, int fsize) {
                        Log.i("finish", "filename=" + fname + " fsize=" + fsize);
                        l.close();
                        rgxt.coverOldtmpFile(fname);
                        dbItem item = new dbItem();

                        item.fileName = rgxt.getFileName(usingFileName);
                        item.filePath = usingFileName;
                        item.fileSize = fsize;
                        // The manifest's MD5 is stored so that the next run can detect changes.
                        item.MD5 = pmInfo_new.assets.get(usingFileName).optString("md5");

                        // The database write and the downNum increment happen under the write
                        // lock, so a finished file is only counted once it is recorded.
                        rwlock.writeLock().lock();
                        try {
                            if (usingObj.getAsBoolean("isHave")) {
                                dbmgr.updateOneItem(item);
                            } else {
                                dbmgr.insertOneItem(item);
                            }
                            downNum++;
                        } finally {
                            rwlock.writeLock().unlock();
                        }

                        downloadAssets();
                    }

                    @Override
                    public void onError(String fname, int flag) {
                        Log.i("error", "error fname=" + fname + " code="+flag);
                        // A network error ends the whole run with code 11, and isDownFileError
                        // stops all later downloadAssets calls.
                        if(flag == FileDownload.NETWORK_ERROR){
                            onFailed("网络异常", 11);
                            isDownFileError = true;
                            l.close();
                        }else if(downloadTotolNum>totalNum) {
                            onFailed("error file:" + fname, 3);
                            isDownFileError = true;
                        }else{
                            try {
                                listrwlock.writeLock().lock();
                                list_needDownLoad.add(usingObj);
                            }finally {
                                listrwlock.writeLock().unlock();
                            }
                            rgxt.removeFile(fname);
                            downloadAssets();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 差分更新失败
     */
    private void onFailed(String err, int flag) {
        // isUpdating is cleared on every call; the log, callback and reset happen only once per
        // run.
        isUpdating = false;
        if(isWorkFinish){
            return;
        }else{
            isWorkFinish = true;
        }
        Log.e("rgx", "rgx failed error:" + err);
        callBack.onError(err, flag);
        resetState();
    }

    /**
     * 差分更新成功
     */
    private void onSuccess(int flag) {
        // flag 1 means nothing had to be downloaded, 0 means the queued assets were downloaded.
        isUpdating = false;
        if(isWorkFinish){
            return;
        }else{
            isWorkFinish = true;
        }
        Log.i("rgx", "rgx success");
        // For each manifest fetched in this run, the temp file is removed and a row keyed "PM" or
        // "VM" + urlMD5 is inserted with the new version in fileName, which dealwith*File compares
        // against next time.
        if (isVMDownload) {
            if (rgxt.isFileExist(new_vm)) {
                rgxt.removeFile(new_vm);
            }
            dbItem item = new dbItem();
            item.fileName = vmInfo_new.version;
            item.filePath = "VM" + urlMD5;
            item.fileSize = 10;
            item.MD5 = urlMD5;
            dbmgr.insertOneItem(item);
        }
        if (isPMDownload) {
            if (rgxt.isFileExist(new_pm)) {
                rgxt.removeFile(new_pm);
            }
            dbItem item = new dbItem();
            item.fileName = pmInfo_new.version;
            item.filePath = "PM" + urlMD5;
            item.fileSize = 10;
            item.MD5 = urlMD5;
            dbmgr.insertOneItem(item);
        }
        // totalNum is 0 when nothing was queued.
        callBack.onFinished(totalNum, flag);
        resetState();
    }

    /**
     * 差分更新进度
     */
    private void onProgress(int totalnum, int finishnum) {
        callBack.setProgress(totalnum, finishnum);
    }

    /**
     * 重置参数
     */
    private void resetState() {
        // isWorkFinish, the queue and the URLs are not cleared here; initAndStart and the final
        // callbacks manage isWorkFinish.
        downloadTotolNum = 0;
        isPMDownload = false;
        isVMDownload = false;
        totalNum = 0;
        downNum = 0;
        isUpdating = false;
        isSuccess = false;
        isDownFileError = false;
    }

    /**
     * Receives setProgress(total, finished) on each downloadAssets call, onFinished(total, flag)
     * once on success, and onError(message, code) once on failure, with codes 1, 2, 3, 4, 5 or 11.
     * These calls may come from threads other than the one that called initAndStart.
     */
    public abstract class downfileshandler {
        public abstract void setProgress(int totalnum, int finishnum);

        public abstract void onFinished(int totalnum, int flag);

        public abstract void onError(String fname, int flag);
    }

}
