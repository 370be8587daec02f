/*
 * Server reply, command 0x51, carrying whether a password change by code succeeded.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;

/** Answer to 50. */
public class CMD51_ServerModifyPassByCodeResult extends ServerCommand {

	public boolean result;

	public CMD51_ServerModifyPassByCodeResult(boolean result) {
		super(0x51);
		this.result = result;
	}
}
