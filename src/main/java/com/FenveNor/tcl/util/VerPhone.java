/*
 * Accepts exactly eleven digits beginning with 1 through an anchored regex; null returns false
 * without matching.
 */
package com.FenveNor.tcl.util;

import java.util.regex.Pattern;

/**
 * 手机号验证: 11 digits starting with 1, e.g. 13800000000.
 */
public class VerPhone {

	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	public static boolean verPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}
}
