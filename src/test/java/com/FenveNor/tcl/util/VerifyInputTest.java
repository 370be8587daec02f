/*
 * Pins what the register and reset screens accept as phone numbers and e-mail addresses, including
 * that null is refused rather than thrown on.
 */
package com.FenveNor.tcl.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The checks of the register and reset screens: VerPhone and VerEmail. */
public class VerifyInputTest {

    @Test
    public void phoneIsElevenDigitsStartingWithOne() {
        assertTrue(VerPhone.verPhone("13800000000"));
        // Ten digits, a leading 2 and a letter each break one rule.
        assertFalse(VerPhone.verPhone("1380000000"));
        assertFalse(VerPhone.verPhone("23800000000"));
        assertFalse(VerPhone.verPhone("1380000000a"));
        assertFalse(VerPhone.verPhone(null));
    }

    @Test
    public void emailIsNameAtDomainWithATopLevelPart() {
        assertTrue(VerEmail.verEmail("user.name+tag@mail.example.com"));
        // A plus sign and dotted parts are accepted; a domain with no dot, a missing @ and a space
        // are not.
        assertFalse(VerEmail.verEmail("user@example"));
        assertFalse(VerEmail.verEmail("user.example.com"));
        assertFalse(VerEmail.verEmail("us er@example.com"));
        assertFalse(VerEmail.verEmail(null));
    }
}
