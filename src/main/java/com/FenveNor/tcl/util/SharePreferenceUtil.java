/*
 * Stores and reads login state, server host, device id, price, phone, name, password,
 * remember-password flag, configuration count and version as key-value pairs in a private
 * SharedPreferences file, "userinfo" unless another file is named. Each setter writes one key
 * through the shared editor and commits it at once, so the value is on disk before the setter
 * returns. Each getter reads straight from the preferences with a fixed default: false, the empty
 * string or 0.
 */
package com.FenveNor.tcl.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences封装的类
 *
 */
public class SharePreferenceUtil {
	private SharedPreferences sp;
	/**
	 * One editor is created per instance and reused by every setter, and no change waits for a
	 * later call.
	 */
	private SharedPreferences.Editor editor;
	public static final String USER_SHAREPRE_FILE = "userinfo";
	private static final String ISLOGIN = "islogin";
	private static final String DEVICE_ID = "deviceid";
	private static final String HOST = "host";
	private static final String USER_PW = "user_pw";
	private static final String USER_PHONE = "user_phone";
	private static final String USERNAME = "user_name";
	private static final String PRICE = "price";
	private static final String VERSION = "version";
	/**
	 * 记住密码
	 */
	private static final String IS_REMEBER_PW = "remember_pw";
	/**
	 * 配置次数
	 */
	private static final String CONFIG_COUNT = "config_count";

	/**
	 * Opens the named preferences file instead of the default one; the same keys are used in
	 * either file.
	 */
	public SharePreferenceUtil(Context context, String file) {
		sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public SharePreferenceUtil(Context context) {
		sp = context.getSharedPreferences(USER_SHAREPRE_FILE,
				Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	/**
	 * 设置登陆状态
	 * 
	 * @param isLogin
	 *            登陆状态
	 */
	public void setIsLogin(Boolean isLogin) {
		// The Boolean is unboxed here, so passing null throws NullPointerException before anything
		// is written.
		editor.putBoolean(ISLOGIN, isLogin);
		editor.commit();
	}

	/**
	 * 获取用户的登陆状态
	 * 
	 * @return 用户的登陆状态
	 */
	public boolean getIsLogin() {
		return sp.getBoolean(ISLOGIN, false);
	}

	/**
	 * 设置服务器ip
	 *
	 * @param host
	 *            服务器ip
	 */
	public void setHost(String host) {
		editor.putString(HOST, host);
		editor.commit();
	}
	
	public void setDeviceId(String deviceID) {
		editor.putString(DEVICE_ID, deviceID);
		editor.commit();
	}

	public String getDeviceId() {
		// Returns the empty string when no device id has been stored, so callers cannot tell an
		// unset id from a stored empty one.
		return sp.getString(DEVICE_ID, "");
	}
	
	public void setPrice(float price) {
		editor.putFloat(PRICE, price);
		editor.commit();
	}

	public float getPrice() {
		// Yields 0 when no price has been stored.
		return sp.getFloat(PRICE, 0);
	}

	/**
	 * 获取服务器ip
	 *
	 * @return 服务器ip
	 */
	public String getHost() {
		return sp.getString(HOST, "");
	}
	

	/**
	 * 设置存储的用户名
	 * 
	 * @param phone
	 *            用户名
	 */
	public void setPhone(String phone) {
		editor.putString(USER_PHONE, phone);
		editor.commit();
	}

	/**
	 * 获取存储的用户名
	 * 
	 */
	public String getPhone() {
		return sp.getString(USER_PHONE, "");
	}


	/**
	 * 设置存储的密码
	 * 
	 * @param password
	 *            密码
	 */
	public void setPw(String password) {
		editor.putString(USER_PW, password);
		editor.commit();
	}

	/**
	 * 获取存储的密码
	 * 
	 * @return 密码
	 */
	public String getPw() {
		return sp.getString(USER_PW, "");
	}

	/**
	 * 设置是否记住密码
	 *
	 * @param isRemember
	 *            是否记住密码
	 */
	public void setIsRemember_pw(Boolean isRemember) {
		// Like setIsLogin, a null argument is unboxed and throws NullPointerException.
		editor.putBoolean(IS_REMEBER_PW, isRemember);
		editor.commit();
	}

	/**
	 * 获取是否记住密码
	 *
	 * @return 是否记住密码
	 */
	public boolean getIsRemember_pw() {
		return sp.getBoolean(IS_REMEBER_PW, false);
	}



	/**
	 * 设置配置次数
	 * 
	 * @param count
	 *            配置次数
	 */
	public void setConfigCount(int count) {
		editor.putInt(CONFIG_COUNT, count);
		editor.commit();
	}

	/**
	 * 获取配置次数状态
	 * 
	 * @return 配置次数
	 */
	public int getConfigCount() {
		// Returns 0 before the first setConfigCount, so a caller can increment from this value
		// without a separate first-run check.
		return sp.getInt(CONFIG_COUNT, 0);
	}

	/**
	 * 设置存储的用户名
	 * 
	 * @param name
	 *            用户名
	 */
	public void setName(String name) {
		editor.putString(USERNAME, name);
		editor.commit();
	}

	/**
	 * 获取存储的用户名
	 * 
	 */
	public String getName() {
		return sp.getString(USERNAME, "");
	}
	
	/**
	 * 设置存储的版本号
	 * 
	 * @param version
	 *            版本号
	 */
	public void setVersion(int version) {
		editor.putInt(VERSION, version);
		editor.commit();
	}

	/**
	 * 获取存储的版本号
	 * 
	 */
	public int getVersion() {
		// Returns 0 when no version has been stored.
		return sp.getInt(VERSION, 0);
	}
}
