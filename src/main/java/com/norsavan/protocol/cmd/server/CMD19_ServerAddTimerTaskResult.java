/*
 * Holds the TimerTask from the schedinfo key, the same key under which CMD18 sent it.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.TimerTask;

/** Answer to 18: the added timer. */
public class CMD19_ServerAddTimerTaskResult extends ServerCommand {

	public TimerTask schedinfo;

	public CMD19_ServerAddTimerTaskResult(TimerTask schedinfo) {
		super(0x19);
		this.schedinfo = schedinfo;
	}
}
