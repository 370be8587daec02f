/*
 * Steps an air-conditioner code search through the nested GlobalData.air_type table and sends each
 * chosen code to the current device. In automatic mode the search walks every group in order,
 * tracking overall progress in autoIndex against autoSum; once a group is picked on the wheel, it
 * stays inside that one group. next and pre move the (currentGroup, currentIndex) cursor and
 * always finish with sendData, which packs the code into GlobalData.match and sends it over a
 * direct device socket or as a server command. A Timer drives next every 1.5 s while isSearch is
 * set, and every button, wheel change and exit cancels it first.
 */
package com.FenveNor.rair;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.netinfo.CMDFactory;
import com.FenveNor.netinfo.ControlTcpSocket;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.popwindow.ListWindow;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.adapter.MPagerAdapter;
import com.FenveNor.tcl.adapter.MWheelAdapter;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD08_ControlDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

@TargetApi(19)
public class MatchActivity extends ParActivity implements View.OnClickListener,
        OnWheelChangedListener
{
    /** 遥控选项 */
    private ImageButton menuB, typeB, upB, dowB;
    private RelativeLayout start, save;
    private TextView title, typeT, startT;
    private ProgressBar process;
    /**
     * Holds the four inflated guide pages shown in the view pager.
     */
    MPagerAdapter mPagerAdapter;
    /** 匹配规则界面引导 */
    private ViewPager viewPager;
    private ViewGroup group;
    private ImageView[] imageViews;
    /** 包裹滑动图片LayoutInflater的mViews */
    private ArrayList<View> pageViews;

    /**
     * Popup holding the type wheel; its changes arrive in onChanged.
     */
    private ListWindow listWindow;

    /**
     * Cursor into GlobalData.air_type: -1 means no code chosen yet, and sendData treats index -1
     * as 0.
     */
    private int currentGroup = -1, currentIndex = -1;
    /**
     * isSearch mirrors whether the timer should run; isAutoSearch stays true until the wheel picks
     * a single group.
     */
    private boolean isSearch = false, isAutoSearch = true;
    private Timer timer;
    /**
     * autoIndex counts codes stepped across all groups for the progress bar; autoSum is the total
     * code count, filled in by initAirData.
     */
    private int autoIndex = -1, autoSum;
    private Button desB;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.match_fragment);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Assigned here because initData and initViews need context before any other setup.
        context = this;
        initViews();
        initData();
        // Must run after initViews, since it sets the maximum on the progress bar found there.
        initAirData();
    }

    private void initData()
    {
        listWindow = new ListWindow(context);
        listWindow.myWheel.addChangingListener(this);
    }

    @SuppressLint("InflateParams")
    private void initViews()
    {
        menuB = (ImageButton) findViewById(R.id.mmenuB);
        title = (TextView) findViewById(R.id.mdeviceNameT);
        typeB = (ImageButton) findViewById(R.id.typeB);
        typeT = (TextView) findViewById(R.id.typeT);
        upB = (ImageButton) findViewById(R.id.up);
        dowB = (ImageButton) findViewById(R.id.next);
        start = (RelativeLayout) findViewById(R.id.start);
        startT = (TextView) findViewById(R.id.startT);
        save = (RelativeLayout) findViewById(R.id.save);
        save.setEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        group = (ViewGroup) findViewById(R.id.viewGroup);
        desB = (Button) findViewById(R.id.desB);
        LayoutInflater inflater = getLayoutInflater();
        View view1 = inflater.inflate(R.layout.match_item1, null);
        View view2 = inflater.inflate(R.layout.match_item2, null);
        View view3 = inflater.inflate(R.layout.match_item3, null);
        View view4 = inflater.inflate(R.layout.match_item4, null);
        pageViews = new ArrayList<View>();
        pageViews.add(view1);
        pageViews.add(view2);
        pageViews.add(view3);
        pageViews.add(view4);
        /** 设置几个圆点 */
        imageViews = new ImageView[pageViews.size()];
        /** 每个圆点引导view */
        imageViews[0] = (ImageView) findViewById(R.id.page1);
        imageViews[1] = (ImageView) findViewById(R.id.page2);
        imageViews[2] = (ImageView) findViewById(R.id.page3);
        imageViews[3] = (ImageView) findViewById(R.id.page4);

        // The fourth dot is forced visible, and all four dots are re-added to the group in page
        // order so the dot index matches the page index.
        imageViews[3].setVisibility(View.VISIBLE);
        group.removeAllViews();
        group.addView(imageViews[0]);
        group.addView(imageViews[1]);
        group.addView(imageViews[2]);
        group.addView(imageViews[3]);
        // 定义viewPager设置适配器
        mPagerAdapter = new MPagerAdapter(pageViews);
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
        if (GlobalData.device != null)
        {
            title.setText(GlobalData.device.name);
            // For a direct device link the shared socket is pointed at the device address and sent
            // a fixed two-byte message before any code is chosen.
            if (checkIsNet())
            {
                controlTcpSocket = ControlTcpSocket.getInstance();
                controlTcpSocket.setHandler(null);
                controlTcpSocket.setHost(GlobalData.device.netinfo.devip);
                controlTcpSocket.sendMessage(new byte[]{0, 0x01});
            }
        }
        process = (ProgressBar) findViewById(R.id.matchProcess);

        menuB.setOnClickListener(this);
        typeB.setOnClickListener(this);
        upB.setOnClickListener(this);
        dowB.setOnClickListener(this);
        start.setOnClickListener(this);
        save.setOnClickListener(this);
        desB.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.mmenuB:
                cancelTimer();
                // The timer is cancelled before leaving so no tick calls next after the screen has
                // gone.
                onBackPressed();
                break;
            case R.id.typeB:
                if (listWindow != null && listWindow.isShowing())
                {
                    listWindow.dismiss();
                } else if (listWindow != null)
                {
                    // The popup is anchored to the start button and pinned to the bottom centre of
                    // the screen.
                    listWindow.showAtLocation(start, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                break;
            case R.id.start:
                start();
                break;
            case R.id.up:
                cancelTimer();
                // Manual stepping stops the automatic search and resets the button label, then
                // moves one code and updates progress in the unit of the current mode.
                isSearch = false;
                startT.setText(getResources().getString(R.string.start));
                save.setEnabled(true);
                pre();
                if (isAutoSearch)
                {
                    // Progress shows the overall count in automatic mode and the 1-based position
                    // in the group otherwise; for example, index 2 in manual mode shows 3.
                    process.setProgress(autoIndex);
                } else
                {
                    process.setProgress(currentIndex + 1);
                }
                break;
            case R.id.next:
                isSearch = false;
                startT.setText(getResources().getString(R.string.start));
                cancelTimer();
                next();
                if (isAutoSearch)
                {
                    process.setProgress(autoIndex);
                } else
                {
                    process.setProgress(currentIndex + 1);
                }
                break;
            case R.id.save:
                isSearch = false;
                // Saving stops the timer and sends the current code again rather than moving on.
                save();
                break;
            case R.id.desB:
                Uri uri = Uri
                        .parse("http://v.youku.com/v_show/id_XMTI4NTE0NDgyMA==.html?from=s1.8-1-1.2");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                break;
        }
    }

    private void save()
    {
        startT.setText(getResources().getString(R.string.start));
        cancelTimer();
        sendData();
    }

    private void next()
    {
        // Moving forward: with groups of lengths 3 and 2, stepping past index 2 in group 0 gives
        // group 1 with index -1, which sendData turns into 0, the first code of group 1.
        currentIndex++;
        if (isAutoSearch)
        {
            autoIndex++;
            if (autoIndex >= autoSum)
            {
                // autoIndex is capped at autoSum so the progress bar never goes past full.
                autoIndex = autoSum;
            }
            if (currentIndex >= GlobalData.air_type[currentGroup].length)
            {
                currentIndex = -1;
                currentGroup++;
                if (currentGroup >= GlobalData.air_type.length)
                {
                    // Past the last group the cursor is held on the final code and the search
                    // ends; the label is posted to the UI thread because timer ticks call this
                    // method.
                    currentGroup = GlobalData.air_type.length - 1;
                    currentIndex = GlobalData.air_type[currentGroup].length - 1;
                    isSearch = false;
                    cancelTimer();
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            startT.setText(getRes(R.string.start));
                        }
                    });

                }
            }
        } else
        {
            if (currentIndex >= GlobalData.air_type[currentGroup].length)
            {
                // In manual mode the cursor stops at the group's last code instead of wrapping,
                // and the search ends there.
                currentIndex = GlobalData.air_type[currentGroup].length - 1;
                isSearch = false;
                cancelTimer();
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        startT.setText(getRes(R.string.start));
                    }
                });
            }
        }
        sendData();
    }

    private void pre()
    {
        currentIndex--;
        if (isAutoSearch)
        {
            autoIndex--;
            if (autoIndex < 0)
            {
                // autoIndex is kept at -1 or above, mirroring the cap in next.
                autoIndex = -1;
            }
            if (currentIndex < 0)
            {
                // Before a group's first code comes the previous group's last one
                currentGroup--;
                currentIndex = currentGroup < 0 ? -1 : GlobalData.air_type[currentGroup].length - 1;
                // Stepping back from the first group holds the cursor at group 0 index -1, so the
                // first code is sent again.
                if (currentGroup < 0)
                {
                    currentGroup = 0;
                    currentIndex = -1;
                }
            }
        } else
        {
            if (currentIndex < 0)
            {
                // In manual mode stepping back before the first code keeps index -1, which
                // sendData sends as index 0.
                currentIndex = -1;
            }
        }
        sendData();
    }

    private void sendData()
    {
        if (GlobalData.device != null)
        {
            // This turns the "nothing chosen" value into the first code of the group, so the
            // cursor is never -1 after a send.
            if (currentIndex == -1)
            {
                currentIndex = 0;
            }
            // The table value is split into two bytes, low byte first; for example, 0x0123 gives
            // match[1] = 0x23 and match[2] = 0x01.
            GlobalData.match[1] = (byte) (GlobalData.air_type[currentGroup][currentIndex] & 0xff);
            GlobalData.match[2] = (byte) (GlobalData.air_type[currentGroup][currentIndex] >> 8 & 0xff);

            // The same two code bytes are copied into GlobalData.set_air, so both shared buffers
            // keep the last code sent.
            GlobalData.set_air[1] = GlobalData.match[1];
            GlobalData.set_air[2] = GlobalData.match[2];

            // The frame is the first seven bytes of the device id hex string, then 0x11, then the
            // match bytes, so the id must decode to at least seven bytes.
            byte[] macs = Util.hexStringToBytes(GlobalData.device.id);
            byte[] bytes = new byte[GlobalData.match.length + 7 + 1];
            bytes[0] = macs[0];
            bytes[1] = macs[1];
            bytes[2] = macs[2];
            bytes[3] = macs[3];
            bytes[4] = macs[4];
            bytes[5] = macs[5];
            bytes[6] = macs[6];
            bytes[7] = 0x11;
            for (int i = 0; i < GlobalData.match.length; i++)
            {
                bytes[8 + i] = GlobalData.match[i];
            }

            CMDFactory cmdFactory = CMDFactory.getInstance();

            if (checkIsNet())
            {
                // The socket is created lazily if initViews did not set it up, and then used with
                // command 9 from CMDFactory.
                if (controlTcpSocket == null)
                {
                    controlTcpSocket = ControlTcpSocket.getInstance();
                    controlTcpSocket.setHost(GlobalData.device.netinfo.devip);
                }
                controlTcpSocket.sendMessage(cmdFactory.getBytes(9, bytes));
            } else
            {
                if (PublicCmdHelper.getInstance().isConnected())
                {
                    // On the server path the match bytes are stored on the device as hex text
                    // before CMD08 is built, so the command carries the new code.
                    GlobalData.device.devdata = Util.bytesToHexString(GlobalData.match);
                    CMD08_ControlDevice cmd08 = new CMD08_ControlDevice(
                            GlobalData.device);
                    PublicCmdHelper.getInstance().sendCmd(cmd08);
                } else
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Util.showToast(context, "网络异常,请检查网络连接!");
                            startT.setText(getResources().getString(R.string.start));
                            cancelTimer();
                            // This reset runs on the UI thread, so it happens later than the
                            // failed send and does not affect the current call.
                            currentIndex = -1;
                        }
                    });
                }
            }

        } else
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Util.showToast(context, "当前设备已被删除!");
                }
            });
        }
    }

    private void initAirData()
    {
        if (isAutoSearch)
        {
            // Automatic mode starts at group 0, and the bar's maximum is the code count of all
            // groups; for example, lengths 3 and 2 give autoSum 5.
            if (currentGroup == -1)
            {
                currentGroup = 0;
            }
            autoSum = 0;
            for (int i = 0; i < GlobalData.air_type.length; i++)
            {
                for (int j = 0; j < GlobalData.air_type[i].length; j++)
                {
                    autoSum++;
                }
            }
            process.setMax(autoSum);
        } else
        {
            // In manual mode the bar only covers the chosen group, matching the currentIndex + 1
            // progress value.
            process.setMax(GlobalData.air_type[currentGroup].length);
        }
    }

    private void start()
    {
        // Toggles the search; in manual mode a new start begins again from the group's first code.
        isSearch = !isSearch;
        if (isSearch)
        {
            if (!isAutoSearch)
            {
                currentIndex = -1;
            }
            startT.setText(getResources().getString(R.string.stop));
            startTimer();
        } else
        {
            startT.setText(getResources().getString(R.string.start));
            cancelTimer();
        }
    }

    private void startTimer()
    {
        // The null check keeps a single timer; a second start while one is running schedules
        // nothing.
        if (timer == null)
        {
            timer = new Timer();
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the timer's own thread; the first tick fires immediately and later
                    // ones every 1500 ms.
                    next();
                    if (isAutoSearch)
                    {
                        process.setProgress(autoIndex);
                    } else
                    {
                        process.setProgress(currentIndex + 1);
                    }
                }
            };
            timer.schedule(task, 0, 1500);
        }
    }

    private void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            // Clearing the reference allows startTimer to create a new Timer, since a cancelled
            // one cannot be scheduled again.
            timer = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancelled before destruction so ticks stop touching views and sending codes after the
        // screen is gone.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        cancelTimer();
        finish();
        super.onBackPressed();
    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        @Override
        public void onPageSelected(int index)
        {
            for (int i = 0; i < imageViews.length; i++)
            {
                // Marks the selected page's dot focused and every other dot unfocused.
                imageViews[index]
                        .setImageResource(R.drawable.page_indicator_focused);
                if (index != i)
                {
                    imageViews[i]
                            .setImageResource(R.drawable.page_indicator_unfocused);
                }
            }

        }

    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue)
    {
        // Choosing a wheel entry switches to manual mode for that group; the wheel position is
        // used directly as the air_type group index and as the MWheelAdapter.str label index.
        isSearch = false;
        cancelTimer();
        currentGroup = newValue;
        isAutoSearch = false;
        autoIndex = -1;
        currentIndex = -1;
        process.setProgress(0);
        // Called after the flags are reset so the progress maximum becomes the chosen group's
        // length.
        initAirData();
        startT.setText(getResources().getString(R.string.start));
        typeT.setText(MWheelAdapter.str[newValue]);
    }

}
