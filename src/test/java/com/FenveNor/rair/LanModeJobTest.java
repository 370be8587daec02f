/*
 * Saves two devices in the database under different phones, saves PHONE as the remembered phone
 * and presses the lan button on LoginActivity. MainActivity must then list and show only the
 * device stored for PHONE, with no cloud connection.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.FenveNor.dbhelper.DBHelper;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.norsavan.protocol.object.device.TranDevice;

import org.junit.Test;

/** The lan button opens MainActivity with the saved phone's devices from the database. */
public class LanModeJobTest extends AccountTestBase {

    private void store(String id, String name, String phone) {
        TranDevice d = new TranDevice();
        d.id = id;
        d.name = name;
        DBHelper.getInstance(app).saveDevice(d, phone);
    }

    @Test
    public void lanButtonShowsTheStoredDevicesWithoutTheCloud() throws Exception {
        store("0002A0C0112233", "客厅", PHONE);
        // Stored under another phone, so it must not appear in the drawer.
        store("0002A0C0112255", "邻居", "13900000000");
        app.sPreferenceUtil.setPhone(PHONE);

        LoginActivity login = login();
        click(login, R.id.lan);
        MainActivity main = next(login, MainActivity.class);
        final ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals("客厅", drawerNames(list));
        assertEquals("客厅", text(main, R.id.deviceNameT));
        // The cloud command link stays unconnected in this mode.
        assertFalse(PublicCmdHelper.getInstance().isConnected());
    }
}
