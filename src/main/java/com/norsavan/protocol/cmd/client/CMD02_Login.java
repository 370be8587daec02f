/*
 * Login body sent as the JSON keys user, pass, timezone and env; Gson takes these keys from the
 * field names, so renaming a field changes what goes on the wire.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.object.AppEnv;

/** Signs in: user (phone + "%10004"), pass, time zone in hours, the client's environment. */
public class CMD02_Login extends ClientCommand {

	public String user;
	public String pass;
	public int timezone;
	public AppEnv env;

	public CMD02_Login(String user, String pass, int timezone, AppEnv env) {
		super(0x02);
		this.user = user;
		this.pass = pass;
		this.timezone = timezone;
		this.env = env;
	}
}
