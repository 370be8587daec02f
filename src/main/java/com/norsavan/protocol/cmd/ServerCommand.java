/*
 * Base for incoming commands: the parse methods overwrite the constructor's byte with the one in
 * the frame, and set the serial from the header.
 */
package com.norsavan.protocol.cmd;

/**
 * A command from the cloud to the client. Its public fields are its JSON body; the command byte
 * and the serial travel in the frame header (transient: not in the JSON).
 */
public abstract class ServerCommand {

	public transient byte CMDByte;

	private transient short serNum;

	protected ServerCommand(int cmdByte) {
		this.CMDByte = (byte) cmdByte;
	}

	public void setSerNum(short serNum) {
		this.serNum = serNum;
	}

	public short getSerNum() {
		return serNum;
	}
}
