/*
 * Drives DeviceInfoActivity end to end against the cloud object with one device, in a fixed order:
 * sign in, open the info screen from the control screen's popup, check the meter readings, then
 * rename and set a price, reject a bad price, clear the readings and delete the device. Each step
 * builds on the one before. The cost after clear is checked against the price set earlier, and
 * delete runs last because it finishes the screen.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.FenveNor.dbhelper.DBHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Job: device info (DeviceInfoActivity from the popup): the meter readings of the state, price
 * and cost, rename, clear, delete, and a price that is no number.
 */
public class DeviceInfoJobTest extends DeviceJobBase {

    @Test
    public void readingsPriceRenameClearAndDelete() throws Exception {
        // The id returned by the cloud is kept so the device can be looked up later in the cloud's
        // state and in the database.
        final String id = cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        MainActivity main = signIn(PHONE, PASS);
        shows(main, R.id.dstatus, "空调关");
        final DeviceInfoActivity info = fromPopup(main, R.id.deviceinfo, DeviceInfoActivity.class);
        assertEquals("123.45", text(info, R.id.eles));
        assertEquals("0.8500", text(info, R.id.power));
        assertEquals("220.0", text(info, R.id.elecv));
        assertEquals("3.864", text(info, R.id.elem));

        // name and price typed, then a tap on the background takes the focus off both
        EditText name = (EditText) info.findViewById(R.id.deN);
        EditText price = (EditText) info.findViewById(R.id.cup);
        name.requestFocus();
        name.setText("书房");
        price.setText("2");
        info.findViewById(R.id.rootl).performClick();
        // Tapping rootl is what commits both fields. The cost is reading times price, 123.45 × 2 =
        // 246.90, and the price is saved to preferences.
        assertEquals("246.90", text(info, R.id.sump));
        assertEquals(2f, app.sPreferenceUtil.getPrice(), 0f);
        // Rename reaches three places asynchronously, so the test polls until the cloud, the
        // in-memory list and the database all hold the new name.
        waitFor("the new name at the cloud, in the list and in the database", new Callable<Boolean>() {
            public Boolean call() {
                return "书房".equals(cloud.getDevices(PHONE).get(0).name)
                        && "书房".equals(GlobalData.get(0).name)
                        && "书房".equals(DBHelper.getInstance(info).getDevice(id).name);
            }
        });

        price.requestFocus();
        // A string with two points is not a number, so a toast appears and the stored price stays
        // at 2 from the step before.
        price.setText("1.2.3");
        info.findViewById(R.id.rootl).performClick();
        waitFor("the toast", new Callable<Boolean>() {
            public Boolean call() {
                return "输入了非法数字！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(2f, app.sPreferenceUtil.getPrice(), 0f);

        // Clear needs confirming. Afterwards the reading and the cost show 0.00, and the OR of the
        // cloud's state bytes 17 to 20 is zero only if all four are zero.
        info.findViewById(R.id.clear).performClick();
        confirm();
        shows(info, R.id.eles, "0.00");
        assertEquals("0.00", text(info, R.id.sump));
        byte[] state = cloud.getState(id);
        assertEquals(0, state[17] | state[18] | state[19] | state[20]);

        // Delete also needs confirming, and it must remove the device from the list, the cloud and
        // the database.
        info.findViewById(R.id.t_edit).performClick();
        confirm();
        waitFor("the device gone and the screen left", new Callable<Boolean>() {
            public Boolean call() {
                return info.isFinishing() && GlobalData.getInfos().isEmpty();
            }
        });
        assertTrue(cloud.getDevices(PHONE).isEmpty());
        assertNull(DBHelper.getInstance(info).getDevice(id));
    }

    /**
     * Presses the positive button of the most recent AlertDialog, so it must run right after the
     * click that opens that dialog.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
