/*
 * Lets the signed-in user set a new password, checks it, and sends it to the server. onClick
 * checks that both fields are filled in and match before sending CMD14_ModifyUserInfo through
 * PublicCmdHelper. The command carries the stored old password and the shared GlobalData.userInfo.
 * The server's reply reaches viewListerner, which on ARG1_15 ends the session and returns to
 * LoginActivity.
 */
package com.FenveNor.rair;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.netinfo.UdpServer;
import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.EditTextUtil;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD14_ModifyUserInfo;

public class ModifyPassActivity extends ParActivity implements View.OnClickListener {
	private ImageButton backB;
	private Button okB;
	private EditText pasTF;
	private EditText confirmTF;
	private TextView title;
	private RelativeLayout title_R;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On Android this must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regforgettwo_activity);
		context = this;
		findView();
		// Passes viewListerner as the callback, so viewOperator below handles the password-change
		// reply.
		setCallbackListerner(viewListerner);
	}

	private void findView() {
		title_R = (RelativeLayout) findViewById(R.id.re_title);
		// An alpha of 255 on the 0–255 scale makes the title bar fully opaque.
		title_R.getBackground().setAlpha(255);
		backB = (ImageButton) findViewById(R.id.back);
		pasTF = (EditText) findViewById(R.id.pasTF);
		confirmTF = (EditText) findViewById(R.id.confirmpasTF);

		title = (TextView) findViewById(R.id.title);
		title.setText("修改密码");
		okB = (Button) findViewById(R.id.okB);
		backB.setOnClickListener(this);
		okB.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okB:
			// The checks run in order: password empty, confirmation empty, then mismatch. Each
			// failure shows a toast and leaves the switch, so nothing is sent.
			if (EditTextUtil.isEditEmpt(pasTF)) {
				Util.showToast(context, this.getRes(R.string.passnotnull));
				break;
			}
			if (EditTextUtil.isEditEmpt(confirmTF)) {
				Util.showToast(context, this.getRes(R.string.confirmpassnotnull));
				break;
			}
			if (!pasTF.getText().toString()
					.equals(confirmTF.getText().toString())) {
				Util.showToast(context, this.getRes(R.string.passnotsame));
				break;
			}

			if (PublicCmdHelper.getInstance().isConnected()) {

				// A missing userInfo gets the same toast as a lost connection.
				if (GlobalData.userInfo == null) {
					Util.showToast(context, "网络异常,请检查网络连接!");
					break;
				}
				// The new password is written into the shared userInfo because the command sends
				// that object.
				GlobalData.userInfo.pass = confirmTF.getText().toString();
				CMD14_ModifyUserInfo cmd14 = new CMD14_ModifyUserInfo(true,
						sPreferenceUtil.getPw(), GlobalData.userInfo);
				PublicCmdHelper.getInstance().sendCmd(cmd14);
			} else {
				Util.showToast(context, "网络异常,请检查网络连接!");
			}

			break;
		case R.id.back:
			onBackPressed();
			break;

		default:
			break;
		}

	}

	@Override
	void receiveCMDFF(Message msg) {
		// Any progress dialog is dismissed before the base class handles the message.
		Util.cancelProgressDialog();
		super.receiveCMDFF(msg);
	}

	@Override
	void receiveE1_connectFail() {
		super.receiveE1_connectFail();
		Util.cancelProgressDialog();
	}

	OnHandlerCallbackListerner viewListerner = new OnHandlerCallbackListerner() {

		@Override
		public void viewOperator(Message msg) {
			Util.cancelAllDialog();
			switch (msg.arg1) {
			// ARG1_15 confirms the change. The stored login and password are cleared and every
			// connection is stopped, so the user must sign in again with the new password.
			case MessageElementSet.ARG1_15: // 修改密码

				Util.showToast(context, "修改密码成功!");
				sPreferenceUtil.setIsLogin(false);
				sPreferenceUtil.setPw("");
				sPreferenceUtil.setIsRemember_pw(false);
				WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
				UdpServer udpServer = UdpServer.getInstance(wifiManager);
				udpServer.stopUpd();
				if (controlTcpSocket != null) {
					controlTcpSocket.stopSocket(true);
				}
				PublicCmdHelper.getInstance().setCloseSocketTag(0);
				PublicCmdHelper.getInstance().closeSocket();
				Util.cancelProgressDialog(); 
				// Every activity in GlobalData.activities is finished, so the back stack is empty
				// before the login screen starts.
				for (Activity activity : GlobalData.activities) {
						activity.finish();
				}
				startActivity(new Intent(ModifyPassActivity.this,
						LoginActivity.class));
				finish();
				
				break;
			}

		}
	};
	
	public void onBackPressed() {     
	    super.onBackPressed();
	    finish();    
	} 
}
