/*
 * Pairs a flag with oldpass and a UserInfo; the three go out as the keys modifypass, oldpass and
 * info of one JSON object.
 */
package com.norsavan.protocol.cmd.client;

import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.object.UserInfo;

/** Changes the user info; with modifypass the password too, checked against oldpass. */
public class CMD14_ModifyUserInfo extends ClientCommand {

	public boolean modifypass;
	public String oldpass;
	public UserInfo info;

	public CMD14_ModifyUserInfo(boolean modifypass, String oldpass, UserInfo info) {
		super(0x14);
		this.modifypass = modifypass;
		this.oldpass = oldpass;
		this.info = info;
	}
}
