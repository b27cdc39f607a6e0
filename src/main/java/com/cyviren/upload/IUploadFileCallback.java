/*
 * Upload outcome callbacks; each one gets the stored key, for example java/a.wav.
 */
package com.cyviren.upload;

/**
 * Java callback of OssUtil.upFile: told the uploaded key on success or failure.
 */
public interface IUploadFileCallback {
	void onSuccCallbck(String fileName);

	void onFailCallback(String fileName);
}
