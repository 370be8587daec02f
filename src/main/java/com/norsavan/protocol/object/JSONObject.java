/*
 * Gives every protocol object a toString that is its JSON form, built over the subclass's fields
 * by the one shared Gson from ProtocolUtil.
 */
package com.norsavan.protocol.object;

import com.norsavan.protocol.other.ProtocolUtil;

import java.io.Serializable;

/**
 * Base of the objects that travel as JSON in the cloud protocol. Serializable so that they can go
 * into a Bundle.
 */
public class JSONObject implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return ProtocolUtil.getGsonInstance().toJson(this);
	}
}
