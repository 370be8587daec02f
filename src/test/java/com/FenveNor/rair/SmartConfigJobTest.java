/*
 * Adds a device through ConfigActivity's SmartConfig path, with a ModuleStandIn that shares its
 * state with the cloud and the phone on the HOME network. The test types the Wi-Fi password,
 * starts configuration, and waits for progress and for the module to receive the SSID and
 * password. It then checks the module's server address, the new device in GlobalData and the
 * opened MatchActivity. Finally, once the phone is placed on the module's router, a saved code
 * must reach the module over the LAN.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.ModuleStandIn;

/**
 * Job: add a device by SmartConfig (no "iRemote" network in range); the match screen it opens
 * reaches the module over the LAN once the module is found there.
 */
public class SmartConfigJobTest extends AddDeviceTestBase {

    @Test
    public void smartConfigAddsTheDeviceAndOpensMatching() throws Exception {
        module = new ModuleStandIn();
        // Letting the cloud use the module's own state object means that a cloud command and a LAN
        // frame change the same bytes.
        cloud.useState(module.getMac(), module.getState());
        module.start();
        phoneWifi(HOME);
        MainActivity main = signIn(PHONE, PASS);
        final ConfigActivity config = openConfig(main);
        assertEquals(HOME, ((EditText) config.findViewById(R.id.cwifiTF)).getText().toString());
        ((EditText) config.findViewById(R.id.cpasTF)).setText(HOME_PASS);
        config.findViewById(R.id.configB).performClick();
        assertEquals(View.VISIBLE, config.findViewById(R.id.proce).getVisibility());
        assertEquals("取消配置", ((TextView) config.findViewById(R.id.configDeviceT)).getText().toString());
        waitFor("the progress", new Callable<Boolean>() {
            public Boolean call() {
                return ((ProgressBar) config.findViewById(R.id.pro)).getProgress() > 0;
            }
        });
        waitFor("the module to get the network", new Callable<Boolean>() {
            public Boolean call() {
                return HOME.equals(module.getSsid());
            }
        });
        assertEquals(HOME_PASS, module.getPassword());
        MatchActivity match = next(config, MatchActivity.class);
        assertEquals("127.0.0.1", module.getServerAddress());
        assertEquals(module.getId(), GlobalData.device.id);
        assertEquals("空调", GlobalData.device.name);
        assertEquals(1, GlobalData.getInfos().size());
        assertEquals(module.getId(), GlobalData.get(0).id);
        assertEquals("空调", ((TextView) match.findViewById(R.id.mdeviceNameT)).getText().toString());

        // Only now is the phone seen on the module's router, where its announce places it: the
        // open match screen has no LAN connection yet and takes it for the saved code.
        phoneOnRouter();
        waitFor("the announce", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalData.device.netinfo != null;
            }
        });
        match.findViewById(R.id.next).performClick();
        match.findViewById(R.id.save).performClick();
        waitFor("the saved code at the module", new Callable<Boolean>() {
            public Boolean call() {
                byte[] s = module.getState().bytes();
                // s[1] != 0 keeps an untouched state from matching a match buffer that was never
                // filled.
                return s[1] == GlobalData.match[1] && s[2] == GlobalData.match[2] && s[1] != 0;
            }
        });
    }
}
