/*
 * Checks an address against one anchored regex; null fails, and the last label must have two or
 * more letters.
 */
package com.FenveNor.tcl.util;

import java.util.regex.Pattern;

/**
 * 邮箱验证: name@domain.tld, e.g. user@example.com.
 */
public class VerEmail {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public static boolean verEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
