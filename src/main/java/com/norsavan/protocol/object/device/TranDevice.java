/*
 * Adds online state, devdata and network placement to Device; it is the element type of the 0xFC
 * push and of TimerInfo's control.
 */
package com.norsavan.protocol.object.device;

import com.norsavan.protocol.object.NetInfo;

/**
 * A device as the cloud passes it on. devdata is hex text: the state the device reports, or the
 * control sent to it.
 */
public class TranDevice extends Device {

	private static final long serialVersionUID = 1L;

	public boolean online;
	public String devdata;
	public NetInfo netinfo;
}
