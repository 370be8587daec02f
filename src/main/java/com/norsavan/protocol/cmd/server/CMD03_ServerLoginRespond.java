/*
 * Parsed for byte 0x03; a missing result key reads as false, and a missing info key leaves info
 * null.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.UserInfo;

/** Answer to 02: result and the user's info. */
public class CMD03_ServerLoginRespond extends ServerCommand {

	public boolean result;
	public UserInfo info;

	public CMD03_ServerLoginRespond(boolean result, UserInfo info) {
		super(0x03);
		this.result = result;
		this.info = info;
	}
}
