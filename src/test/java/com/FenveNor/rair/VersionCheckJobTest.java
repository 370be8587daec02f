/*
 * Checks SetActivity's version check against a cloud that each test starts itself, serving a
 * chosen version on a chosen HTTP port. checkVersion signs in, opens SetActivity from the main
 * screen and waits for the version fetched when that screen opened. It can then raise the served
 * version, taps the check and returns the dialog's title and message. A version newer than 10013,
 * even one published after the screen opened, gives 检测到最新版本 (newest version found). The same
 * version, or none served on the port the app asks, gives 当前已是最新版本 (already up to date).
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.CloudStandIn;

/** Job: SetActivity's checkVersion compares the version the cloud host serves with 10013. */
public class VersionCheckJobTest extends StandInTestBase {

    /** Each test starts the cloud itself, with the version it serves. */
    @Override
    @Before
    public void startCloud() {
    }

    /** The cloud stand-in serving version.json on httpPort (the app asks 223), as the base starts it. */
    private void cloudServing(int httpPort, int version) throws Exception {
        cloud = new CloudStandIn("127.0.0.1", 220, httpPort, version, 10000);
        cloud.addUser(PHONE, PASS, EMAIL);
        cloud.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Points the app at the local host, so its requests reach this cloud.
        app.sPreferenceUtil.setHost("127.0.0.1");
    }

    /** Signs in, opens SetActivity, checks the version; the dialog's title and message. */
    private String checkVersion() throws Exception {
        return checkVersion(0);
    }

    /** The same, with `published` (unless 0) served from after the screen opened. */
    private String checkVersion(int published) throws Exception {
        cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        MainActivity main = signIn(PHONE, PASS);
        main.findViewById(R.id.setb).performClick();
        final SetActivity set = next(main, SetActivity.class);
        // checkVersion reads what the fetch started in onCreate brought
        waitFor("the version fetched in onCreate", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for SetActivity's version field to turn non-zero, the sign that the fetch
                // started in onCreate has landed.
                return (Integer) ReflectionHelpers.getField(set, "version") != 0;
            }
        });
        if (published != 0) {
            // Changes what the cloud serves only after the first fetch, so a check that reused
            // that result would still see 10013.
            ReflectionHelpers.setField(cloud, "version", published);
        }
        set.findViewById(R.id.checkVersion).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
    }

    @Test
    public void newerVersionIsAnnounced() throws Exception {
        cloudServing(223, 10014);
        assertEquals("V1.0.13 检测到最新版本", checkVersion());
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        cloudServing(223, 10013);
        assertEquals("V1.0.13 当前已是最新版本", checkVersion());
    }

    @Test
    public void versionPublishedWhileTheScreenIsOpenIsAnnounced() throws Exception {
        cloudServing(223, 10013);
        assertEquals("V1.0.13 检测到最新版本", checkVersion(10014));
    }

    @Test
    public void noVersionServedIsUpToDate() throws Exception {
        // Port 224 is not the 223 the app asks, so no version reaches it.
        cloudServing(224, 10014);
        assertEquals("V1.0.13 当前已是最新版本", checkVersion());
    }
}
