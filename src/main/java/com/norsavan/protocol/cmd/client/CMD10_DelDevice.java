/*
 * The body is a single id key, and the device is named only by that string.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;

/** Removes a device (by id) from the signed-in user. */
public class CMD10_DelDevice extends ClientCommand {

	public String id;

	public CMD10_DelDevice(String id) {
		super(0x10);
		this.id = id;
	}
}
