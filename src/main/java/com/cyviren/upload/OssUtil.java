/*
 * Uploads local files to an Alibaba OSS bucket and reports progress and results to the Cocos
 * JavaScript side or a web JS callback. Files are read whole into memory, and a .pcm file is
 * turned into a WAV by prepending a header. init must run before any upload because it sets the
 * service, the bucket and the instance that every static upload method calls asyncUpload on. For
 * web uploads, the static fields upFileOverCallWeb and tryTimes are shared across retries. The
 * callbacks run on the GL thread and read upFileOverCallWeb when they fire, not when the upload
 * starts. A separate method downloads a URL on a background thread and returns its bytes to a
 * Handler.
 */
package com.cyviren.upload;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;
import com.genius.audio.WaveHeader;
import com.cyviren.utils.CallJSFunUtil;
import com.cyviren.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public final class OssUtil {
	/**
	 * Set only by init and used by every upload method to reach asyncUpload.
	 */
	private static OssUtil instance;
	private static String TAG = "GetAndUploadDataDemo";
	private static OSSService ossService;
	public static String pcmRoot = "";
	public static String headIconRoot = "";
	private static OSSBucket bucket;
	private static String upFileOverCallWeb;
	/**
	 * Counts failed attempts on the web path; upFileForWeb resets it to 0. Failures one and two
	 * retry, and the third reports '1', so there are three attempts in all.
	 */
	private static int tryTimes = 0;

	/**
	 * Must be called before any upload, because asyncUpload reads the service and bucket set here.
	 */
	public void init(String bucketName) {
		ossService = OSSServiceProvider.getService();
		bucket = ossService.getOssBucket(bucketName);
		instance = this;
	}

	/**
	 * For "a.pcm" this returns the external storage root followed by "/msc/a.pcm".
	 */
	public static String getFilePathFromName(String fileName) {
		String filePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/msc/" + fileName;
		Log.v(TAG, filePath);
		return filePath;
	}

	public static void upFile(final String filePath, final String ossRootUrl) {
		upFile(filePath, ossRootUrl, null);
	}

	public static void upFileForWeb(final String filePath,
			final String ossRootUrl, String webCallBack) {
		// The web callback is stored after the upload is started, so only results delivered later
		// through the GL-thread callbacks see it.
		upFile(filePath, ossRootUrl, null);
		upFileOverCallWeb = webCallBack;
		tryTimes = 0;
	}

	/**
	 * The size is that of the bytes that would be uploaded, so for a .pcm file it includes the WAV
	 * header added by getByteFromPath.
	 */
	public static int getFileSize(String fileName) {
		String filePath = getFilePathFromName(fileName);
		String name = filePath.substring(filePath.lastIndexOf("/") + 1,
				filePath.length()); // file name
		String fileType = name
				.substring((name.lastIndexOf(".") + 1), name.length());// file
																		// extension
		if (fileType.equals("pcm")) {
			name.replace("pcm", "wav");
		}
		byte[] dataToUpload = getByteFromPath(filePath);
		return dataToUpload.length;
	}

	// upload recording file.
	public static void upFile(final String filePath, final String ossRootUrl,
			final IUploadFileCallback callbackObj) {
		String name = filePath.substring(filePath.lastIndexOf("/") + 1,
				filePath.length()); // file name
		String fileType = name
				.substring((name.lastIndexOf(".") + 1), name.length());// file
																		// extension
		if (fileType.equals("pcm")) {
			// replace changes every occurrence, so "/x/pcm1.pcm" gives the name "wav1.wav". With
			// root "rec/", the key becomes "rec/wav1.wav".
			name = name.replace("pcm", "wav");
		}
		String keyName = ossRootUrl + name;
		byte[] dataToUpload = getByteFromPath(filePath);
		Log.v("sss", "uploadPcmFile has been invoked: " + name + "  "
				+ filePath);
		// A null result means the file could not be opened or read. With a callback object this
		// reports the key, while the SDK failure path below reports the SDK's fileName.
		if (dataToUpload == null) {
			if (callbackObj == null) {
				AppActivity.instance.runOnGLThread(new Runnable() { // 调用js中的函数
					@Override
					public void run() {
						if (upFileOverCallWeb != null) {
							tryTimes++;
							// Because tryTimes is incremented first, the third failure is the
							// first one where it exceeds 2.
							if (tryTimes > 2) {
								CallJSFunUtil
										.callWebJSFun(upFileOverCallWeb, "'1'");
								upFileOverCallWeb = null;
							} else {
								OssUtil.upFile(filePath, ossRootUrl, null);
							}
						} else {
							Cocos2dxJavascriptJavaBridge
									.evalString("g_onUpFileFailure()");
						}
					}
				});
			} else {
				callbackObj.onFailCallback(keyName);
			}
		} else {
			// Without an activity, no callback of any kind is made and the upload does not start.
			if (AppActivity.instance == null)
				return;
			SaveCallback callBack = new SaveCallback() {
				@Override
				public void onProgress(String fileName, int curData,
						int totalData) {
					// Progress is sent as JSON with fileName, curData and totalData, whether or
					// not a callback object was given.
					JSONObject obj = new JSONObject();
					try {
						obj.put("fileName", fileName);
						obj.put("curData", curData);
						obj.put("totalData", totalData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CallJSFunUtil.callJSFun("g_callJsUploadProgress",
							obj.toString());
				}

				@Override
				public void onFailure(final String fileName,
						final OSSException error) {
					Log.v(TAG, fileName);
					if (callbackObj == null) {
						AppActivity.instance.runOnGLThread(new Runnable() { // 调用js中的函数
									@Override
									public void run() {

										if (upFileOverCallWeb != null) {
											tryTimes++;
											if (tryTimes > 2) {
												CallJSFunUtil.callWebJSFun(
														upFileOverCallWeb,
														"'1'");
												upFileOverCallWeb = null;
											} else {
												OssUtil.upFile(filePath,
														ossRootUrl, null);
											}
										} else {
											Cocos2dxJavascriptJavaBridge
													.evalString("g_onUpFileFailure()");
										}
									}
								});
					} else {
						Log.v(TAG, "OSSUtil.onFailCallback");
						callbackObj.onFailCallback(fileName);
					}

				}

				@Override
				public void onSuccess(final String fileName) {
					if (callbackObj == null) {
						AppActivity.instance.runOnGLThread(new Runnable() { // 调用js中的函数
									@Override
									public void run() {

										// A pending web callback takes priority over the Cocos
										// success hook, and it is cleared so that a later upload
										// falls back to g_onUpFileSuccess.
										if (upFileOverCallWeb != null) {
											CallJSFunUtil.callWebJSFun(
													upFileOverCallWeb, "'0'");
											upFileOverCallWeb = null;
										} else {
											Cocos2dxJavascriptJavaBridge
													.evalString("g_onUpFileSuccess()");
										}
									}
								});
					} else {
						Log.v(TAG, "OSSUtil.onSuccess");
						callbackObj.onSuccCallbck(fileName);
					}
				}
			};
			instance.asyncUpload(dataToUpload, callBack, keyName);
		}
	}

	public static void setPcmOssPath(String path) {
		pcmRoot = path;
	}

	public static void setHeadIcon(String path) {
		headIconRoot = path;
	}

	// async upload file in background.
	public void asyncUpload(byte[] dataToUpload, SaveCallback callBack,
			String ossKey) {

		// The object is addressed by ossKey inside the bucket chosen at init, and the bytes go up
		// in the background with the content type "raw/binary". The SaveCallback receives the
		// result.
		OSSData data = ossService.getOssData(bucket, ossKey);

		data.setData(dataToUpload, "raw/binary");

		data.uploadInBackground(callBack);
	}

	/**
	 * read the file data; pcm data is converted to wav.
	 * 
	 * @param path
	 *            the file's path
	 * @return the file data, if process is wrong returns null.
	 */
	public static byte[] getByteFromPath(String path) {
		File file = new File(path);
		byte[] data_pack = null;
		if (file == null)
			return null;
		FileInputStream inStream = null;
		try {
			/* whether file exists */
			inStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		if (inStream != null) {
			long size = file.length();
			// The buffer is sized to the file length, cast to int, and filled by a single read
			// call.
			data_pack = new byte[(int) size];
			try {
				inStream.read(data_pack);
			} catch (IOException ex) {
				ex.printStackTrace();
				return null;
			} finally {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The extension is taken from the full path and matched exactly, so only a lowercase
		// ".pcm" triggers the WAV conversion.
		String fileType = path.substring(path.lastIndexOf(".") + 1);
		if (fileType.equals("pcm"))
			data_pack = pcmByteToWaveByte(data_pack);
		return data_pack;
	}

	/**
	 * convert pcm to wave(wav)
	 * 
	 * @param data_pack
	 *            the byte array of the pcm file
	 * @return the converted byte array.
	 */
	private static byte[] pcmByteToWaveByte(byte[] data_pack) {
		int size = data_pack.length;
		WaveHeader header = new WaveHeader();
		// The RIFF size field excludes the 8 bytes of the "RIFF" tag and the size field itself, so
		// it is data length plus 36. For example, 32000 PCM bytes give 32036.
		header.fileLength = size + 44 - 8;
		header.FmtHdrLeth = 16;
		header.BitsPerSample = 16;
		header.Channels = 1;
		header.FormatTag = 0x0001;
		// The audio is described as 16 kHz mono 16-bit PCM. BlockAlign is 1*16/8 = 2 and
		// AvgBytesPerSec is 2*16000 = 32000, so 32000 bytes are one second.
		header.SamplesPerSec = 16000;
		header.BlockAlign = (short) (header.Channels * header.BitsPerSample / 8);
		header.AvgBytesPerSec = header.Channels * header.BitsPerSample / 8
				* header.SamplesPerSec;
		header.DataHdrLeth = size;

		byte[] h = header.getHeader();

		// The header bytes come first, followed by the raw samples unchanged.
		byte[] joinedArray = new byte[h.length + data_pack.length];

		System.arraycopy(h, 0, joinedArray, 0, h.length);
		System.arraycopy(data_pack, 0, joinedArray, h.length,
				data_pack.length);

		return joinedArray;
	}

	// upload file, reporting the result to the given JS events.
	public static void upFileCusCallBack(final String filePath,
			final String ossRootUrl, final String succEvent,
			final String failerEvent) {
		String name = filePath.substring(filePath.lastIndexOf("/") + 1,
				filePath.length());
		// Unlike upFile, the .pcm name is not renamed here, so "a.pcm" is stored under
		// root+"a.pcm" even though getByteFromPath still converts its bytes to WAV.
		String keyName = ossRootUrl + name;
		byte[] dataToUpload = getByteFromPath(filePath);
		Log.v("sss", "uploadPcmFile has been invoked: " + name + "  "
				+ filePath);
		if (dataToUpload == null) {
			// Both events are called with an empty argument, and no progress is reported.
			CallJSFunUtil.callJSFun(failerEvent, "");
		} else {
			SaveCallback callBack = new SaveCallback() {
				@Override
				public void onProgress(String fileName, int curData,
						int totalData) {
				}

				@Override
				public void onFailure(final String fileName,
						final OSSException error) {
					Log.v(TAG, fileName);
					CallJSFunUtil.callJSFun(failerEvent, "");
				}

				@Override
				public void onSuccess(final String fileName) {
					Log.v(TAG, fileName);
					CallJSFunUtil.callJSFun(succEvent, "");
				}
			};
			instance.asyncUpload(dataToUpload, callBack, keyName);
		}
	}

	// INTERNET NEED.
	public static void getFileByteFromUri(final Handler handler,
			final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL localURL = new URL(url);
					HttpURLConnection httpURLConnection = (HttpURLConnection) localURL
							.openConnection();
					// Codes of 300 and above, redirects included, are thrown and then only logged
					// by the catch below, so the handler receives no message.
					if (httpURLConnection.getResponseCode() >= 300) {
						throw new Exception(
								"HTTP Request is not success, Response code is "
										+ httpURLConnection.getResponseCode());
					}
					InputStream inputStream = httpURLConnection
							.getInputStream();
					try {
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						byte[] buffer = new byte[2048];
						int n = 0;
						// The body is copied in 2048-byte chunks until read returns -1, so the
						// whole response is held in memory.
						while (-1 != (n = inputStream.read(buffer))) {
							output.write(buffer, 0, n);
						}
						byte[] resultBytes = output.toByteArray();
						Log.v("OssUtil",
								Integer.toString(resultBytes.length));
						Message msg = new Message();
						msg.what = Constants.GETAUDIOBYTE;
						Bundle data = new Bundle();
						data.putByteArray("mp3bytes", resultBytes);
						// The last 4 characters of the last path segment are dropped. For
						// ".../lesson1.mp3" the key is "ndyyenglishlesson1".
						String key = "ndyyenglish"
								+ url.substring(url.lastIndexOf("/") + 1,
										url.length() - 4); // Save the keyName
															// of the
															// downloaded data
															// to Bundle
						data.putString("mp3key", key);
						msg.setData(data);
						// The Message's what field is Constants.GETAUDIOBYTE, and the bytes and
						// key are stored under "mp3bytes" and "mp3key", which the Handler must
						// read back.
						handler.sendMessage(msg);
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}

					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();

	}

}
