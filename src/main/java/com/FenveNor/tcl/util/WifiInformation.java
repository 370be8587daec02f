/*
 * Holds a Wi-Fi network name and password as a mutable pair; the three-argument constructor takes
 * a host but keeps only the name and password.
 */
package com.FenveNor.tcl.util;

/**
 * wifi 名称和密码
 * */

public class WifiInformation {
	private String ssidString;//wifi名称
	private String pwString;//wifi密码


	public WifiInformation(String ssidString, String pwString){
		this.ssidString = ssidString;
		this.pwString = pwString;
	}

	public WifiInformation(String ssidString, String pwString, String host){
		this.ssidString = ssidString;
		this.pwString = pwString;
	}

	public String getSsidString() {
		return ssidString;
	}

	public void setSsidString(String ssidString) {
		this.ssidString = ssidString;
	}

	public String getPwString() {
		// A null password is replaced by the empty string on first read, and the field keeps that
		// value afterwards.
		if(pwString == null)
			pwString = "";
		return pwString;
	}

	public void setPwString(String pwString) {
		this.pwString = pwString;
	}


}
