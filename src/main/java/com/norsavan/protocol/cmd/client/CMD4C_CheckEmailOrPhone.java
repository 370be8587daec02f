/*
 * Has the same field list as CMD48 but byte 0x4C; its CMD4D answer carries the token that CMD50
 * later sends back together with the code.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;

/**
 * Asks for a verification code, sent by method ("sms" or "email"), to reset the password.
 */
public class CMD4C_CheckEmailOrPhone extends ClientCommand {

	public String lang;
	public String user;
	public String email;
	public String phone;
	public String method;

	public CMD4C_CheckEmailOrPhone(String lang, String user, String email, String phone, String method) {
		super(0x4C);
		this.lang = lang;
		this.user = user;
		this.email = email;
		this.phone = phone;
		this.method = method;
	}
}
