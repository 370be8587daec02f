/*
 * Checks MatchActivity's next and up buttons at their boundaries, with the activity built directly
 * after a sign-in with one cloud device. Without a brand, the code runs on across brand edges and
 * sticks at the last code, with the search shown as stopped. With a brand chosen, the code is held
 * within that brand's codes.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** MatchActivity's stepping at the ends of a brand and of all brands. */
public class MatchSteppingTest extends MatchTestBase {

    /**
     * Signing in first fills GlobalData.device, which the directly built match screen reads; the
     * returned MainActivity is not used.
     */
    private MatchActivity openMatch() throws Exception {
        signInWithDevice();
        return Robolectric.buildActivity(MatchActivity.class).setup().get();
    }

    private static void click(MatchActivity m, int id, int times) {
        for (int i = 0; i < times; i++) {
            m.findViewById(id).performClick();
        }
    }

    @Test
    public void withoutBrandItRunsOnThroughAllBrandsAndStopsAtTheLast() throws Exception {
        MatchActivity match = openMatch();
        click(match, R.id.next, 5);
        assertEquals(5, sentCode()); // the first brand's last code
        click(match, R.id.next, 1);
        assertEquals(6, sentCode()); // the second brand's first
        click(match, R.id.up, 1);
        assertEquals(5, sentCode()); // back to the first brand's last
        click(match, R.id.next, 1);
        // The last code is the brand count times the codes per brand; the code is 6 here, so last
        // - 6 more clicks reach it exactly.
        int last = GlobalData.air_type.length * GlobalData.CODES_PER_BRAND;
        click(match, R.id.next, last - 6);
        assertEquals(last, sentCode());
        // One more next at the last code must leave it unchanged and must not start the search,
        // hence the startT check.
        click(match, R.id.next, 1);
        assertEquals(last, sentCode());
        assertEquals(match.getString(R.string.start), text(match, R.id.startT));
        waitForCode(last);
    }

    @Test
    public void withBrandItStaysWithinItsCodes() throws Exception {
        MatchActivity match = openMatch();
        match.findViewById(R.id.typeB).performClick();
        WheelView wheel = (WheelView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.wheel);
        wheel.performItemClick(null, 2, 2); // the third brand owns codes 11..15
        // Up right after choosing the brand yields 11, its first code, and four nexts from there
        // reach 15, its last.
        click(match, R.id.up, 1);
        assertEquals(11, sentCode());
        click(match, R.id.next, 4);
        assertEquals(15, sentCode());
        click(match, R.id.next, 1);
        assertEquals(15, sentCode());
        waitForCode(15);
    }
}
