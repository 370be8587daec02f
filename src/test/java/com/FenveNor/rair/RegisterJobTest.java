/*
 * Walks through registration from LoginActivity. A ten-digit phone is refused with the
 * inputcorrectphone toast, while an eleven-digit one moves on to RegForgetTwoActivity, where
 * differing passwords are refused and matching ones register. It then checks that the cloud holds
 * the password and that sign-in works, and separately that RegisterActivity registers its own
 * receiver only once.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.FenveNor.raircontrol.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** Register; a malformed phone and two different passwords are refused on the way. */
public class RegisterJobTest extends AccountTestBase {

    @Test
    public void registeredUserCanSignIn() throws Exception {
        LoginActivity login = login();
        click(login, R.id.register_b);
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.reg_phoneTF, "1390000000");
        type(reg, R.id.reg_emailTF, "new@example.com");
        click(reg, R.id.reg_nextB);
        waitToast(reg.getString(R.string.inputcorrectphone));

        type(reg, R.id.reg_phoneTF, "13900000000");
        click(reg, R.id.reg_nextB);
        RegForgetTwoActivity two = next(reg, RegForgetTwoActivity.class);
        type(two, R.id.pasTF, "secret1");
        type(two, R.id.confirmpasTF, "secret2");
        click(two, R.id.okB);
        waitToast(two.getString(R.string.passnotsame));

        type(two, R.id.confirmpasTF, "secret1");
        click(two, R.id.okB);
        waitToast(two.getString(R.string.registersuccess));
        assertEquals("secret1", cloud.getPassword("13900000000"));
        signIn("13900000000", "secret1");
    }

    @Test
    public void theScreenIsSetUpOnce() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // mReceiver is read by reflection, and only registered receivers that are this very object
        // are counted, so a screen that registers it twice during setup fails with 2.
        Object own = ReflectionHelpers.getField(reg, "mReceiver");
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receivers += w.broadcastReceiver == own ? 1 : 0;
        }
        assertEquals(1, receivers);
    }
}
