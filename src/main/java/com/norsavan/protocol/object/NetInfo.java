/*
 * Holds one device's network placement; the constructor stores the id, router MAC, device IP and
 * lan flag exactly as passed.
 */
package com.norsavan.protocol.object;

/**
 * Where a device sits on its LAN: its IP and the MAC of its router (upper-case hex, no colons).
 */
public class NetInfo extends JSONObject {

	private static final long serialVersionUID = 1L;

	public String id;
	public String apmac;
	public String devip;
	public boolean lan;

	public NetInfo(String id, String apmac, String devip, boolean lan) {
		this.id = id;
		this.apmac = apmac;
		this.devip = devip;
		this.lan = lan;
	}
}
