/*
 * Same shape as CMD07, one TranDevice under status, but registered for byte 0x09 as the reply to a
 * control.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.device.TranDevice;

/** Answer to 08: the device with its state after the control. */
public class CMD09_ServerControlResult extends ServerCommand {

	public TranDevice status;

	public CMD09_ServerControlResult(TranDevice status) {
		super(0x09);
		this.status = status;
	}
}
