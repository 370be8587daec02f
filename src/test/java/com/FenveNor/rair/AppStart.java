/*
 * Manual launcher run. It points the host preference at the local machine and finds the launcher
 * activity through the package manager. After letting the main looper run two seconds of posted
 * work, it walks the visible view tree and prints each text view's id name with its text or hint.
 */
package com.FenveNor.rair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.FenveNor.tcl.util.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app under Robolectric (not part of the suite; its name is not one surefire runs by
 * default): the activity of the manifest's launcher entry, with the "host" preference pointed at
 * 127.0.0.1, then prints the texts its first screen shows. Run with the stand-ins started:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.sPreferenceUtil.setHost("127.0.0.1");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest, so the run follows whichever activity is the launcher
        // without naming it here.
        Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(first, launch).setup().get();
        // Idling the main looper for 2 s runs handlers posted with delays up to that long, so the
        // printed screen reflects the work done at start-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== " + first.getSimpleName() + " shows:");
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A hidden view skips its whole subtree, since children of a hidden parent are not on
        // screen.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String name = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()) + ": ";
            if (t.getText().length() > 0) {
                System.out.println(name + t.getText());
            } else if (t.getHint() != null) {
                System.out.println(name + "(" + t.getHint() + ")");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
