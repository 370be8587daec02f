/*
 * Plain schedule record with no constructor of its own, so its fields start at 0, false and null
 * until they are set or filled from JSON.
 */
package com.norsavan.protocol.object;

import java.util.List;

/**
 * When a timer fires: hour and minute, one shot or repeated on the days of day (index 0 is
 * Sunday).
 */
public class TimerTask extends JSONObject {

	private static final long serialVersionUID = 1L;

	public String id;
	public int hour;
	public int minute;
	public boolean enabled;
	public boolean repeated;
	public List<Boolean> day;
}
