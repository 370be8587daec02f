/*
 * Inflates the popwindow layout into a wrap-content popup and exposes its four entry views as
 * public fields so the caller can attach click listeners; the window itself handles no clicks.
 */
package com.FenveNor.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.FenveNor.raircontrol.R;

/**
 * The menu that drops down from the control screen's "more" button: device info, timers, more
 * functions and remote-code matching. The control screen sets the click listeners.
 */
public class POPWindow extends PopupWindow {

	/**
	 * Views of this popup's own layout, found once in the constructor; listeners set on them last
	 * as long as the window object is reused.
	 */
	public View deviceInfo, deviceTimer, moreCor, devicematch;

	public POPWindow(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.popwindow, null);
		deviceInfo = view.findViewById(R.id.deviceinfo);
		deviceTimer = view.findViewById(R.id.deviceTimer);
		moreCor = view.findViewById(R.id.moreCorp);
		devicematch = view.findViewById(R.id.devicematch);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable with a background: back or a touch outside closes it.
		setFocusable(true);
		setOutsideTouchable(true);
		// Transparent, so the layout's own background decides the look.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}
}
