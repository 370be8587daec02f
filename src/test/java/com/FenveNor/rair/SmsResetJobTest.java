/*
 * Resets the password through RegForgetOneActivity's SMS branch. A wrong code is refused with
 * er106 and leaves the cloud password as PASS, after which the code the cloud issued sets the new
 * password, which then signs in.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;

import com.FenveNor.raircontrol.R;

import org.junit.Test;

/** Password reset by SMS code; a wrong code is refused, the printed one works. */
public class SmsResetJobTest extends AccountTestBase {

    /** forget_b, second segment, phone, getver, the code (or a wrong one), next, new password. */
    private RegForgetTwoActivity reset(boolean rightCode, String newPass) throws Exception {
        LoginActivity login = login();
        click(login, R.id.forget_b);
        RegForgetOneActivity one = next(login, RegForgetOneActivity.class);
        tapSegment(one.findViewById(R.id.segment), 1, 2);
        type(one, R.id.phoneTF, PHONE);
        click(one, R.id.getver);
        waitToast(one.getString(R.string.versendsuccess));
        String code = cloud.getCode(PHONE);
        // The wrong code is the issued one plus one, wrapped and zero-padded to six digits, so
        // 999999 becomes 000000; it always differs while keeping the format.
        type(one, R.id.verTF, rightCode ? code : String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        click(one, R.id.nextB);
        RegForgetTwoActivity two = next(one, RegForgetTwoActivity.class);
        type(two, R.id.pasTF, newPass);
        type(two, R.id.confirmpasTF, newPass);
        click(two, R.id.okB);
        return two;
    }

    @Test
    public void printedCodeSetsTheNewPassword() throws Exception {
        RegForgetTwoActivity two = reset(false, "bycode0");
        waitToast(two.getString(R.string.er106));
        assertEquals(PASS, cloud.getPassword(PHONE));

        two = reset(true, "bycode1");
        waitToast(two.getString(R.string.modifypasssuccess));
        signIn(PHONE, "bycode1");
    }
}
