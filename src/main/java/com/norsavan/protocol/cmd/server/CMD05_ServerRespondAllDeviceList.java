/*
 * The device list is parsed from the deviceList key into TranDevice objects; when the key is
 * absent the list is null, not empty.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.device.TranDevice;

import java.util.List;

/** Answer to 04: the user's devices. */
public class CMD05_ServerRespondAllDeviceList extends ServerCommand {

	public List<TranDevice> deviceList;

	public CMD05_ServerRespondAllDeviceList(List<TranDevice> deviceList) {
		super(0x05);
		this.deviceList = deviceList;
	}
}
