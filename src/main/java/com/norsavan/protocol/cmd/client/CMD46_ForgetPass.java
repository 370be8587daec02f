/*
 * Sends user, email and lang together; lang is passed through unchanged as a JSON field next to
 * the two identifiers.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;

/** Asks for a password reset by e-mail; the e-mail must be the user's. */
public class CMD46_ForgetPass extends ClientCommand {

	public String user;
	public String email;
	public String lang;

	public CMD46_ForgetPass(String user, String email, String lang) {
		super(0x46);
		this.user = user;
		this.email = email;
		this.lang = lang;
	}
}
