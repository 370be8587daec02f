/*
 * Describes the client app and phone to the cloud. The constructor copies all seven values as
 * given, nulls included, and the inherited toString renders them as one JSON object keyed by field
 * name.
 */
package com.norsavan.protocol.object;

/**
 * The client's environment, sent with login and register, e.g.
 * new AppEnv("Android%10000", null, 10000, null, null, null, null).
 */
public class AppEnv extends JSONObject {

	private static final long serialVersionUID = 1L;

	public String os;
	public String osver;
	public int appver;
	public String model;
	public String lang;
	public String imei;
	public String pushtoken;

	public AppEnv(String os, String osver, int appver, String model, String lang, String imei,
			String pushtoken) {
		this.os = os;
		this.osver = osver;
		this.appver = appver;
		this.model = model;
		this.lang = lang;
		this.imei = imei;
		this.pushtoken = pushtoken;
	}
}
