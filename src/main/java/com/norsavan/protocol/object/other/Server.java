/*
 * One cloud server entry with its ip text and isp number; both fields start null and zero until
 * filled.
 */
package com.norsavan.protocol.object.other;

import com.norsavan.protocol.object.JSONObject;

/** A cloud server address; isp 0 is China Telecom, 1 the others. */
public class Server extends JSONObject {

	private static final long serialVersionUID = 1L;

	public String ip;
	public int isp;
}
