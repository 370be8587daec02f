/*
 * Screen that loads the bundled help page into a WebView under a title bar with a back button.
 * Back leaves the screen through onBackPressed.
 */
package com.FenveNor.rair;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;

/**
 * 帮助: the help page shipped with the app (assets/help.html), opened from SetActivity.
 */
public class HelpActivity extends ParActivity implements View.OnClickListener {

	/**
	 * The android_asset URL reads from the APK's assets folder, so the page needs no network.
	 */
	public static final String HELP_URL = "file:///android_asset/help.html";

	private WebView helpWeb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		RelativeLayout title_R = (RelativeLayout) findViewById(R.id.re_title);
		// The title background is shared with SetActivity, which makes it transparent.
		title_R.getBackground().setAlpha(255);
		ImageButton backB = (ImageButton) findViewById(R.id.back);
		backB.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getRes(R.string.help));

		helpWeb = (WebView) findViewById(R.id.helpWeb);
		// Loading starts once per creation; the page is not reloaded when the screen comes back.
		helpWeb.loadUrl(HELP_URL);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back leaves the screen instead of going back in the WebView's history.
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
