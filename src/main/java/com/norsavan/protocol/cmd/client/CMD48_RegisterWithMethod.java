/*
 * Carries both email and phone next to method, so one body shape serves either way of sending the
 * code; CMD49, holding a token, answers it.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;

/**
 * Starts a registration checked by a code sent by method ("sms" or "email").
 */
public class CMD48_RegisterWithMethod extends ClientCommand {

	public String lang;
	public String user;
	public String email;
	public String phone;
	public String method;

	public CMD48_RegisterWithMethod(String lang, String user, String email, String phone, String method) {
		super(0x48);
		this.lang = lang;
		this.user = user;
		this.email = email;
		this.phone = phone;
		this.method = method;
	}
}
