/*
 * Runs the settings screen, which adds itself to the shared GlobalData.activities list when
 * created and removes itself on back or destroy. Every row click goes through one onClick switch,
 * keyed on view id. That switch opens another screen, shows a version dialog by comparing
 * getCurrentVersion() with 10013, or signs out. Sign-out is confirmed first. It then finishes the
 * first activity in the shared list, stops the UDP server and both sockets, resets login and
 * device state, finishes this screen and opens the login screen.
 */
package com.FenveNor.rair;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.netinfo.ControlTcpSocket;
import com.FenveNor.netinfo.UdpServer;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;

public class SetActivity extends ParActivity implements View.OnClickListener {
    private ImageButton backB;
    private TextView titleT;
    private RelativeLayout changePassR , helpR , checkVersionR, aboutR;
    private RelativeLayout title_R;
    private ImageView existB;
    /**
     * Opened in a browser through an ACTION_VIEW intent when the update dialog's confirm button is
     * pressed.
     */
    private static final String APP_VERSION_URL="http://www.appvendor.example/dnf.html";

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_activity);

        // 透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        findViews();
        // Registered so that sign-out can reach the first activity in the list; onBackPressed and
        // onDestroy take this entry out again.
        GlobalData.activities.add(this);
    }

    @Override
    protected void onResume() {
        // Alpha 0 makes the title bar background fully transparent, and this is reapplied each
        // time the screen comes back to the front.
        this.title_R.getBackground().setAlpha(0);
        super.onResume();
    }

    /**
     * 初始化View
     */
    private void findViews() {
        // All six clickable views share this activity as listener, so adding a row here also needs
        // a matching case in onClick's switch.
        title_R = (RelativeLayout) findViewById(R.id.re_title);

        backB = (ImageButton) findViewById(R.id.back);
        backB.setImageResource(R.drawable.timer_back);
        titleT = (TextView) findViewById(R.id.title);
        titleT.setText(getResources().getString(R.string.set));
        helpR = (RelativeLayout) findViewById(R.id.help);
        changePassR = (RelativeLayout) findViewById(R.id.changepass);
        checkVersionR = (RelativeLayout) findViewById(R.id.checkVersion);

        getCurrentVersion();
        aboutR = (RelativeLayout) findViewById(R.id.about);
        existB = (ImageView) findViewById(R.id.exist);
        changePassR.setOnClickListener(this);
        backB.setOnClickListener(this);
        helpR.setOnClickListener(this);
        aboutR.setOnClickListener(this);
        existB.setOnClickListener(this);
        checkVersionR.setOnClickListener(this);
    }

    /**
     * 获取当前的版本
     */
    public String getVersion() {
        // Stays empty if the package lookup throws, so the version dialog title then reads just
        // "V".
        String versionName = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager
                    .getPackageInfo(this.getPackageName(), 0);

            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Removing here as well as in onDestroy keeps the entry out of the list even before the
        // activity is actually destroyed.
        GlobalData.activities.remove(this);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // However the screen ends (back, finish, rotation), it leaves the shared list.
        GlobalData.activities.remove(this);
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The ids checked here are the ones that findViews wired to this listener; any other id
        // falls through to default.
        switch (v.getId()) {
            case R.id.changepass:
                this.startActivity(new Intent(SetActivity.this,
                        ModifyPassActivity.class));
                break;
            case R.id.help:
                this.startActivity(new Intent(SetActivity.this,
                        HelpActivity.class));
                break;
            case R.id.checkVersion:
                // The number from getCurrentVersion() decides which dialog appears: 10014 shows
                // the update prompt with a browser link, while 10013 or lower shows the
                // already-latest message with one button.
                if (getCurrentVersion() > 10013) {
                    Util.showAlertDialog(context, "V"+getVersion(),"检测到最新版本", "更新",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The dialog is dismissed first so it does not stay on screen
                                    // behind the browser that the link opens.
                                    Uri uri = Uri.parse(APP_VERSION_URL);
                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(it);
                                }
                            }, "取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    Util.showAlertDialog(context, "V"+getVersion(),"当前已是最新版本", "确定",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null);

                }
                break;
            case R.id.about:
                this.startActivity(new Intent(SetActivity.this,
                        AboutUsActivity.class));
                break;

            case R.id.exist:
                // Nothing is torn down at this point; signOut only asks for confirmation.
                signOut();
                break;
            case R.id.back:
                // The on-screen back button takes the same path as the hardware back key, so the
                // list removal happens either way.
                onBackPressed();
                break;
            default:
                break;
        }

    }

    /**
     * 退出用户
     */
    private void signOut() {
        // Every step of the teardown runs in the confirm button's callback, and cancel only closes
        // the dialog.
        new AlertDialog.Builder(this).setTitle("确定退出?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(SetActivity.this, LoginActivity.class);
                        // This lookup must come before activities.clear() further down, because
                        // after the clear there is no first entry left to finish.
                        Activity rootActivity = GlobalData.activities.get(0);
                        rootActivity.finish();
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.
                                WIFI_SERVICE);
                        // UdpServer is obtained through its WifiManager-taking getInstance and
                        // stopped before the TCP sockets are closed.
                        UdpServer udpServer = UdpServer.getInstance(wifiManager);
                        udpServer.stopUpd();
                        ControlTcpSocket.getInstance().stopSocket(true);
                        // The close tag is set to 0 before closeSocket is called, the same order
                        // TimerListActivity uses in onRestoreInstanceState.
                        PublicCmdHelper.getInstance().setCloseSocketTag(0);
                        PublicCmdHelper.getInstance().closeSocket();

                        // Clears the stored login flag and password, so the next login screen
                        // holds no saved credentials from this session.
                        sPreferenceUtil.setIsLogin(false);
                        sPreferenceUtil.setPw("");
                        // The shared list, cached device infos and current device are all reset
                        // before login starts, so no screen from the old session stays registered.
                        GlobalData.activities.clear();
                        GlobalData.clearDeviceInfos();
                        GlobalData.device = null;
                        finish();

                        // The login screen is started last, once every connection and every piece
                        // of shared state has been reset.
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }
}
