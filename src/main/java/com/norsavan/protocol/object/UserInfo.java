/*
 * Account record sent as JSON; env nests an AppEnv, and every field stays null or zero until set.
 */
package com.norsavan.protocol.object;

/**
 * A user account. offset is in minutes.
 */
public class UserInfo extends JSONObject {

	private static final long serialVersionUID = 1L;

	public String user;
	public String pass;
	public String phone;
	public String email;
	public int offset;
	public AppEnv env;
}
