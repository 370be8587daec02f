package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;

import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowScanResult;

import java.util.concurrent.Callable;

import standin.ModuleStandIn;

/** Job: add a device through the module's own access point (an "iRemote..." network in range). */
public class AccessPointJobTest extends AddDeviceTestBase {

    @Test
    public void accessPointSetUpAddsTheDeviceAndKeepsTheRouter() throws Exception {
        module = new ModuleStandIn();
        cloud.useState(module.getMac(), module.getState());
        module.start();
        // The phone starts on HOME with one module access point in range; the shadow never
        // switches networks by itself.
        final WifiManager wm = phoneWifi(HOME, ShadowScanResult.newInstance("iRemote_2233",
                "02:a0:c0:11:22:33", "[ESS]", -40, 2412));
        MainActivity main = signIn(PHONE, PASS);
        ConfigActivity config = openConfig(main);
        ((EditText) config.findViewById(R.id.cpasTF)).setText(HOME_PASS);
        config.findViewById(R.id.configB).performClick();
        // Each poll moves the phone to the network the app enabled last; the module's SSID becomes
        // HOME once the configuration block has reached it.
        waitFor("the module to get the router", new Callable<Boolean>() {
            public Boolean call() {
                followEnabled(wm);
                return HOME.equals(module.getSsid());
            }
        });
        assertEquals(HOME_PASS, module.getPassword());
        assertEquals("127.0.0.1", module.getServerAddress());
        waitFor("the phone back on its network", new Callable<Boolean>() {
            public Boolean call() {
                followEnabled(wm);
                return wm.getConnectionInfo().getSSID().equals("\"" + HOME + "\"");
            }
        });
        MatchActivity match = next(config, MatchActivity.class);
        // After matching, both the current device and the first list entry carry the module's id.
        assertEquals(module.getId(), GlobalData.device.id);
        assertEquals(module.getId(), GlobalData.get(0).id);
        assertEquals("空调", ((TextView) match.findViewById(R.id.mdeviceNameT)).getText().toString());
        // the next add on this network starts with the router's password filled in
        ConfigActivity again = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals(HOME, ((EditText) again.findViewById(R.id.cwifiTF)).getText().toString());
        assertEquals(HOME_PASS, ((EditText) again.findViewById(R.id.cpasTF)).getText().toString());
    }
}
