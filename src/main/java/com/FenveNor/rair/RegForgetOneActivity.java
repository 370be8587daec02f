/*
 * Runs the first step of password recovery, with two tabs chosen by the segment control. On the
 * email tab (index 0), ok() checks a phone number and an email address and opens a connection for
 * a forget-password request. On the phone tab (index 1), getVer() starts a 60-step countdown on
 * the get-code button and opens a connection to ask for an SMS code. The command itself is built
 * in receive01_setLoginParam() from selectIndex. Replies reach viewListerner, where a code reply
 * supplies the token that next() needs before it hands token and code to RegForgetTwoActivity.
 */
package com.FenveNor.rair;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.segmentcontrol.SegmentControl;
import com.FenveNor.tcl.util.EditTextUtil;
import com.FenveNor.tcl.util.Util;
import com.FenveNor.tcl.util.VerEmail;
import com.FenveNor.tcl.util.VerPhone;
import com.norsavan.protocol.cmd.client.CMD46_ForgetPass;
import com.norsavan.protocol.cmd.client.CMD4C_CheckEmailOrPhone;
import com.norsavan.protocol.cmd.server.CMD49_ServerRegisterWithMethodResult;
import com.norsavan.protocol.cmd.server.CMD4D_ServerCheckEmaiOrPhone;

import java.util.Timer;
import java.util.TimerTask;

public class RegForgetOneActivity extends ParActivity implements
		OnClickListener {

	private RelativeLayout getverB, title_R;
	private Button okB;
	private ImageButton backB, nextB;
	private EditText phoneTF, verTF, fPhoneTF, emailTF;
	private LinearLayout phoneL, emailL;
	private TextView getverT, title;
	private String token, ver;
	/**
	 * sendCount is the seconds left on the get-code countdown and goes back to 60 whenever the
	 * countdown stops. selectIndex is the chosen tab and starts at 0, so the email branch of
	 * receive01_setLoginParam() is used until the user taps the other tab.
	 */
	private int sendCount = 60, selectIndex;
	/**
	 * Non-null only while a countdown runs; each stop path cancels it and sets it to null so
	 * getVer() can start a new one.
	 */
	private Timer timer;
	private SegmentControl segmentControl;
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws; here it also
		// comes before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regforgetone_activity);
		context = this;
		findView();
		// Hands viewListerner to the parent class; its viewOperator() is where reply codes such as
		// ARG1_4D are read.
		setCallbackListerner(viewListerner);
	}

	private void findView() {
		title_R = (RelativeLayout) findViewById(R.id.re_title);
		// Alpha 255 makes the title bar background fully opaque.
		title_R.getBackground().setAlpha(255);
		backB = (ImageButton) findViewById(R.id.back);
		phoneTF = (EditText) findViewById(R.id.phoneTF);
		verTF = (EditText) findViewById(R.id.verTF);
		getverB = (RelativeLayout) findViewById(R.id.getver);
		getverT = (TextView) findViewById(R.id.getverT);
		title = (TextView) findViewById(R.id.title);
		segmentControl=(SegmentControl)findViewById(R.id.segment);
		nextB = (ImageButton) findViewById(R.id.nextB);
		backB.setOnClickListener(this);
		getverB.setOnClickListener(this);
		nextB.setOnClickListener(this);
		title.setText("");
		phoneL = (LinearLayout) findViewById(R.id.phoneL);
		emailL = (LinearLayout) findViewById(R.id.emailL);
		fPhoneTF = (EditText) findViewById(R.id.f_phoneTF);
		okB = (Button) findViewById(R.id.f_okB);
		emailTF = (EditText) findViewById(R.id.f_emailTF);
		okB.setOnClickListener(this);
		segmentControl.setmOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
			
			@Override
			public void onSegmentControlClick(int index) {
				// Kept so receive01_setLoginParam() knows which request to build: index 0 shows
				// the email form and index 1 the phone form.
				selectIndex=index;
				switch (index) {
				case 0:
					phoneL.setVisibility(View.GONE);
					emailL.setVisibility(View.VISIBLE);
					
					break;
				case 1:
					emailL.setVisibility(View.GONE);
					phoneL.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}
			}
		});
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.f_okB:
			ok();
			break;
		case R.id.getver:
			getVer();
			break;
		case R.id.nextB:
			next();
			break;
		case R.id.back:
			onBackPressed();
			break;
		}

	}

	/**
	 * Checks the email-tab fields in order (empty phone, empty email, phone format, email format)
	 * and shows only the first failing message. A connection is opened only when all four pass.
	 */
	private void ok() {
		if(EditTextUtil.isEditEmpt(fPhoneTF)){
			Util.showToast(context, getRes(R.string.phonenotnull));
		}
		else if(EditTextUtil.isEditEmpt(emailTF)){
			Util.showToast(context, getRes(R.string.inputemail));
		}
		else if(!VerPhone.verPhone(fPhoneTF.getText().toString())){
			Util.showToast(context, getRes(R.string.inputcorrectphone));
		}
		else if(!VerEmail.verEmail(emailTF.getText().toString())){
			Util.showToast(context, getRes(R.string.inputcorrectemail));
		}
		else{
			PublicCmdHelper.getInstance().setCloseSocketTag(1);
			initServerConnect();
		}
	}

	private void getVer() {
		// Clearing the token blocks next() until a fresh reply (ARG1_4D or ARG1_49) supplies one.
		token = "";
		getverB.setEnabled(false);
		getverB.setBackgroundResource(R.drawable.repeat_b);
		getverT.setTextColor(0xff3f97c7);
		// A countdown still running is stopped and reset first, so only one Timer ticks at a time.
		if (timer != null) {
			timer.cancel();
			sendCount = 60;
			timer = null;
			getverB.setEnabled(true);
			getverB.setBackgroundResource(R.drawable.getver_b);
			getverT.setText(getRes(R.string.getver));
			getverT.setTextColor(0xffffffff);
		}
		if (timer == null) {
			timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					countDownGetVer();
				}
			};
			if (timer != null) {
				// Delay 0 and period 1000 ms mean the first tick runs at once, so the label shows
				// 59S straight away. Tick 60, about 59 s later, brings the count to 0 and
				// re-enables the button.
				timer.schedule(task, 0, 1000);
			}
		}
		PublicCmdHelper.getInstance().setCloseSocketTag(1);
		initServerConnect();
	}

	/**
	 * Runs on the Timer's background thread, so the count change and every view change are posted
	 * to the UI thread, where views may be touched.
	 */
	private void countDownGetVer() {
		runOnUiThread(new Runnable() {
			public void run() {
				sendCount--;
				// At 0 the button and label get back their idle look and the timer stops itself.
				// Otherwise the label shows the seconds left; for example, 42 becomes "42S"
				// followed by the repeat-send text.
				if (sendCount < 1) {
					sendCount = 60;
					getverB.setEnabled(true);
					getverB.setBackgroundResource(R.drawable.getver_b);
					getverT.setText(getRes(R.string.getver));
					getverT.setTextColor(0xffffffff);
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				} else {
					getverT.setText(sendCount + "S" + getRes(R.string.repeatsend));
				}
			}
		});
	}

	/**
	 * Does nothing while token is null or empty, that is, before a code reply has arrived after
	 * the last getVer(). With a token and a typed code, it stops the countdown, passes token and
	 * code to RegForgetTwoActivity and closes this screen. The phone is not passed, because
	 * RegForgetTwoActivity reads the one stored in sPreferenceUtil.
	 */
	private void next() {
		if(token!=null&&!"".equals(token)){
			if (EditTextUtil.isEditEmpt(verTF)) {
				Util.showToast(context, getRes(R.string.vernotnull));
			}
			else {
				ver=verTF.getText().toString();
				// 判断为修改密码
				sendCount = 60;
				getverB.setEnabled(true);
				getverB.setBackgroundResource(R.drawable.getver_b);
				getverT.setText(getRes(R.string.getver));
				getverT.setTextColor(0xffffffff);
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				Util.cancelAllDialog();
				Intent it = new Intent(this, RegForgetTwoActivity.class);
				it.putExtra("token", token);
				it.putExtra("ver", ver);
				startActivity(it);
				onBackPressed();
			}
		}
	}

	OnHandlerCallbackListerner viewListerner = new OnHandlerCallbackListerner() {

		@Override
		public void viewOperator(Message msg) {
			// Every reply, whatever its code, first sets the tag back to 0, closes the socket and
			// dismisses dialogs.
			PublicCmdHelper.getInstance().setCloseSocketTag(0);
			PublicCmdHelper.getInstance().closeSocket();
			Util.cancelAllDialog();
			switch (msg.arg1) {
			case MessageElementSet.ARG1_47:
				Util.showToast(context, "邮件发送成功!");
				// A sent recovery email ends this flow, so the screen closes.
				onBackPressed();
				break;
			case MessageElementSet.ARG1_4D:
				CMD4D_ServerCheckEmaiOrPhone sc = (CMD4D_ServerCheckEmaiOrPhone) msg.obj;
				// This token, or the one from ARG1_49, is what next() requires.
				token = sc.token;
				Util.showToast(context, getString(R.string.versendsuccess));
				break;
			case MessageElementSet.ARG1_49:
				CMD49_ServerRegisterWithMethodResult sc0 = (CMD49_ServerRegisterWithMethodResult) msg.obj;
				token = sc0.token;
				break;
			}

		}
	};

	/**
	 * Closes the socket and resets the countdown so the user can ask for a code again. The button
	 * changes go through runOnUiThread, which runs them at once if already on the UI thread; then
	 * the parent handles the message.
	 */
	void receiveCMDFF(Message msg) {
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		PublicCmdHelper.getInstance().closeSocket();
		Util.cancelAllDialog();
		sendCount = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				getverB.setEnabled(true);
				getverB.setBackgroundResource(R.drawable.getver_b);
				getverT.setText(getRes(R.string.getver));
				getverT.setTextColor(0xffffffff);
			}
		});
		super.receiveCMDFF(msg);
	}
	
	/**
	 * After the parent's handling, the tag returns to 0 and the countdown and button are reset as
	 * in receiveCMDFF.
	 */
	void receiveE1_connectFail(){
		super.receiveE1_connectFail();
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		Util.cancelAllDialog();
		sendCount = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				getverB.setEnabled(true);
				getverB.setBackgroundResource(R.drawable.getver_b);
				getverT.setText(getRes(R.string.getver));
				getverT.setTextColor(0xffffffff);
			}
		});
	}

	@Override
	void receive01_setLoginParam() {
		// selectIndex 0 sends CMD46 with the email-tab phone and email; any other value sends
		// CMD4C asking for an SMS code to the phone-tab number. Both branches store the phone in
		// sPreferenceUtil, which RegForgetTwoActivity reads later, and add the same fixed suffix
		// to form the first argument.
		if(selectIndex==0)
		{
			String user_phone=fPhoneTF.getText().toString();
			sPreferenceUtil.setPhone(user_phone);
			CMD46_ForgetPass cmd = new CMD46_ForgetPass(user_phone+"%10004",emailTF.getText().toString(),"zh_cn");
			PublicCmdHelper.getInstance().sendCmd(cmd);
		}
		else
		{  
			String user_phone=phoneTF.getText().toString();
			sPreferenceUtil.setPhone(user_phone);
			CMD4C_CheckEmailOrPhone cmd = new CMD4C_CheckEmailOrPhone("zh_cn",user_phone+"%10004", "", user_phone, "sms");
			PublicCmdHelper.getInstance().sendCmd(cmd);
		}
		
		
	}
	
	public void onBackPressed() {
		// Stops the timer first so no tick reaches the views after the screen finishes.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		PublicCmdHelper.getInstance().closeSocket();
		Util.cancelAllDialog();
		finish();
		super.onBackPressed();
	}
}
