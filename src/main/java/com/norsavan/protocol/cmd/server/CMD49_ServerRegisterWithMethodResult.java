/*
 * Parsed for byte 0x49 and carries only a token string; a body without it leaves token null.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;

/** Answer to 48: the token that goes with the code. */
public class CMD49_ServerRegisterWithMethodResult extends ServerCommand {

	public String token;

	public CMD49_ServerRegisterWithMethodResult(String token) {
		super(0x49);
		this.token = token;
	}
}
