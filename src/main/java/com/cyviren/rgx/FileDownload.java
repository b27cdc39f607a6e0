/*
 * Downloads one URL to a file on the calling thread, trying up to a set number of times. down2sd
 * builds the full path and runs fetch once per try. fetch opens a new connection into the shared
 * connection field and returns early on a non-200 code; otherwise it streams the body to the file
 * and calls setProgress after every chunk. A failed try is disconnected through close before the
 * next one. The handler ends with onFinished after the first 200, or with onError carrying the
 * last flag. Handlers are inner instances, made as download.new downhandler() {...}.
 */
package com.cyviren.rgx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP下载一个文件, 在调用线程上执行, 失败时重试
 */
public class FileDownload {
    /**
     * onError的flag: 连接或传输失败
     */
    static final int NETWORK_ERROR = 11;
    private final String url;
    /**
     * At 0 or less the loop never runs, so no request is made and onError gets NETWORK_ERROR.
     */
    private final int tries;
    private HttpURLConnection connection;
    /**
     * Reset for each 200 response, so onFinished reports the bytes of the successful try only.
     */
    private int downSize;

    public FileDownload(String url, int tries) {
        this.url = url;
        this.tries = tries;
    }

    public FileDownload(String url) {
        this(url, 1);
    }

    /**
     * 下载到rootPath + dir + fileName; 最后一次失败后onError: 网络错误flag为11, 否则为HTTP状态码
     */
    public void down2sd(String rootPath, String dir, String fileName, downhandler handler) {
        String fullPath = rootPath + dir + fileName;
        new File(fullPath).getParentFile().mkdirs();
        int flag = NETWORK_ERROR;
        for (int i = 0; i < tries; i++) {
            try {
                flag = fetch(fullPath, handler);
            } catch (IOException e) {
                flag = NETWORK_ERROR;
            }
            if (flag == HttpURLConnection.HTTP_OK) {
                handler.onFinished(fullPath, downSize);
                return;
            }
            close();
        }
        handler.onError(fullPath, flag);
    }

    private int fetch(String fullPath, downhandler handler) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            return code;
        }
        // This is -1 when the response has no length header, and it is handed on to setProgress
        // unchanged.
        int total = connection.getContentLength();
        downSize = 0;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(fullPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                downSize += n;
                handler.setProgress(total, downSize);
            }
        }
        return code;
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public abstract class downhandler {
        public abstract void setProgress(int fsize, int downsize);

        public abstract void onFinished(String fname, int fsize);

        public abstract void onError(String fname, int flag);
    }
}
