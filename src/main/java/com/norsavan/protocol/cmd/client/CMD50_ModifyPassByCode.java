/*
 * Takes the token from the 4D answer and the code the user received, plus user and the new pass,
 * all as JSON strings.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;

/** Sets a new password with the token and the code of 4C. */
public class CMD50_ModifyPassByCode extends ClientCommand {

	public String token;
	public String user;
	public String code;
	public String pass;

	public CMD50_ModifyPassByCode(String token, String user, String code, String pass) {
		super(0x50);
		this.token = token;
		this.user = user;
		this.code = code;
		this.pass = pass;
	}
}
