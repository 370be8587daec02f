/*
 * A single boolean; a body without result parses as false, the same as an explicit false.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;

/** Answer to 0A. */
public class CMD0B_ServerRegisterResult extends ServerCommand {

	public boolean result;

	public CMD0B_ServerRegisterResult(boolean result) {
		super(0x0B);
		this.result = result;
	}
}
