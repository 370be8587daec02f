/*
 * Builds one preference helper when the process starts; every screen reaches that single instance
 * through this application object.
 */
package com.FenveNor.tcl.util;

import android.app.Application;

/**
 * The application: holds the one SharePreferenceUtil that every screen takes from it.
 */
public class MyApplication extends Application {

	public SharePreferenceUtil sPreferenceUtil;

	@Override
	public void onCreate() {
		super.onCreate();
		sPreferenceUtil = new SharePreferenceUtil(this);
	}
}
