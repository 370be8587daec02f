package com.FenveNor.rair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.FenveNor.raircontrol.R;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.AirState;
import standin.ModuleStandIn;

/**
 * Job: power, mode and temperature over the LAN. The phone's Wi-Fi is on the module's router;
 * after the announce the control goes through ControlTcpSocket and CMDFactory to the module
 * stand-in, whose state is its own (the cloud's copy of the device stays as it was).
 */
public class ControlLanJobTest extends DeviceJobBase {

    private MainActivity main;
    private AirState air;

    @Test
    public void powerModeAndTemperatureOverTheLan() throws Exception {
        String id = cloud.addDevice(PHONE, "客厅", ModuleStandIn.DEFAULT_MAC);
        byte[] cloudBefore = cloud.getState(id);
        air = new AirState();
        // A 17-byte control: byte 3 is the mode, byte 4 the temperature minus 16 (10 means 26),
        // byte 13 the power; all other bytes are zero.
        byte[] on = new byte[17];
        on[3] = 1; // cooling
        on[4] = 26 - 16;
        on[13] = 0x01;
        air.control(on);
        module = new ModuleStandIn(ModuleStandIn.DEFAULT_HOST, ModuleStandIn.DEFAULT_PORT,
                ModuleStandIn.DEFAULT_MAC, ModuleStandIn.DEFAULT_ROUTER_MAC, air);
        module.start();
        // The phone joins the same router as the module, the condition for the local path.
        phoneOnRouter();

        main = signIn(PHONE, PASS);
        waitFor("the module's state over the LAN", new Callable<Boolean>() {
            public Boolean call() {
                return "空调开".equals(text(main, R.id.dstatus)) && "制冷".equals(text(main, R.id.modeT));
            }
        });

        main.findViewById(R.id.rightB).performClick();
        // Right from cooling (mode 1) moves to mode 2.
        stateAndScreen(3, 2, R.id.modeT, "除湿");

        turnDialTo(main, 8); // 16 + 8
        stateAndScreen(4, 8, R.id.setT, "24");

        main.findViewById(R.id.onB).performClick();
        stateAndScreen(13, 0x00, R.id.dstatus, "空调关");

        // The cloud copy read before any control is still equal, showing that no command went
        // through the cloud.
        assertArrayEquals(cloudBefore, cloud.getState(id));
    }

    /** Waits until the module's state byte and the screen both show the control. */
    private void stateAndScreen(final int at, final int value, final int view, final String shown)
            throws Exception {
        waitFor("module state[" + at + "] = " + value + " and " + shown, new Callable<Boolean>() {
            public Boolean call() {
                return air.bytes()[at] == value && shown.equals(text(main, view));
            }
        });
    }
}
