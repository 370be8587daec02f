/*
 * Signs in with a wrong password, then with the right one, and checks MainActivity's drawer, the
 * choice of a device from it, and the rows stored in DeviceTable for the user.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.ListView;

import com.FenveNor.dbhelper.DBHelper;
import com.FenveNor.raircontrol.R;

import org.junit.Test;

/** Sign in on LoginActivity; a wrong password is refused first and the screen stays. */
public class SignInJobTest extends AccountTestBase {

    @Test
    public void signInListsChoosesAndStoresTheUsersDevices() throws Exception {
        cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        cloud.addDevice(PHONE, "卧室", "02A0C0112244");
        cloud.addDevice("13900000000", "邻居", "02A0C0112255");

        LoginActivity login = login();
        signInRefused(login, PHONE, "wrong", login.getString(R.string.er102));

        type(login, R.id.passTF, PASS);
        click(login, R.id.loginB);
        final MainActivity main = next(login, MainActivity.class);
        final ListView list = (ListView) main.findViewById(R.id.list);
        // The drawer must reach three entries for the user's two devices; the device added under
        // 13900000000 must not be among the names.
        waitFor("the drawer", () -> list.getAdapter().getCount() == 3);
        assertEquals("客厅,卧室", drawerNames(list));

        list.performItemClick(null, 1, 1);
        waitFor("the control screen", () -> "卧室".equals(text(main, R.id.deviceNameT)));

        // Rows are filtered by userid and sorted by deviceName, so the expected string follows the
        // collation of the two names, not the order in which they were added.
        Cursor c = DBHelper.getInstance(main).getDatabase().rawQuery(
                "select deviceName from DeviceTable where userid = ? order by deviceName", new String[] { PHONE });
        StringBuilder stored = new StringBuilder();
        while (c.moveToNext()) {
            stored.append(c.getString(0)).append(' ');
        }
        c.close();
        assertEquals("卧室 客厅 ", stored.toString());
    }
}
