/*
 * Reports whether an EditText holds nothing but whitespace, by trimming its text and comparing it
 * with the empty string.
 */
package com.FenveNor.tcl.util;

import android.widget.EditText;

public class EditTextUtil {

 	public static boolean isEditEmpt(EditText edit) {
 		boolean isBlank = false;
 		String nameStr = edit.getText().toString().trim();
 		if (nameStr.equals("")|| nameStr == null) {
 			isBlank = true;
 		}
 		return isBlank;
	}
}
