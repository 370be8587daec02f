/*
 * Screen that shows the app's version. onCreate builds a title bar with a back button and fills
 * the version label from the package manager. The back button leaves through onBackPressed.
 */
package com.FenveNor.rair;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;

/**
 * 关于我们: shows the app's version name from the manifest, opened from SetActivity.
 */
public class AboutUsActivity extends ParActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before any content is set, so it comes first,
		// even before the parent's onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus_activity);

		RelativeLayout title_R = (RelativeLayout) findViewById(R.id.re_title);
		// The title background is shared with SetActivity, which makes it transparent.
		title_R.getBackground().setAlpha(255);
		ImageButton backB = (ImageButton) findViewById(R.id.back);
		backB.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getRes(R.string.aboutus));

		TextView versionT = (TextView) findViewById(R.id.versionL);
		// Example: versionName "1.2" gives the version label followed by "V1.2"; an unreadable
		// name leaves the label ending in a bare "V".
		versionT.setText(getRes(R.string.version) + "V" + getVersionName());
	}

	/** versionName of the manifest, "" when it cannot be read. */
	private String getVersionName() {
		try {
			// Flags 0 ask for the basic package info only, which already includes versionName.
			String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
