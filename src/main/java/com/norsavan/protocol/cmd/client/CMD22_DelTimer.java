/*
 * The body is just the id key; nothing else names the timer.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;

/** Deletes a timer by its id. */
public class CMD22_DelTimer extends ClientCommand {

	public String id;

	public CMD22_DelTimer(String id) {
		super(0x22);
		this.id = id;
	}
}
