/*
 * Same body shape as CMD18, schedinfo plus ctrlinfo, but sent with byte 0x20, which marks it as a
 * change rather than an addition.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.object.TimerTask;
import com.norsavan.protocol.object.device.TranDevice;

/** Changes a timer (schedinfo.id names it). */
public class CMD20_ModifyTimer extends ClientCommand {

	public TimerTask schedinfo;
	public TranDevice ctrlinfo;

	public CMD20_ModifyTimer(TimerTask schedinfo, TranDevice ctrlinfo) {
		super(0x20);
		this.schedinfo = schedinfo;
		this.ctrlinfo = ctrlinfo;
	}
}
