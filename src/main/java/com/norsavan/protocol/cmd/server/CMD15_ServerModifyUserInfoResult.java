/*
 * Just result, parsed for byte 0x15; an empty body leaves it at the default false, the same as a
 * refusal.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;

/** Answer to 14. */
public class CMD15_ServerModifyUserInfoResult extends ServerCommand {

	public boolean result;

	public CMD15_ServerModifyUserInfoResult(boolean result) {
		super(0x15);
		this.result = result;
	}
}
