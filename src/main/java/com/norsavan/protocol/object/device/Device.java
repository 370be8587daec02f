/*
 * Base identity of a device, extended by TranDevice; id, name and subtype start null or zero.
 */
package com.norsavan.protocol.object.device;

import com.norsavan.protocol.object.JSONObject;

public class Device extends JSONObject {

	private static final long serialVersionUID = 1L;

	/** "00" + the MAC in hex */
	public String id;
	public String name;
	public int subtype;
}
