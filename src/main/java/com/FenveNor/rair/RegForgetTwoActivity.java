/*
 * Collects and confirms a new password, then sends it either as a new account or as a password
 * change, depending on the isRegister extra. RegisterActivity opens it with isRegister true plus
 * phone and email; RegForgetOneActivity opens it with token and code instead, so only the active
 * mode's extras are set. After validation it sets the close-socket tag to 1 and calls
 * initServerConnect(). The command is built in receive01_setLoginParam(), and viewListerner closes
 * the screen on either success reply.
 */
package com.FenveNor.rair;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.EditTextUtil;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD0A_Register;
import com.norsavan.protocol.cmd.client.CMD50_ModifyPassByCode;

public class RegForgetTwoActivity extends ParActivity implements OnClickListener{
	
	private ImageButton backB;
	private EditText pasTF,confirmTF;
	private Button okB;
	private String token,ver,phone,email;
	private boolean isReigster;
	private TextView title;
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regforgettwo_activity);
		context=this;
		findView();
		setCallbackListerner(viewListerner);
	}

	private void findView(){
		backB=(ImageButton)findViewById(R.id.back);
		pasTF=(EditText)findViewById(R.id.pasTF);
		confirmTF=(EditText)findViewById(R.id.confirmpasTF);
		title = (TextView)findViewById(R.id.title);
		// A missing extra reads as false, so the screen is in password-change mode unless the
		// caller set it.
		isReigster = getIntent().getBooleanExtra("isRegister", false);
		token = getIntent().getStringExtra("token");
		ver = getIntent().getStringExtra("ver");
		phone = getIntent().getStringExtra("phone");
		email = getIntent().getStringExtra("email");
		if(isReigster){
			title.setText(getRes(R.string.register));
		}
		else{
			title.setText(getRes(R.string.forget));
		}
		okB=(Button)findViewById(R.id.okB);
		backB.setOnClickListener(this);
		okB.setOnClickListener(this);
	}
	
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.okB:
			// Checks run in order and stop at the first failure: empty password, empty
			// confirmation, then a mismatch compared as exact strings.
			if(EditTextUtil.isEditEmpt(pasTF)){
				Util.showToast(context, getRes(R.string.passnotnull));
			}
			else if(EditTextUtil.isEditEmpt(confirmTF)){
				Util.showToast(context, getRes(R.string.confirmpassnotnull));
			}
			else if(!pasTF.getText().toString().equals(confirmTF.getText().toString())){
				Util.showToast(context, getRes(R.string.passnotsame));
			}
			else{
				if(isReigster){
					Util.showProgressDialog(context, null, "注册...");
				}
				else{
					Util.showProgressDialog(context, null, "密码修改");
				}
				PublicCmdHelper.getInstance().setCloseSocketTag(1);
				initServerConnect();
			}
			break;
		case R.id.back:
			onBackPressed();
			break;
		}
	}
	
	OnHandlerCallbackListerner viewListerner=new OnHandlerCallbackListerner() {
		
		@Override
		public void viewOperator(Message msg) {
			PublicCmdHelper.getInstance().setCloseSocketTag(0);
			PublicCmdHelper.getInstance().closeSocket();
			Util.cancelAllDialog();
			switch (msg.arg1) {
			// ARG1_51 is the password-change result and ARG1_0B the registration result; both close
			// the screen. Other codes only close the socket and dismiss the dialog.
			case MessageElementSet.ARG1_51:
				Util.showToast(context, getString(R.string.modifypasssuccess));
				onBackPressed();
				break;
			case MessageElementSet.ARG1_0B:
				Util.showToast(context, getString(R.string.registersuccess));
				onBackPressed();
				break;
			}
		};
	};
	
	/**
	 * Closes the socket and dismisses the progress dialog shown in onClick before the parent
	 * handles the message.
	 */
	void receiveCMDFF(Message msg){
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		PublicCmdHelper.getInstance().closeSocket();
		Util.cancelAllDialog();
		super.receiveCMDFF(msg);
	}
	
	void receiveE1_connectFail(){
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		super.receiveE1_connectFail();
		Util.cancelAllDialog();
	}
	
	@Override
	void receive01_setLoginParam() {
		if(isReigster){
			// Registration uses the phone passed by RegisterActivity both as the login name (with
			// the fixed suffix) and as the contact number, plus the email and GlobalData.appEnv.
			CMD0A_Register cmd = new CMD0A_Register(phone+"%10004", pasTF.getText().toString(), phone, email, GlobalData.appEnv);
			PublicCmdHelper.getInstance().sendCmd(cmd);
		}
		else{
			// Password change uses the token and code from RegForgetOneActivity and the phone that
			// activity stored in sPreferenceUtil, since no phone is passed in this mode.
			CMD50_ModifyPassByCode cmd = new CMD50_ModifyPassByCode(token, sPreferenceUtil.getPhone()+"%10004", ver, pasTF.getText().toString());
			PublicCmdHelper.getInstance().sendCmd(cmd);
		}
	}
	
	/**
	 * Here the parent's back handling runs before the socket is closed and dialogs are dismissed.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		PublicCmdHelper.getInstance().closeSocket();
		Util.cancelAllDialog();
		finish();
	}
}
