/*
 * Combines a TimerTask and a TranDevice in one body under schedinfo and ctrlinfo; it has the same
 * fields as CMD20 and differs only in command byte 0x18.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.object.TimerTask;
import com.norsavan.protocol.object.device.TranDevice;

/** Adds a timer: when (schedinfo) and the device with the control to send (ctrlinfo). */
public class CMD18_AddTimerTask extends ClientCommand {

	public TimerTask schedinfo;
	public TranDevice ctrlinfo;

	public CMD18_AddTimerTask(TimerTask schedinfo, TranDevice ctrlinfo) {
		super(0x18);
		this.schedinfo = schedinfo;
		this.ctrlinfo = ctrlinfo;
	}
}
