/*
 * Runs MainActivity with two devices that the cloud reports offline, and checks how announces from
 * ModuleStandIn objects change the list. The first module brings 客厅 online, sets its router MAC
 * and lets the LAN socket connect. Three announces then follow in order: another hardware version
 * for 卧室, an unknown MAC, and 客厅 at a new address. Seeing the move proves the first two were read,
 * so 卧室 must still be offline with no net info and the list must still hold two.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.object.device.TranDevice;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.ModuleStandIn;

/**
 * Job: the module's announce marks the listed device of its MAC online with its IP and router
 * MAC, and MainActivity points ControlTcpSocket at it; an announce of another hardware version or
 * of an unknown MAC changes nothing.
 */
public class LanDiscoveryJobTest extends StandInTestBase {

    private static final String BEDROOM_MAC = "02A0C0445577";

    @Test
    public void announceMarksTheDeviceOnlineAndOthersChangeNothing() throws Exception {
        // Both are offline at the cloud, so only an announce can bring one online.
        cloud.setOnline(cloud.addDevice(PHONE, "客厅", ModuleStandIn.DEFAULT_MAC), false);
        cloud.setOnline(cloud.addDevice(PHONE, "卧室", BEDROOM_MAC), false);
        signIn(PHONE, PASS);
        module = new ModuleStandIn();
        module.start();
        lanAt("127.0.0.2");
        assertEquals(ModuleStandIn.DEFAULT_ROUTER_MAC, GlobalData.get(0).netinfo.apmac);
        module.stop();

        ModuleStandIn otherVersion = new ModuleStandIn("127.0.0.3", 220, BEDROOM_MAC,
                ModuleStandIn.DEFAULT_ROUTER_MAC, null);
        otherVersion.setHardVersion(new byte[] { 0x06, 0x00, 0x02, 0x00 });
        ModuleStandIn unknown = new ModuleStandIn("127.0.0.4", 220, "02A0C0999999",
                ModuleStandIn.DEFAULT_ROUTER_MAC, null);
        // The same module seen at a new address afterwards: once that is taken, the two
        // announces sent before it have been read too.
        ModuleStandIn moved = new ModuleStandIn("127.0.0.5", 220, ModuleStandIn.DEFAULT_MAC,
                ModuleStandIn.DEFAULT_ROUTER_MAC, null);
        try {
            otherVersion.start();
            otherVersion.announce();
            unknown.start();
            unknown.announce();
            moved.start();
            lanAt("127.0.0.5");
        } finally {
            otherVersion.stop();
            unknown.stop();
            moved.stop();
        }
        assertEquals(2, GlobalData.getInfos().size());
        TranDevice bedroom = GlobalData.get(1);
        // The id is 00 followed by the MAC; the unknown MAC was not added as a third entry.
        assertEquals("00" + BEDROOM_MAC, bedroom.id);
        assertFalse(bedroom.online);
        assertNull(bedroom.netinfo);
    }

    /** Waits until the current device is online at ip and the LAN socket is connected to it. */
    private void lanAt(final String ip) throws Exception {
        waitFor("客厅 online at " + ip, new Callable<Boolean>() {
            public Boolean call() {
                TranDevice d = GlobalData.get(0);
                // All must hold at once: the first entry is the chosen device, it is online at ip,
                // and the LAN socket exists and is connected.
                return d == GlobalData.device && d.online && d.netinfo != null
                        && ip.equals(d.netinfo.devip) && MainActivity.controlTcpSocket != null
                        && MainActivity.controlTcpSocket.isSocketConnected();
            }
        });
    }
}
