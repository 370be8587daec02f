/*
 * One boolean under result for byte 0x47; when it is missing from the JSON it reads false.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;

/** Answer to 46: the reset mail went out. */
public class CMD47_ServerForgetPassResult extends ServerCommand {

	public boolean result;

	public CMD47_ServerForgetPassResult(boolean result) {
		super(0x47);
		this.result = result;
	}
}
