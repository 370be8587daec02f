/*
 * Helpers for the device screen tests, built on the sign-in and waiting helpers of the base class:
 * reach another activity through a popup item, touch the dial at a value, and poll until a view
 * shows a text.
 */
package com.FenveNor.rair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import com.FenveNor.custom.RotatView;
import com.FenveNor.raircontrol.R;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Small steps the device job tests share: the control screen's popup, its dial, screen text. */
public abstract class DeviceJobBase extends StandInTestBase {

    /** Opens the control screen's popup (moreB) and starts the screen of one of its items. */
    protected static <T extends Activity> T fromPopup(MainActivity main, int item, Class<T> type)
            throws Exception {
        main.findViewById(R.id.moreB).performClick();
        // The popup is taken as the latest PopupWindow Robolectric recorded, so moreB must be
        // clicked just before.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        return next(main, type);
    }

    /** A finger put down on the dial where the value sits, then lifted. */
    protected static void turnDialTo(Activity main, int value) {
        RotatView dial = (RotatView) main.findViewById(R.id.setC);
        // Values 0 to 16 spread over a 270° arc that starts at 135°: 0 gives 135°, 8 gives 270°,
        // and 16 gives 405°, which is the same as 45°.
        double angle = Math.toRadians(135 + 270.0 * value / 16);
        // The touch lands one third of the width and height from the centre. Because y grows
        // downward, 270° lands straight above the centre.
        float x = dial.getWidth() / 2f + (float) (dial.getWidth() / 3f * Math.cos(angle));
        float y = dial.getHeight() / 2f + (float) (dial.getHeight() / 3f * Math.sin(angle));
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, with no move events between them.
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits until the screen shows the text. */
    protected static void shows(final Activity a, final int view, final String shown) throws Exception {
        waitFor(shown, new Callable<Boolean>() {
            public Boolean call() {
                return shown.equals(text(a, view));
            }
        });
    }
}
