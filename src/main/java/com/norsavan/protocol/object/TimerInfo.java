/*
 * Pairs a timer's schedule with the device that carries its control; both are stored as passed and
 * serialize together as one JSON object.
 */
package com.norsavan.protocol.object;

import com.norsavan.protocol.object.device.TranDevice;

/**
 * A timer of a device: when (schedinfo) and what it sends (ctrlinfo, the device with the control
 * in its devdata).
 */
public class TimerInfo extends JSONObject {

	private static final long serialVersionUID = 1L;

	public TimerTask schedinfo;
	public TranDevice ctrlinfo;

	public TimerInfo(TimerTask schedinfo, TranDevice ctrlinfo) {
		this.schedinfo = schedinfo;
		this.ctrlinfo = ctrlinfo;
	}
}
