/*
 * Walks the forgot-password flow from LoginActivity to RegForgetOneActivity. A phone with a wrong
 * e-mail gets the er105 toast and the screen stays open. The right e-mail then gets the success
 * toast and the screen finishes.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.FenveNor.raircontrol.R;

import org.junit.Test;

/** Password reset by e-mail; a pair the server does not know is refused first. */
public class EmailResetJobTest extends AccountTestBase {

    @Test
    public void knownPhoneAndEmailGetTheMail() throws Exception {
        LoginActivity login = login();
        click(login, R.id.forget_b);
        RegForgetOneActivity one = next(login, RegForgetOneActivity.class);
        type(one, R.id.f_phoneTF, PHONE);
        type(one, R.id.f_emailTF, "other@example.com");
        click(one, R.id.f_okB);
        waitToast(one.getString(R.string.er105));
        assertFalse(one.isFinishing());

        // Only the e-mail is retyped; the phone field still holds PHONE.
        type(one, R.id.f_emailTF, EMAIL);
        click(one, R.id.f_okB);
        waitToast("邮件发送成功!");
        assertTrue(one.isFinishing());
    }
}
