/*
 * Returns the timer under schedinfo, the key CMD20 used; there is no result flag, so success is
 * not a separate field.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.TimerTask;

/** Answer to 20: the changed timer. */
public class CMD21_ServerModifyTimerResult extends ServerCommand {

	public TimerTask schedinfo;

	public CMD21_ServerModifyTimerResult(TimerTask schedinfo) {
		super(0x21);
		this.schedinfo = schedinfo;
	}
}
