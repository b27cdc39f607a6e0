package com.cyviren.utils;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * App-wide shared settings and message codes. Most fields are mutable statics, so a value set
 * anywhere is seen everywhere.
 */
public class Constants {
	/**
	 * Null until assigned.
	 */
	public static Map<String, Object> loginInfoMap;
	public static int practiseVolume = 0;
	public static float pcmDuration = 0;
	/**
	 * Recording message codes. Message codes here must stay distinct when one handler receives
	 * them, since Message.what alone tells them apart.
	 */
	public static int FINISH_RECORD_PCM = 101;
	public static int VOLUME_CHANGE = 102;
	public static int START_RECORD_PCM = 103;
	public static boolean autoClose = true; // answer automatically close after

	// correct.
	/**
	 * Constants for downloading data for web or cocos
	 **/
	public static String DOWN_CLIENT_TYPE_WEB = "web";
	public static String DOWN_CLIENT_TYPE_COCOS = "cocos";
	/**
	 * Starts empty, so it matches neither client type until set.
	 */
	public static String downClientType = "";

	/**
	 * Constants for web page control
	 **/
	public static int LOADPAGE = 10001;
	public static int HIDEPAGE = 10002;
	public static int SHOWPAGE = 10003;

	/**
	 * Constants for call web JS function
	 **/
	public static int CALLWEBFUN = 20001;
	/**
	 * Constants for hiding the soft keyboard
	 **/
	public static int HIDESOFTKEY = 30001;

	/**
	 * Constants for playing audio in webview
	 **/
	public static int PLAYWEBAUDIO = 60001;

	/**
	 * Constants for GETAUDIOBYTE
	 **/
	public static int GETAUDIOBYTE = 80001;

	/**
	 * Constants for login
	 **/
	public static String loginInfoStr = "";
	public static String userTypeStr = "";

	/**
	 * Constants for oss
	 **/
	public static String ossBaseUrl = "";
	public static String ossBucketName = "cyviren";

	// common number format
	public static DecimalFormat decimalFormat = new DecimalFormat(".00");

	// resource file root dir
	public static String lesresRoot = "remote-asset/lessonres/";

	// constants for wechat
	public static final String APP_ID = "YOUR_WECHAT_APP_ID"; // 填写第三方开发者key的ID

	public static class ShowMsgActivity {
		public static final String STitle = "showmsg_title";
		public static final String SMessage = "showmsg_message";
		public static final String BAThumbData = "showmsg_thumb_data";
	}

	// constants for Sina Weibo

	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	/**
	 * scope 是 OAuth2.0 授权机制中 authorize 接口的一个参数。通过 scope 平台将开放更多的微博核心功能给开发者，
	 * 同时也加强用户隐私保护，提升了用户体验，用户在新 OAuth2.0 授权页中有权利选择赋予应用的功能。 我们通过新浪微博开放平台-->我的应用-->接口管理处，
	 * 能看到我们目前已有哪些接口的使用权限，高级权限需要进行申请。 目前 Scope
	 * 支持传入多个 Scope 权限，用逗号分隔。有关哪些 OpenAPI 需要权限申请，请查看：
	 * http://open.weibo.com/wiki/%E5%BE%AE%E5%8D%9AAPI 关于 Scope 概念及注意事项，请查看：
	 * http://open.weibo.com/wiki/Scope
	 */
	public static final String SCOPE = "email,direct_messages_read," +
			"direct_messages_write," +
			"friendships_groups_read," +
			"friendships_groups_write," +
			"statuses_to_me_read," +
			"follow_app_official_microblog," + "invitation_write";

	public static final String App_KEY = "YOUR_WEIBO_APP_KEY";
}
