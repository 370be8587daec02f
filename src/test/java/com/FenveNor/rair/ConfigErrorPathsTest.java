/*
 * Drives ConfigActivity when no module succeeds: startConfig prepares the phone's Wi-Fi, fills the
 * password and presses configure. The tests check the refusal for a missing network name,
 * cancelling with a second press, and the failure once the progress runs out. They also check that
 * this timeout ends an access-point set-up and puts the phone back on its saved home network.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** The add-device screen's error paths: no Wi-Fi name, cancelling, no module answering. */
public class ConfigErrorPathsTest extends AddDeviceTestBase {

    /**
     * The activity is built after phoneWifi so it reads the prepared Wi-Fi state when it starts.
     */
    private ConfigActivity startConfig(String ssid, ScanResult... scan) {
        phoneWifi(ssid, scan);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.cpasTF)).setText(HOME_PASS);
        config.findViewById(R.id.configB).performClick();
        return config;
    }

    private void waitForProgress(final ConfigActivity config, final int ticks) throws Exception {
        waitFor(ticks + " progress ticks", new Callable<Boolean>() {
            public Boolean call() {
                // At least, not equal, so a tick passed between polls still ends the wait.
                return ((ProgressBar) config.findViewById(R.id.pro)).getProgress() >= ticks;
            }
        });
    }

    @Test
    public void noWifiNameIsRefused() throws Exception {
        ConfigActivity config = startConfig(null);
        // With no connection the Wi-Fi name field stays empty, and configuring is refused before
        // the progress view ever shows.
        assertEquals("", ((EditText) config.findViewById(R.id.cwifiTF)).getText().toString());
        waitFor("the toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(config.getString(R.string.wifinamenotnull), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, config.findViewById(R.id.proce).getVisibility());
    }

    @Test
    public void configAgainCancels() throws Exception {
        ConfigActivity config = startConfig(HOME);
        waitForProgress(config, 1);
        // A second press on the same button while configuring cancels: progress returns to 0 and
        // the button text is restored.
        config.findViewById(R.id.configB).performClick();
        assertEquals(View.INVISIBLE, config.findViewById(R.id.proce).getVisibility());
        assertEquals(0, ((ProgressBar) config.findViewById(R.id.pro)).getProgress());
        assertEquals("配置设备", ((TextView) config.findViewById(R.id.configDeviceT)).getText().toString());
    }

    @Test
    public void noAnswerIn40sFails() throws Exception {
        final ConfigActivity config = startConfig(HOME); // no module stand-in: nothing answers
        waitForProgress(config, 15);
        waitForProgress(config, 30);
        waitFor("configfailed", new Callable<Boolean>() {
            public Boolean call() {
                return config.getString(R.string.configfailed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.INVISIBLE, config.findViewById(R.id.proce).getVisibility());
    }

    @Test
    public void theTimeoutAlsoStopsTheAccessPointSetUp() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + HOME + "\"";
        // The home network is saved first so the set-up has a network to return to; its id is
        // checked at the end.
        int home = wm.addNetwork(saved);
        // an "iRemote" network in range, and no module answering on it
        final ConfigActivity config = startConfig(HOME, ShadowScanResult.newInstance("iRemote_2233",
                "02:a0:c0:11:22:33", "[ESS]", -40, 2412));
        // A non-null mHelper shows that the access-point path has started.
        waitFor("the access-point set-up", new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.getField(config, "mHelper") != null;
            }
        });
        // Setting the counter directly spares the test from waiting out the whole timeout in real
        // time.
        ReflectionHelpers.setField(config, "processValue", 38); // the 40 s nearly over
        waitFor("configfailed", new Callable<Boolean>() {
            public Boolean call() {
                return config.getString(R.string.configfailed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Object helper = ReflectionHelpers.getField(config, "mHelper");
        // A null configThread means the timeout stopped the helper's worker, and the last enabled
        // network being home means the phone was sent back.
        assertNull(ReflectionHelpers.getField(helper, "configThread"));
        assertEquals(home, (int) shadowOf(wm).getLastEnabledNetwork().first);
    }
}
