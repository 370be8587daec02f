/*
 * Pairs result with a TranDevice under status; status is null whenever the JSON has no status key,
 * whatever result says.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.device.TranDevice;

/** Answer to 10: result and the removed device. */
public class CMD11_ServerDelDeviceResult extends ServerCommand {

	public boolean result;
	public TranDevice status;

	public CMD11_ServerDelDeviceResult(boolean result, TranDevice status) {
		super(0x11);
		this.result = result;
		this.status = status;
	}
}
