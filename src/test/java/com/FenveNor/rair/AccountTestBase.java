/*
 * Shared helpers for the account tests on top of StandInTestBase. They build the login screen,
 * type and click by view id, and wait for toasts. They also read the drawer's device names and tap
 * a segment control with synthetic touch events.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Small helpers of the account job tests: typing, clicking, toasts, the drawer. */
public abstract class AccountTestBase extends StandInTestBase {

    protected static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    protected static void waitToast(final String text) throws Exception {
        // Only the latest toast counts, so a later toast with other text hides this one from the
        // wait.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the account and password on the login screen, presses 登录 and sees it refused. */
    protected static void signInRefused(LoginActivity login, String phone, String pass, String toast)
            throws Exception {
        type(login, R.id.accountTF, phone);
        type(login, R.id.passTF, pass);
        click(login, R.id.loginB);
        waitToast(toast);
        // No started activity means the refusal kept the user on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The device names of the drawer, read from its rows as they are drawn. */
    protected static String drawerNames(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Stops one row short because the adapter's last row is the add entry; with two devices
        // the count is 3, rows 0 and 1 are read, and the result looks like "A,B".
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) { // the last row adds a device
            View row = list.getAdapter().getView(i, null, list);
            sb.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.device_name)).getText());
        }
        return sb.toString();
    }

    /** Taps segment `index` of a horizontal segment control of `count` segments. */
    protected static void tapSegment(View v, int index, int count) {
        // Aims at the middle of the segment. With width 300, index 1 of 3 gives x = 300*3/6 = 150;
        // the product is an int, but the float divisor keeps any fraction.
        float x = v.getWidth() * (2 * index + 1) / (2f * count), y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point make a tap the control
        // handles.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
