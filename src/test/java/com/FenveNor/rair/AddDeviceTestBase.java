/*
 * Shapes the Robolectric Wi-Fi state the add-device tests need and opens the config screen from
 * the drawer. phoneWifi sets DHCP, the connection and the scan results, and onNetwork fakes a
 * join. followEnabled plays the phone switching to whatever network the app enabled last.
 */
package com.FenveNor.rair;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.widget.ListView;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;

import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/** The phone's Wi-Fi for the add-device tests, and the way to the add-device screen. */
public abstract class AddDeviceTestBase extends StandInTestBase {
    static final String HOME = "HomeNet";
    static final String HOME_PASS = "home-pass-1";

    /** On ssid (null: on no network), DhcpInfo 127.0.0.1/255.0.0.0, these scan results. */
    protected WifiManager phoneWifi(String ssid, ScanResult... scan) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf(wm).setDhcpInfo(dhcp);
        // With a null ssid no connection info is set, which leaves the config screen with no
        // network name.
        if (ssid != null) {
            onNetwork(wm, ssid);
        }
        shadowOf(wm).setScanResults(Arrays.asList(scan));
        return wm;
    }

    protected static void onNetwork(WifiManager wm, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
    }

    /** The phone joins the network the app enabled last (a real phone switches to it). */
    protected static void followEnabled(WifiManager wm) {
        Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
        WifiConfiguration c = last == null ? null : shadowOf(wm).getWifiConfiguration(last.first);
        // Stored configurations keep the SSID in quotes; the comparison skips a rejoin of the
        // current network, and the quotes are stripped before onNetwork sets the name.
        if (c != null && !c.SSID.equals(wm.getConnectionInfo().getSSID())) {
            onNetwork(wm, c.SSID.replace("\"", ""));
        }
    }

    /** The drawer's add row (the row after the devices) opens ConfigActivity. */
    protected static ConfigActivity openConfig(MainActivity main) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.list);
        // The add row sits at the index equal to the device count, right after the last device.
        list.performItemClick(null, GlobalData.getInfos().size(), 0);
        return next(main, ConfigActivity.class);
    }
}
