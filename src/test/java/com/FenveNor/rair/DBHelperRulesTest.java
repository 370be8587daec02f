/*
 * Exercises the local database under Robolectric. Devices are stored per phone number and loaded
 * into GlobalData's list, and a device already in the list is not added again. New router ids grow
 * from the current maximum while a known id updates in place, and the local device id starts at 0.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.FenveNor.dbhelper.DBHelper;
import com.FenveNor.tcl.bean.Router;
import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.object.NetInfo;
import com.norsavan.protocol.object.device.TranDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DBHelper: device rows per phone, the list without duplicates, router ids. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperRulesTest {
    private DBHelper db;

    @Before
    public void open() {
        db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // GlobalData is static, so the list is cleared before each test to keep one test's loads
        // from reaching the next.
        GlobalData.clearDeviceInfos();
    }

    private static TranDevice device(String id, String name) {
        TranDevice d = new TranDevice();
        d.id = id;
        d.name = name;
        d.devdata = "07";
        // The network info carries values the reload must give back, checked through devip and
        // apmac.
        d.netinfo = new NetInfo(id, "02B0C0445566", "127.0.0.2", false);
        return d;
    }

    @Test
    public void eachPhoneGetsItsOwnDeviceRows() {
        db.saveDevice(device("0002A0C0000001", "客厅"), "13800000001");
        db.saveDevice(device("0002A0C0000002", "卧室"), "13800000002");
        // The call's effect is read from GlobalData, which getDevices fills for that phone only.
        db.getDevices("13800000001");
        assertEquals(1, GlobalData.getInfos().size());
        TranDevice d = GlobalData.get(0);
        assertEquals("0002A0C0000001", d.id);
        assertEquals("客厅", d.name);
        assertEquals("127.0.0.2", d.netinfo.devip);
        assertEquals("02B0C0445566", d.netinfo.apmac);
        assertEquals("07", d.devdata);
    }

    @Test
    public void aDeviceAlreadyListedIsNotAddedAgain() {
        TranDevice listed = device("0002A0C0000003", "旧名");
        GlobalData.addInfo(listed);
        db.saveDevice(device("0002A0C0000003", "新名"), "13800000003");
        db.saveDevice(device("0002A0C0000004", "书房"), "13800000003");
        db.getDevices("13800000003");
        assertEquals(2, GlobalData.getInfos().size());
        // The same instance stays first, so the stored new name does not replace the device
        // already listed.
        assertSame(listed, GlobalData.get(0));
        assertEquals("0002A0C0000004", GlobalData.get(1).id);
    }

    @Test
    public void newRoutersTakeTheNextIdAndAKnownIdIsOverwritten() {
        int max = db.getMaxRouterId();
        Router home = new Router();
        // Id -1 marks a new router; each save assigns the next id above the maximum, max+1 and
        // then max+2.
        home.Id = -1;
        home.routerName = "home";
        home.routerPas = "one";
        db.saveRouter(home);
        Router office = new Router();
        office.Id = -1;
        office.routerName = "office";
        db.saveRouter(office);
        assertEquals(max + 1, home.Id);
        assertEquals(max + 2, office.Id);
        home.routerPas = "two";
        // Saving again with a known id updates that row: the maximum stays max+2 and the password
        // reads two.
        db.saveRouter(home);
        assertEquals(max + 2, db.getMaxRouterId());
        assertEquals("two", db.getRouterPas("home").routerPas);
        assertEquals(max + 1, db.getRouterPas("home").Id);
    }

    @Test
    public void noLocalDeviceYetIsIdZero() {
        assertEquals(0, db.getMaxLocalDeviceId());
    }
}
