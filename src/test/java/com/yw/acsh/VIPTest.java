/*
 * Checks VIP, the launcher screen, against devices 1001 and 1002: the VIP message, title and
 * prices, the info rows, whether the settings button shows, and the IsVIP, VIPAddress and
 * VIPUpload values stored once the record loads. It also checks that the plan and pay-method marks
 * move, and that back closes the screen.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.common.util.AppConfig;

import org.junit.Test;

public class VIPTest extends AppHost {
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsTheSelectedDevicesVipRecord() throws Exception {
		VIP vip = launch();
		View screen = vip.getWindow().getDecorView();
		assertEquals("VIP会员有效期至2027-12-31", text(screen, R.id.textViewVIPMsg));
		assertEquals("VIP会员特权", text(screen, R.id.textViewTitle));
		// The one-, two- and three-year prices as shown, joined by spaces.
		assertEquals("60 110 150", text(screen, R.id.textViewOneYear) + " " + text(screen, R.id.textViewTwoYears) + " "
				+ text(screen, R.id.textViewThreeYears));
		LinearLayout info = vip.findViewById(R.id.linearLayoutInfoContainer);
		// A VIP device gets two info rows, the second offering the 5-second upload interval for
		// free; device 1002, without VIP, gets one row.
		assertEquals(2, info.getChildCount());
		assertEquals("位置上传间隔5秒起", text(info.getChildAt(1), R.id.textViewMsg));
		assertEquals("免费", text(info.getChildAt(1), R.id.textViewPrice));
		assertEquals(View.VISIBLE, vip.findViewById(R.id.buttonVIPFuncDesc).getVisibility());
		// Loading device 1001 stores IsVIP true, VIPAddress 1 and VIPUpload 10.
		assertTrue(prefs().getBoolean("IsVIP", false));
		assertEquals(1, AppConfig.getInstance().getInt("VIPAddress"));
		assertEquals(10, AppConfig.getInstance().getInt("VIPUpload"));
	}

	@Test
	public void intentDeviceThatIsNotVipHidesSettings() throws Exception {
		// A DeviceID extra overrides SelectDeviceID. Reading IsVIP with true as the default proves
		// that false was actually stored for 1002.
		VIP vip = waitForLoad((VIP) start(VIP.class, new Intent().putExtra("DeviceID", 1002)));
		View screen = vip.getWindow().getDecorView();
		assertEquals("您还不是VIP会员", text(screen, R.id.textViewVIPMsg));
		assertEquals(1, ((LinearLayout) vip.findViewById(R.id.linearLayoutInfoContainer)).getChildCount());
		assertEquals(View.GONE, vip.findViewById(R.id.buttonVIPFuncDesc).getVisibility());
		assertFalse(prefs().getBoolean("IsVIP", true));
		assertEquals(15, AppConfig.getInstance().getInt("VIPUpload"));
	}

	@Test
	public void planAndPayMethodChoicesMoveTheirMarks() throws Exception {
		VIP vip = launch();
		// The three-year plan starts with green_bg2. Clicking two years moves green_bg2 there and
		// sets the other two plans to green_bg.
		assertEquals(R.drawable.green_bg2, shadowOf(vip.findViewById(R.id.linearLayoutThreeYears).getBackground()).getCreatedFromResId());
		vip.findViewById(R.id.linearLayoutTwoYears).performClick();
		assertEquals(R.drawable.green_bg2, shadowOf(vip.findViewById(R.id.linearLayoutTwoYears).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.green_bg, shadowOf(vip.findViewById(R.id.linearLayoutThreeYears).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.green_bg, shadowOf(vip.findViewById(R.id.linearLayoutOneYear).getBackground()).getCreatedFromResId());
		// Choosing Alipay gives its check image pay_check and sets WeChat's to pay_uncheck.
		vip.findViewById(R.id.linearLayoutAlipay).performClick();
		assertEquals(R.drawable.pay_check, shadowOf(((ImageView) vip.findViewById(R.id.imageViewAlipayCheck)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.pay_uncheck, shadowOf(((ImageView) vip.findViewById(R.id.imageViewWechatCheck)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backClosesTheScreen() throws Exception {
		VIP vip = launch();
		vip.findViewById(R.id.imageViewBack).performClick();
		assertTrue(vip.isFinishing());
	}
}
