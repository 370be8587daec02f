/*
 * Starts two modules on the LAN, each with its own AirState, signs in, and waits until both listed
 * devices have net info from their announces. It then picks 卧室 and 客厅 in the drawer ten times each
 * way. Each time it waits for the chosen module's room temperature, mode and set temperature. The
 * cloud's copies keep their defaults, so the values seen can only come from the modules.
 */
package com.FenveNor.rair;

import android.widget.ListView;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.AirState;
import standin.ModuleStandIn;

/**
 * Jobs 9-11: two modules on the phone's router, each with a state of its own (the cloud's copies
 * keep the defaults); choosing one in the drawer, then the other, ten times back and forth, shows
 * the chosen module's own state each time.
 */
public class LanSwitchJobTest extends DeviceJobBase {

    private static final String BEDROOM_MAC = "02A0C0445577";

    @Test
    public void switchingBetweenTwoLanDevicesShowsEachModulesOwnState() throws Exception {
        cloud.addDevice(PHONE, "客厅", ModuleStandIn.DEFAULT_MAC);
        cloud.addDevice(PHONE, "卧室", BEDROOM_MAC);
        // The default module goes in the shared module field; 卧室 is stopped in the finally block.
        module = module(ModuleStandIn.DEFAULT_HOST, ModuleStandIn.DEFAULT_MAC, 20, 1, 22);
        ModuleStandIn bedroom = module("127.0.0.3", BEDROOM_MAC, 31, 4, 28);
        try {
            phoneOnRouter();
            MainActivity main = signIn(PHONE, PASS);
            waitFor("both announces", new Callable<Boolean>() {
                public Boolean call() {
                    return GlobalData.getInfos().size() == 2 && GlobalData.get(0).netinfo != null
                            && GlobalData.get(1).netinfo != null;
                }
            });
            showsState(main, "室温20℃", R.string.winter, "22");
            for (int i = 0; i < 10; i++) {
                choose(main, 1);
                showsState(main, "室温31℃", R.string.hot, "28");
                choose(main, 0);
                showsState(main, "室温20℃", R.string.winter, "22");
            }
        } finally {
            bedroom.stop();
        }
    }

    private static ModuleStandIn module(String host, String mac, int room, int mode, int set)
            throws Exception {
        AirState air = new AirState();
        // A 17-byte control command: byte 3 carries the mode and byte 4 the set temperature less
        // 16, so 22 becomes 6 and 28 becomes 12. Byte 13 is set to 0x01.
        byte[] on = new byte[17];
        on[3] = (byte) mode;
        on[4] = (byte) (set - 16);
        on[13] = 0x01;
        air.control(on);
        // The room temperature is set apart from the command.
        air.setRoom(room);
        ModuleStandIn m = new ModuleStandIn(host, ModuleStandIn.DEFAULT_PORT, mac,
                ModuleStandIn.DEFAULT_ROUTER_MAC, air);
        m.start();
        return m;
    }

    private static void choose(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, position, position);
    }

    private static void showsState(final MainActivity main, final String room, final int mode,
            final String set) throws Exception {
        waitFor(room, new Callable<Boolean>() {
            public Boolean call() {
                // All three views must match together, so a partly updated screen does not pass.
                return room.equals(text(main, R.id.innerTempT))
                        && main.getString(mode).equals(text(main, R.id.modeT))
                        && set.equals(text(main, R.id.setT));
            }
        });
    }
}
