/*
 * Registration body with user, pass, phone and email strings plus env; nothing here checks them,
 * and VerPhone and VerEmail are separate checks in the util package.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.object.AppEnv;

/** Registers a user. */
public class CMD0A_Register extends ClientCommand {

	public String user;
	public String pass;
	public String phone;
	public String email;
	public AppEnv env;

	public CMD0A_Register(String user, String pass, String phone, String email, AppEnv env) {
		super(0x0A);
		this.user = user;
		this.pass = pass;
		this.phone = phone;
		this.email = email;
		this.env = env;
	}
}
