/*
 * Signs in with one device, opens SetActivity from the control screen, and from it opens the help
 * screen and then the about screen. The loaded URL only shows which file was asked for, so the
 * help asset is also read to check its content. The about check reads the version label's text.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;

import org.junit.Test;

import java.io.InputStream;
import java.util.Scanner;

/** Job: help and about open from SetActivity and show the help page and the version name. */
public class HelpAboutJobTest extends StandInTestBase {

    @Test
    public void helpAndAboutShowTheirContent() throws Exception {
        cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        MainActivity main = signIn(PHONE, PASS);
        main.findViewById(R.id.setb).performClick();
        SetActivity set = next(main, SetActivity.class);

        set.findViewById(R.id.help).performClick();
        HelpActivity help = next(set, HelpActivity.class);
        WebView web = (WebView) help.findViewById(R.id.helpWeb);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        InputStream page = help.getAssets().open("help.html");
        // The \A delimiter makes Scanner return the whole stream as a single token.
        assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("使用帮助"));
        page.close();

        // Both screens open from the same SetActivity, which stays under the help screen.
        set.findViewById(R.id.about).performClick();
        AboutUsActivity about = next(set, AboutUsActivity.class);
        assertEquals("版本V1.0.13", ((TextView) about.findViewById(R.id.versionL)).getText().toString());
    }
}
