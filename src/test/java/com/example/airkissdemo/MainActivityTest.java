/*
 * Launches MainActivity under Robolectric and checks the main screen: the connected SSID, the
 * views behind the activity's fields, the labels, and the log list's adapter. It also checks that
 * the help menu item opens the guide dialog. The Wi-Fi connection info is set before launch,
 * because the activity reads it while it is being created.
 */
package com.example.airkissdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Launches MainActivity as Android does; `mvn -B test -Dtest=MainActivityTest` is the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void mainScreenShowsItsViewsAndTheConnectedSsid() {
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("HomeAP");
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// This must come before buildActivity, or the SSID field would not get "HomeAP".
		shadowOf(wifiManager).setConnectionInfo(wifiInfo);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// The SSID is shown as WifiInfo returns it, with the quotes included.
		assertEquals("\"HomeAP\"", activity.mSsid.getText().toString());
		assertSame(activity.mPasswrd, activity.findViewById(R.id.password));
		assertSame(activity.mAESKey, activity.findViewById(R.id.aeskey));
		assertSame(activity.mProcessInt, activity.findViewById(R.id.procint));
		assertSame(activity.mDataInt, activity.findViewById(R.id.dataint));
		assertEquals("循环压力测试", activity.mRecycleTestBox.getText().toString());
		assertEquals("发送", activity.mSendButton.getText().toString());
		// The log list shows whatever is added to mArrayAdapter.
		assertSame(activity.mArrayAdapter, activity.mLogListView.getAdapter());
	}

	@Test
	public void helpMenuItemOpensTheUseGuide() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// RoboMenu is a plain menu object, so the options menu can be built and searched without
		// an action bar.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The help item is found by its item id, 2.
		MenuItem help = menu.findItem(2);
		assertEquals("使用说明", help.getTitle().toString());

		// Selecting the item should show the dialog straight away, without idling the looper.
		activity.onOptionsItemSelected(help);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("使用提示", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("1、AES"));
		// The dialog has one positive button.
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
