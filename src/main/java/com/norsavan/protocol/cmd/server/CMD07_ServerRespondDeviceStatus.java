/*
 * Comes unasked with byte 0x07 and carries a TranDevice under the key status; its serial comes
 * from the header.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.device.TranDevice;

/** Push: a device's state. */
public class CMD07_ServerRespondDeviceStatus extends ServerCommand {

	public TranDevice status;

	public CMD07_ServerRespondDeviceStatus(TranDevice status) {
		super(0x07);
		this.status = status;
	}
}
