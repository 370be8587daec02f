/*
 * Same result-plus-status shape as CMD11, parsed for byte 0x13; both fields come from the JSON,
 * and the byte and serial from the header.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.device.TranDevice;

/** Answer to 12: result and the changed device. */
public class CMD13_ServerModifyDeviceResult extends ServerCommand {

	public boolean result;
	public TranDevice status;

	public CMD13_ServerModifyDeviceResult(boolean result, TranDevice status) {
		super(0x13);
		this.result = result;
		this.status = status;
	}
}
