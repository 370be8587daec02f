/*
 * JSONObject subclass that holds an app version and its minimum version.
 */
package com.FenveNor.tcl.bean;

import com.norsavan.protocol.object.JSONObject;

public class AppVersion extends JSONObject {

	private static final long serialVersionUID = 1L;

	public int version;
	public int minversion;
}
