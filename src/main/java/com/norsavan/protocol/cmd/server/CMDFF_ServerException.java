/*
 * Server command 0xFF reporting a failure; the constructor stores the numeric code and the text
 * for the receiver.
 */
package com.norsavan.protocol.cmd.server;

import com.norsavan.protocol.cmd.ServerCommand;

/** An error: code and text. */
public class CMDFF_ServerException extends ServerCommand {

	public int code;
	public String info;

	public CMDFF_ServerException(int code, String info) {
		super(0xFF);
		this.code = code;
		this.info = info;
	}
}
