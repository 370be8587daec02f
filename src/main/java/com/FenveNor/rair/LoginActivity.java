/*
 * Login screen that prefills stored credentials, starts a server connection on request, and moves
 * on to MainActivity or to the register, password-reset and LAN screens. onCreate wires views
 * through findView and initData and installs a command listener on the shared PublicCmdHelper
 * singleton. If the stored login flag is already set, onResume reconnects at once and decides
 * after a 1.5 s wait whether to open MainActivity or reveal the form. Connection results come back
 * through the overridden receiveCMD05, receiveCMDFF and receiveE1_connectFail hooks, which read
 * and clear the same stored flag that onResume and startLogin depend on.
 */
package com.FenveNor.rair;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.FenveNor.network.CMDReceiveListenerImpl;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.EditTextUtil;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.server.CMDFF_ServerException;
import com.norsavan.protocol.log.LogUtil;

@TargetApi(19)
public class LoginActivity extends ParActivity implements View.OnClickListener
{
    private EditText accontTF, passTF;
    private RelativeLayout loginB;
    private Button registerB, forgetB;
    private LinearLayout welcome;
    private ImageView lanArrow;
    private Button lanB;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature must be requested before super.onCreate and setContentView, or the
        // window rejects it once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        findView();
        initData();
        // This is a global switch, so turning debug logging off here also affects every later
        // screen.
        LogUtil.Debug = false;
        PublicCmdHelper.getInstance().setCmdlistener(new CMDReceiveListenerImpl());
    }

    protected void onResume()
    {
        super.onResume();
        // Each return to this screen resets the shared state to server mode: LAN off, helper mode
        // 0, the activity list cleared and any direct device socket stopped.
        GlobalData.isLAN = false;
        PublicCmdHelper.getInstance().setMode(0);
        GlobalData.activities.clear();
        if (controlTcpSocket != null)
        {
            controlTcpSocket.stopSocket(true);
        }
        // Auto-login path: the welcome overlay shown in findView covers the form while the old
        // socket is closed with tag 1 and a new server connection is opened.
        if (sPreferenceUtil.getIsLogin())
        {
            PublicCmdHelper.getInstance().setCloseSocketTag(1);
            PublicCmdHelper.getInstance().closeSocket();
            PublicCmdHelper.getInstance().setIsLogin(false);
            initServerConnect();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Waits off the UI thread so the connection has 1.5 s to set the stored
                        // login flag before it is read again below.
                        Thread.sleep(1500);
                        Util.cancelAllDialog();
                        if (sPreferenceUtil.getIsLogin())
                        {
                            // startActivity and finish are called from this worker thread; the
                            // hideWelcome branch posts its view change to the UI thread instead.
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } else
                        {
                            // Auto-login did not complete in time: the socket is closed with tag 0
                            // rather than 1 and the form is revealed.
                            PublicCmdHelper.getInstance().setCloseSocketTag(0);
                            PublicCmdHelper.getInstance().closeSocket();
                            PublicCmdHelper.getInstance().setIsLogin(false);
                            hideWelcome();
                        }
                    } catch (InterruptedException e)
                    {
                        // An interrupted sleep takes the same decision as a finished one, just
                        // without the full wait.
                        e.printStackTrace();
                        Util.cancelAllDialog();
                        if (sPreferenceUtil.getIsLogin())
                        {
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } else
                        {
                            PublicCmdHelper.getInstance().setCloseSocketTag(0);
                            PublicCmdHelper.getInstance().closeSocket();
                            PublicCmdHelper.getInstance().setIsLogin(false);
                            hideWelcome();
                        }
                    }
                }
            }).start();
        }
    }

    /** 在主线程隐藏欢迎界面 */
    private void hideWelcome()
    {
        // Posting is required because the caller may be the worker thread from onResume, and views
        // may only be changed on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                welcome.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 加载数据
     */
    protected void initData()
    {
        // Drops device info left from an earlier session so the list loaded below belongs to the
        // stored phone only.
        if (GlobalData.getInfos() != null)
        {
            GlobalData.clearDeviceInfos();
        }
        // The helper gets the same preference store this screen writes credentials to, so both
        // read one login flag and one account.
        PublicCmdHelper.getInstance().setPreferenceUtil(sPreferenceUtil);
        String user_phone = sPreferenceUtil.getPhone();
        String user_pw = sPreferenceUtil.getPw();
        if (!TextUtils.isEmpty(user_phone))
        {
            accontTF.setText(user_phone);
        }
        if (!TextUtils.isEmpty(user_pw))
        {
            passTF.setText(user_pw);
        }
        // Runs even when no phone is stored, so the lookup may be called with a null or empty
        // account.
        dbHelper.getDevices(user_phone);
    }

    /**
     * 加载视图
     */
    private void findView()
    {
        accontTF = (EditText) findViewById(R.id.accountTF);
        passTF = (EditText) findViewById(R.id.passTF);
        loginB = (RelativeLayout) findViewById(R.id.loginB);
        registerB = (Button) findViewById(R.id.register_b);
        forgetB = (Button) findViewById(R.id.forget_b);
        lanB = (Button) findViewById(R.id.lan);
        lanArrow = (ImageView) findViewById(R.id.lan_arrow);
        welcome = (LinearLayout) findViewById(R.id.welcome);
        // The welcome overlay is shown only when an auto-login will run in onResume; otherwise the
        // form is visible at once.
        if (sPreferenceUtil.getIsLogin())
        {
            welcome.setVisibility(View.VISIBLE);
        } else
        {
            welcome.setVisibility(View.GONE);
        }
        lanArrow.setOnClickListener(this);
        lanB.setOnClickListener(this);
        loginB.setOnClickListener(this);
        registerB.setOnClickListener(this);
        forgetB.setOnClickListener(this);
    }

    @Override
    void receiveCMD05(Message msg)
    {
        super.receiveCMD05(msg);
        // MainActivity opens here only when the stored login flag is still unset after the
        // superclass has handled the message.
        if (!sPreferenceUtil.getIsLogin())
        {
            Util.cancelAllDialog();
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    void receiveCMDFF(Message msg)
    {
        // Any CMDFF message ends the attempt: socket closed with tag 0, dialogs dismissed, stored
        // login flag cleared and the form revealed.
        PublicCmdHelper.getInstance().setCloseSocketTag(0);
        PublicCmdHelper.getInstance().closeSocket();
        Util.cancelAllDialog();
        sPreferenceUtil.setIsLogin(false);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                welcome.setVisibility(View.GONE);
            }
        });
        // Only a server-exception payload is passed to the superclass; other payloads end here
        // with no further handling. The instanceof test already rejects null.
        if (msg.obj != null && msg.obj instanceof CMDFF_ServerException)
        {
            super.receiveCMDFF(msg);
        }
    }

    @Override
    void receiveE1_connectFail()
    {
        super.receiveE1_connectFail();
        // The close tag is reset to 0 only when no login is stored, so a stored session keeps tag
        // 1 after a failed connect.
        if (!sPreferenceUtil.getIsLogin())
        {
            PublicCmdHelper.getInstance().setCloseSocketTag(0);
        }
        Util.cancelAllDialog();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.lan_arrow:
            case R.id.lan:
                // LAN mode skips the server: it reloads devices for the stored phone from the
                // local database, closes the server socket with tag 1 and opens MainActivity
                // directly.
                GlobalData.isLAN = true;
                GlobalData.clearDeviceInfos();
                dbHelper.getDevices(sPreferenceUtil.getPhone());
                PublicCmdHelper.getInstance().setCloseSocketTag(1);
                PublicCmdHelper.getInstance().closeSocket();
                Util.cancelAllDialog();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.loginB:
                if (EditTextUtil.isEditEmpt(accontTF))
                {
                    Util.showToast(context, getRes(R.string.usernamenotnull));
                } else if (EditTextUtil.isEditEmpt(passTF))
                {
                    Util.showToast(context, getRes(R.string.passnotnull));
                } else
                {

                    // Mode 0 is the same mode onResume sets; the register and reset buttons below
                    // switch to mode 1 before leaving.
                    PublicCmdHelper.getInstance().setMode(0);
                    try
                    {
                        // Exceptions from startLogin are only printed, so a failure leaves the
                        // user on this screen with no message.
                        startLogin(accontTF, passTF);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.register_b:
                Intent intent = new Intent(this, RegisterActivity.class);
                PublicCmdHelper.getInstance().setMode(1);
                // Both buttons pass an isRegister extra, true here and false for the reset screen,
                // although they start different activities.
                intent.putExtra("isRegister", true);
                startActivity(intent);
                break;
            case R.id.forget_b:
                intent = new Intent(this, RegForgetOneActivity.class);
                PublicCmdHelper.getInstance().setMode(1);
                intent.putExtra("isRegister", false);
                startActivity(intent);
                break;
        }
    }

    /**
     * 验证登陆
     *
     * @param edt_name
     * @param edt_pw
     * @throws Exception
     */
    private void startLogin(EditText edt_name, EditText edt_pw)
            throws Exception
    {
        String str_name = edt_name.getText().toString().trim();
        String str_pw = edt_pw.getText().toString().trim();

        // The checks repeat on trimmed text, so input made only of spaces is also refused here.
        if (TextUtils.isEmpty(str_name))
        {
            Util.showToast(context, getRes(R.string.usernamenotnull));
        } else if (TextUtils.isEmpty(str_pw))
        {
            Util.showToast(context, getRes(R.string.passnotnull));
        } else
        {

            // Posted to the UI thread so the progress dialog can be shown whichever thread calls
            // this method.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Util.showProgressDialog(context, null, "登录...");
                }
            });
            // Credentials are stored before connecting, so the auto-login in onResume reuses them
            // on the next start even if this attempt fails.
            saveUserInfo(edt_name, edt_pw);
            PublicCmdHelper.getInstance().setCloseSocketTag(1);
            PublicCmdHelper.getInstance().closeSocket();
            // The old socket is closed and the login flag cleared before initServerConnect, so the
            // receive hooks only see the flag set by this new attempt.
            PublicCmdHelper.getInstance().setIsLogin(false);
            // 连接服务器
            initServerConnect();
        }
    }

    /** 保存用户信息 */
    private void saveUserInfo(EditText edt_name, EditText edt_pw)
    {
        String str_name = edt_name.getText().toString().trim();
        String str_pw = edt_pw.getText().toString().trim();
        // Nothing is stored unless both trimmed values are non-empty, so an empty field never
        // overwrites a saved account.
        if (!TextUtils.isEmpty(str_name) && !TextUtils.isEmpty(str_pw))
        {
            /** 记住用户名 */
            sPreferenceUtil.setPhone(str_name);
            /** 记住密码 */
            sPreferenceUtil.setIsRemember_pw(true);
            sPreferenceUtil.setPw(str_pw);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Ends the whole process rather than just this screen, so back from login closes the app.
        finish();
        System.exit(0);
    }
}
