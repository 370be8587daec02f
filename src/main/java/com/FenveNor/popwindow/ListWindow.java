/*
 * Inflates the listwindow layout into a full-width, wrap-height popup holding a WheelView fed by
 * MWheelAdapter. The popup dismisses itself from a changing listener, so any change of the wheel's
 * item ends the picking without a separate confirm step.
 */
package com.FenveNor.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.adapter.MWheelAdapter;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * The brand picker of the match screen: a WheelView over MWheelAdapter's brands. The match screen
 * listens to myWheel; choosing a brand also closes the window.
 */
public class ListWindow extends PopupWindow {

	public WheelView myWheel;

	public ListWindow(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.listwindow, null);
		myWheel = (WheelView) view.findViewById(R.id.wheel);
		myWheel.setViewAdapter(new MWheelAdapter(context));
		myWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable with a non-null background, the popup closes on back or an outside touch; the
		// background is fully transparent so only the layout's own look shows.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}
}
