/*
 * Reuses the schedinfo key and TimerTask type of CMD19 and CMD21, although CMD22 sent only an id.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.TimerTask;

/** Answer to 22: the deleted timer. */
public class CMD23_ServerDelTimerResult extends ServerCommand {

	public TimerTask schedinfo;

	public CMD23_ServerDelTimerResult(TimerTask schedinfo) {
		super(0x23);
		this.schedinfo = schedinfo;
	}
}
