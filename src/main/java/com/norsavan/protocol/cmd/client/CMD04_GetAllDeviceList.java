/*
 * The body has no fields, so its frame is the 10-byte header followed by "{}".
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;

/** Asks for the signed-in user's devices. */
public class CMD04_GetAllDeviceList extends ClientCommand {

	public CMD04_GetAllDeviceList() {
		super(0x04);
	}
}
