package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;

import org.junit.Test;

import java.util.concurrent.Callable;

public class SignInJobTest extends StandInTestBase {

    @Test
    public void signInListsTheCloudsDevices() throws Exception {
        cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        final MainActivity main = signIn(PHONE, PASS);
        waitFor("the device list", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalData.getInfos().size() == 1;
            }
        });
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals("客厅", GlobalData.device.name);
    }
}
