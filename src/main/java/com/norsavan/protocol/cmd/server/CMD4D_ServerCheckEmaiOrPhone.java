/*
 * Its token is the one CMD50 expects next to the code; when the JSON lacks it, token stays null.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;

/** Answer to 4C: the token that goes with the code. */
public class CMD4D_ServerCheckEmaiOrPhone extends ServerCommand {

	public String token;

	public CMD4D_ServerCheckEmaiOrPhone(String token) {
		super(0x4D);
		this.token = token;
	}
}
