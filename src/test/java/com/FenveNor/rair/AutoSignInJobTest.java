/*
 * Checks the remembered sign-in: after one sign-in, a new LoginActivity shows its welcome view and
 * moves on to MainActivity. That screen's drawer fills from the cloud, including a device added
 * after the first sign-in.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.FenveNor.raircontrol.R;

import org.junit.Test;

/** After a sign-in, a new start shows the welcome view and reaches the cloud's list. */
public class AutoSignInJobTest extends AccountTestBase {

    @Test
    public void newStartSignsInByItself() throws Exception {
        cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        signIn(PHONE, PASS);
        cloud.addDevice(PHONE, "卧室", "02A0C0112244"); // only the cloud knows this one

        LoginActivity again = login();
        assertEquals(View.VISIBLE, again.findViewById(R.id.welcome).getVisibility());
        MainActivity main = next(again, MainActivity.class);
        final ListView list = (ListView) main.findViewById(R.id.list);
        // Three rows are the two devices plus the add row.
        waitFor("the cloud's list", () -> list.getAdapter().getCount() == 3);
        assertEquals("客厅,卧室", drawerNames(list));
    }
}
