/*
 * Goes from settings to the change-password screen and enters the new password twice. On the login
 * screen it returns to, the old password is refused with er102 and the new one signs in.
 */
package com.FenveNor.rair;

import com.FenveNor.raircontrol.R;

import org.junit.Test;

/** Change password in SetActivity; back on login, only the new password signs in. */
public class ChangePassJobTest extends AccountTestBase {

    @Test
    public void onlyTheNewPasswordSignsIn() throws Exception {
        MainActivity main = signIn(PHONE, PASS);
        click(main, R.id.setb);
        SetActivity set = next(main, SetActivity.class);
        click(set, R.id.changepass);
        ModifyPassActivity modify = next(set, ModifyPassActivity.class);
        type(modify, R.id.pasTF, "changed1");
        type(modify, R.id.confirmpasTF, "changed1");
        click(modify, R.id.okB);
        waitToast("修改密码成功!");

        LoginActivity login = next(modify, LoginActivity.class);
        // The refusal text is read from the app's resources, so the test follows its wording.
        signInRefused(login, PHONE, PASS, login.getString(R.string.er102));
        signIn(PHONE, "changed1");
    }
}
