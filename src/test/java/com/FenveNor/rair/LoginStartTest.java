/*
 * Checks under Robolectric that the package's launch intent names LoginActivity. It also checks
 * that tapping loginB on a fresh login screen, with the account field left empty, shows the
 * usernamenotnull toast instead of moving on.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.FenveNor.raircontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher entry of the manifest starts LoginActivity; 登录 with an empty account asks for it. */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    @Test
    public void launcherStartsLoginAndEmptyAccountIsRefused() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("com.FenveNor.raircontrol");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // Building the activity with the launch intent runs it as the launcher would, and setup()
        // takes it through create, start and resume so that its views exist before the click.
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        login.findViewById(R.id.loginB).performClick();

        assertEquals(login.getString(R.string.usernamenotnull), ShadowToast.getTextOfLatestToast());
    }
}
