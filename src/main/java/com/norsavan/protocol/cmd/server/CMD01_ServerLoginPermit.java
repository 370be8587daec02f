/*
 * Filled by Gson from the frame's JSON, and a key missing from the JSON leaves its field at the
 * default, so servers can be null and isvalid false.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.other.Server;

import java.util.List;

/**
 * Sent on connect: the session key; isvalid false tells the client to move to one of servers
 * (ip is the client's address).
 */
public class CMD01_ServerLoginPermit extends ServerCommand {

	public String key;
	public boolean isvalid;
	public String ip;
	public List<Server> servers;

	public CMD01_ServerLoginPermit(String key, boolean isvalid, String ip, List<Server> servers) {
		super(0x01);
		this.key = key;
		this.isvalid = isvalid;
		this.ip = ip;
		this.servers = servers;
	}
}
