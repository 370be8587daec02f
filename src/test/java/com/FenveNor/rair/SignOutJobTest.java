/*
 * Signs in, opens SetActivity, taps exist and confirms the dialog. It then checks that the app is
 * back on LoginActivity with MainActivity finishing, the login flag cleared, the account kept and
 * the password empty, and that the cloud connection closes.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign out in SetActivity: back on LoginActivity, signed out, password cleared. */
public class SignOutJobTest extends AccountTestBase {

    @Test
    public void signOutReturnsToAnEmptyLogin() throws Exception {
        MainActivity main = signIn(PHONE, PASS);
        click(main, R.id.setb);
        SetActivity set = next(main, SetActivity.class);
        click(set, R.id.exist);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();

        LoginActivity login = next(set, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(app.sPreferenceUtil.getIsLogin());
        assertEquals(PHONE, text(login, R.id.accountTF));
        assertEquals("", text(login, R.id.passTF));
        assertEquals(View.GONE, login.findViewById(R.id.welcome).getVisibility());
        // Polled rather than asserted, since the close need not have happened by the time
        // LoginActivity starts.
        waitFor("the cloud connection to close", () -> !PublicCmdHelper.getInstance().isConnected());
    }
}
