/*
 * One boolean result for byte 0x0D; a blank body becomes "{}" and so reads false.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;

/** Answer to 0C. */
public class CMD0D_ServerAddMasterDeviceResult extends ServerCommand {

	public boolean result;

	public CMD0D_ServerAddMasterDeviceResult(boolean result) {
		super(0x0D);
		this.result = result;
	}
}
