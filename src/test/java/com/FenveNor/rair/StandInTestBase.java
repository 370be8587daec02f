package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.MyApplication;
import com.FenveNor.tcl.util.TimerTaskHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.CloudStandIn;
import standin.ModuleStandIn;

/**
 * Job tests run the app's own screens against the cloud stand-in on 127.0.0.1 (started for each
 * test) and, where a job needs it, the module stand-in on 127.0.0.2. Each test class runs in a JVM
 * of its own (surefire reuseForks=false), so the app's singletons start empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    public static final String PHONE = "13800000000";
    public static final String PASS = "PASSWORD_PLACEHOLDER";
    public static final String EMAIL = "user@example.com";

    protected CloudStandIn cloud;
    protected ModuleStandIn module;
    protected MyApplication app;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn(10013, 10000);
        cloud.addUser(PHONE, PASS, EMAIL);
        cloud.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Set after the cloud starts and before any screen is built, so the first sign-in already
        // targets the local cloud.
        app.sPreferenceUtil.setHost("127.0.0.1");
    }

    @After
    public void stopStandIns() {
        PublicCmdHelper.getInstance().setCloseSocketTag(0);
        PublicCmdHelper.getInstance().closeSocket();
        TimerTaskHelper.getInstance().cancelTimer();
        cloud.stop();
        if (module != null) {
            module.stop();
        }
    }

    /** Runs the main looper (and its delayed messages) until the condition holds, at most 20 s. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The intent that `from` starts next. */
    protected static Intent started(final Activity from) throws Exception {
        // A one-element array lets the anonymous Callable hand back the intent it found;
        // getNextStartedActivity removes the intent from the queue, so it must be kept as soon as
        // it is seen.
        final Intent[] intent = new Intent[1];
        waitFor("an activity to start", new Callable<Boolean>() {
            public Boolean call() {
                intent[0] = shadowOf(from).getNextStartedActivity();
                return intent[0] != null;
            }
        });
        return intent[0];
    }

    /** Waits for the activity that `from` starts next, checks its class and creates it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent started = started(from);
        assertNotNull(started.getComponent());
        // Comparing class names fails with a clear message when a screen starts some other
        // activity.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The text of the TextView id on the screen. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The phone's Wi-Fi on the module stand-ins' router: its BSSID is their router MAC. */
    protected void phoneOnRouter() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("02:b0:c0:44:55:66");
        // The Wi-Fi manager's connection info is replaced, so later reads of it by the app see
        // this BSSID.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** Signs in as `phone` through LoginActivity and returns the MainActivity it opens. */
    protected MainActivity signIn(String phone, String pass) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.accountTF)).setText(phone);
        ((EditText) login.findViewById(R.id.passTF)).setText(pass);
        // The fields are filled directly rather than typed; loginB then starts MainActivity, which
        // next() waits for and builds.
        login.findViewById(R.id.loginB).performClick();
        return next(login, MainActivity.class);
    }
}
