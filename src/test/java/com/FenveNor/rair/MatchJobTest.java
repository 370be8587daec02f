/*
 * Drives the match screen through the cloud. It opens the screen from MainActivity's more popup,
 * picks the second brand on the wheel and starts the automatic search, checking that codes advance
 * at least a second apart. It then stops the search, steps with next and up, and finally saves the
 * current code after the device's code has been wiped.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import com.FenveNor.raircontrol.R;

import kankan.wheel.widget.WheelView;

import org.junit.Test;

/** Job: match the remote code (MatchActivity) through the cloud. */
public class MatchJobTest extends MatchTestBase {

    @Test
    public void brandSearchStepsStopsAndSaves() throws Exception {
        MainActivity main = signInWithDevice();
        main.findViewById(R.id.moreB).performClick();
        // The popup is read back from the shadow application because it is shown in place rather
        // than started as an activity; its devicematch item is what leads to MatchActivity.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.devicematch).performClick();
        MatchActivity match = next(main, MatchActivity.class);

        match.findViewById(R.id.typeB).performClick();
        PopupWindow brands = shadowOf(app).getLatestPopupWindow();
        assertTrue(brands.isShowing());
        WheelView wheel = (WheelView) brands.getContentView().findViewById(R.id.wheel);
        wheel.performItemClick(null, 1, 1); // the second brand owns codes 6..10
        assertEquals("格力", text(match, R.id.typeT));

        match.findViewById(R.id.start).performClick();
        assertEquals(match.getString(R.string.stop), text(match, R.id.startT));
        waitForCode(6);
        long first = System.currentTimeMillis();
        waitForCode(7);
        // The search steps on a timer, so two consecutive codes reaching the device must be at
        // least 1000 ms apart.
        assertTrue(System.currentTimeMillis() - first >= 1000);
        match.findViewById(R.id.start).performClick();
        assertEquals(match.getString(R.string.start), text(match, R.id.startT));
        assertEquals(7, sentCode());

        match.findViewById(R.id.next).performClick();
        waitForCode(8);
        match.findViewById(R.id.up).performClick();
        waitForCode(7);

        // With the device's code wiped, the wait after save can only pass if save sends 7 again;
        // otherwise the earlier up would already satisfy it.
        device.control(new byte[17]); // the device forgets its code
        match.findViewById(R.id.save).performClick();
        waitForCode(7);
    }
}
