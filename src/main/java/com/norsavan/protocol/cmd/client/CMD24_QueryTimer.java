/*
 * Carries the same single id key as CMD22, but here the id names a device.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;

/** Asks for the timers of a device (by device id). */
public class CMD24_QueryTimer extends ClientCommand {

	public String id;

	public CMD24_QueryTimer(String id) {
		super(0x24);
		this.id = id;
	}
}
