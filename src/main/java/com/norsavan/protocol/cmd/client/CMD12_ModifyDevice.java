/*
 * Sends the whole TranDevice under the key device, the same shape CMD08 uses, but with command
 * byte 0x12.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.object.device.TranDevice;

/** Changes a device's name. */
public class CMD12_ModifyDevice extends ClientCommand {

	public TranDevice device;

	public CMD12_ModifyDevice(TranDevice device) {
		super(0x12);
		this.device = device;
	}
}
