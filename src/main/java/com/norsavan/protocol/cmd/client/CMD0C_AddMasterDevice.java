/*
 * Holds the four strings as given; the mac goes into the JSON as a string field, not as raw bytes
 * in the frame.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;

/** Adds a device to the signed-in user: its key, MAC (hex), name and a remark. */
public class CMD0C_AddMasterDevice extends ClientCommand {

	public String key;
	public String mac;
	public String name;
	public String remark;

	public CMD0C_AddMasterDevice(String key, String mac, String name, String remark) {
		super(0x0C);
		this.key = key;
		this.mac = mac;
		this.name = name;
		this.remark = remark;
	}
}
