/*
 * Converts between byte arrays and upper-case hex strings, and shows toasts and the two shared
 * dialogs. Every dialog and toast call goes through runOnMain, so the static progressDialog and
 * alertDialog fields are only read and replaced inside main-thread runnables. Each show first
 * dismisses the dialog held in its field, so at most one dialog of each kind is tracked at a time.
 */
package com.FenveNor.tcl.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

/**
 * 工具类: hex strings, toasts and the one progress dialog and one alert dialog the screens share.
 * The dialog and toast calls may come from any thread; off the main thread they are posted to
 * the main looper.
 */
public class Util {

	/**
	 * Holds the progress dialog shown last, or null after a cancel; it is written only inside
	 * runnables that run on the main thread.
	 */
	private static ProgressDialog progressDialog;
	private static AlertDialog alertDialog;

	/**
	 * "00A1B2" -> {0x00, (byte) 0xA1, (byte) 0xB2}; upper or lower case. null or "" gives an
	 * empty array, an odd last digit is dropped.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.length() == 0) {
			return new byte[0];
		}
		String hex = hexString.toUpperCase(Locale.US);
		// Integer division drops an odd trailing digit: "ABC" gives length 1 and only the byte
		// 0xAB.
		int length = hex.length() / 2;
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			// Example: "A1" gives high 10 and low 1, so (10 << 4) | 1 = 161, which is stored as
			// (byte) 0xA1.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/** {0x00, (byte) 0xA1} -> "00A1" (upper case); null or empty gives "". */
	public static String bytesToHexString(byte[] src) {
		StringBuilder builder = new StringBuilder();
		if (src == null) {
			return "";
		}
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xff turns a negative byte such as (byte) 0xA1 (-95) into 161, so
			// toHexString yields "a1" instead of the sign-extended "ffffffa1".
			int v = src[i] & 0xff;
			// Values below 16 would print as one digit, so a '0' is added in front: 0x05 becomes
			// "05", which keeps every byte at two characters.
			if (v < 0x10) {
				builder.append('0');
			}
			builder.append(Integer.toHexString(v));
		}
		return builder.toString().toUpperCase(Locale.US);
	}

	public static void showToast(final Context context, final String text) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Shows the shared progress dialog, replacing one that is showing; back cancels it. */
	public static void showProgressDialog(final Context context, final String title,
			final String message) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The old dialog is dismissed before the field is overwritten; otherwise it would
				// stay on screen with no reference left to close it.
				dismiss(progressDialog);
				// The last two arguments make the dialog indeterminate and cancelable.
				progressDialog = ProgressDialog.show(context, title, message, true, true);
			}
		});
	}

	public static void cancelProgressDialog() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				dismiss(progressDialog);
				progressDialog = null;
			}
		});
	}

	/** Closes the progress dialog and the alert dialog. */
	public static void cancelAllDialog() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				dismiss(progressDialog);
				progressDialog = null;
				dismiss(alertDialog);
				alertDialog = null;
			}
		});
	}

	/**
	 * Shows the shared alert dialog, replacing one that is showing. title may be null; a button
	 * whose text is null is left out.
	 */
	public static void showAlertDialog(final Context context, final String title,
			final String message, final String positiveText,
			final DialogInterface.OnClickListener positiveListener, final String negativeText,
			final DialogInterface.OnClickListener negativeListener) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				dismiss(alertDialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				if (title != null) {
					builder.setTitle(title);
				}
				builder.setMessage(message);
				if (positiveText != null) {
					builder.setPositiveButton(positiveText, positiveListener);
				}
				if (negativeText != null) {
					builder.setNegativeButton(negativeText, negativeListener);
				}
				alertDialog = builder.show();
			}
		});
	}

	private static void dismiss(DialogInterface dialog) {
		if (dialog == null) {
			return;
		}
		// A dismiss that throws is logged and swallowed, so the show or cancel that called it
		// still goes on to replace or clear the field.
		try {
			dialog.dismiss();
		} catch (Exception e) {
			// The screen that owned it is already gone.
			e.printStackTrace();
		}
	}

	/** Runs at once on the main thread, otherwise posts to the main looper. */
	private static void runOnMain(Runnable runnable) {
		// Comparing loopers tells whether the caller is already on the main thread. From any other
		// thread the runnable runs later, and posts to one handler run in the order they were
		// posted, so a show followed by a cancel from a worker thread still happens in that order.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
