/*
 * Serializes the TranDevice under the key device, so its fields are sent as they stand when the
 * frame is encoded.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.object.device.TranDevice;

/** Sends a control to a device: device.id names it, device.devdata (hex) is the control. */
public class CMD08_ControlDevice extends ClientCommand {

	public TranDevice device;

	public CMD08_ControlDevice(TranDevice device) {
		super(0x08);
		this.device = device;
	}
}
