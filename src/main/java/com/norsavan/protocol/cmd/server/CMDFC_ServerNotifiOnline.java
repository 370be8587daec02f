/*
 * Server push, command 0xFC, that carries changed devices, each a TranDevice with its online flag,
 * devdata and netinfo.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.object.device.TranDevice;

import java.util.List;

/** Push: devices whose online state, state or network changed. */
public class CMDFC_ServerNotifiOnline extends ServerCommand {

	public List<TranDevice> deviceList;

	public CMDFC_ServerNotifiOnline(List<TranDevice> deviceList) {
		super(0xFC);
		this.deviceList = deviceList;
	}
}
