/*
 * The elements of timerList are TimerInfo, not the TimerTask of the other timer answers; an absent
 * key leaves the list null.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.TimerInfo;

import java.util.List;

/** Answer to 24: the device's timers. */
public class CMD25_ServerQueryTimerResult extends ServerCommand {

	public List<TimerInfo> timerList;

	public CMD25_ServerQueryTimerResult(List<TimerInfo> timerList) {
		super(0x25);
		this.timerList = timerList;
	}
}
