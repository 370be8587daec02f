/*
 * Collects a phone number and email for a new account. Once they pass the checks in next(), it
 * hands them to RegForgetTwoActivity in registration mode and closes itself. It sends nothing to
 * the server; the register command is sent from RegForgetTwoActivity.
 */
package com.FenveNor.rair;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.EditTextUtil;
import com.FenveNor.tcl.util.Util;
import com.FenveNor.tcl.util.VerEmail;
import com.FenveNor.tcl.util.VerPhone;

public class RegisterActivity extends ParActivity implements OnClickListener {
	
	private ImageButton backB,nextB;
	private RelativeLayout title_R;
	private EditText phoneTF,emailTF;
	private TextView title;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but still before setContentView, which is the point Android
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg_activity);
		context=this;
		findView();
	}

	private void findView(){
		title_R=(RelativeLayout)findViewById(R.id.re_title) ;
		title_R.getBackground().setAlpha(255);
		backB=(ImageButton)findViewById(R.id.back);
		phoneTF=(EditText)findViewById(R.id.reg_phoneTF);
		emailTF=(EditText)findViewById(R.id.reg_emailTF);
		title =(TextView)findViewById(R.id.title);
		nextB=(ImageButton)findViewById(R.id.reg_nextB);
		backB.setOnClickListener(this);
		nextB.setOnClickListener(this);
		title.setText(getRes(R.string.register));
	}
	
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.reg_nextB:
			next();
			break;
		case R.id.back:
			onBackPressed();
			break;
		}
	}
	
	/**
	 * Email emptiness is checked before phone emptiness, then phone format before email format.
	 * Only the first failure shows a toast, and nothing is started.
	 */
	private void next(){
		if(EditTextUtil.isEditEmpt(emailTF)){
			Util.showToast(context, getRes(R.string.inputemail));
		}
		else if(EditTextUtil.isEditEmpt(phoneTF)){
			Util.showToast(context, getRes(R.string.phonenotnull));
		}
		else if(!VerPhone.verPhone(phoneTF.getText().toString())){
			Util.showToast(context, getRes(R.string.inputcorrectphone));
		}
		else if(!VerEmail.verEmail(emailTF.getText().toString())){
			Util.showToast(context, getRes(R.string.inputcorrectemail));
		}
		else{
			Intent it=new Intent(this,RegForgetTwoActivity.class);
			it.putExtra("phone", phoneTF.getText().toString());
			it.putExtra("email", emailTF.getText().toString());
			// isRegister true makes RegForgetTwoActivity show the register title and send CMD0A
			// instead of a password change.
			it.putExtra("isRegister", true);
			startActivity(it);
			// Finishes this screen, so pressing back on the password step does not return here.
			onBackPressed();
		}
	}
	
	/**
	 * Sets the tag to 0, closes the socket and dismisses dialogs before finishing.
	 */
	public void onBackPressed() {
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		PublicCmdHelper.getInstance().closeSocket();
		Util.cancelAllDialog();
		finish();
		super.onBackPressed();
	}
}
