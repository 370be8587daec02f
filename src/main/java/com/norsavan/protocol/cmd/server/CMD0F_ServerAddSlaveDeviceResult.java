/*
 * Registered for byte 0x0F; its body is one boolean result, which is false when the key is absent.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;

/** Answer to 0E. */
public class CMD0F_ServerAddSlaveDeviceResult extends ServerCommand {

	public boolean result;

	public CMD0F_ServerAddSlaveDeviceResult(boolean result) {
		super(0x0F);
		this.result = result;
	}
}
