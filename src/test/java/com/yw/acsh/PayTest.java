/*
 * Checks VIP's pay button against the local server and the stub pay SDKs. Each test launches VIP,
 * picks a plan or pay method, presses pay, and then inspects the orders the server recorded, the
 * PayType setting and the result screen. PayTask.resultStatus is static, so the @After puts it
 * back to 6001; a test that sets 9000 would otherwise leak into the next.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import base.common.util.AppConfig;

import com.alipay.sdk.app.PayTask;
import com.yw.acsh.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppHost {
	@After
	public void unpaid() {
		PayTask.resultStatus = "6001";
	}

	/**
	 * Pressing pay must disable the button at once. The helper then waits until VIP asks to start
	 * an activity, and requires that activity to be WXPayEntryActivity, whether reached through
	 * WeChat's sendReq or opened directly with a Result extra on the Alipay path.
	 */
	private Intent payAndWaitForResultScreen(VIP vip) throws InterruptedException {
		vip.findViewById(R.id.buttonPay).performClick();
		assertFalse(vip.findViewById(R.id.buttonPay).isEnabled());
		waitUntil(() -> shadowOf(vip).peekNextStartedActivity() != null);
		Intent started = shadowOf(vip).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void wechatOrderIsSentAndTheUnpaidAnswerReenablesPay() throws Exception {
		VIP vip = launch();
		vip.findViewById(R.id.linearLayoutOneYear).performClick();
		Intent callback = payAndWaitForResultScreen(vip);
		// One year by WeChat gives PayType 11 and a TotalFee of 6000, against the 60 shown for
		// that plan: a factor of 100.
		assertEquals(11, AppConfig.getInstance().getInt("PayType"));
		assertEquals("6000", server.orders.get(0).get("TotalFee"));
		assertEquals("13900000001", server.orders.get(0).get("SimNum"));
		// Starting the result screen with the stub's callback intent runs onResp with errCode -2,
		// which broadcasts Result 0. VIP re-enables pay when it receives that broadcast, and the
		// screen shows the fail text.
		WXPayEntryActivity result = (WXPayEntryActivity) start(WXPayEntryActivity.class, callback);
		waitUntil(() -> vip.findViewById(R.id.buttonPay).isEnabled());
		assertEquals(vip.getString(R.string.str_pay_fail), shown(result));
	}

	private static String shown(WXPayEntryActivity result) {
		// The result text is the only child of the content frame, because WXPayEntryActivity sets
		// a bare TextView as its content.
		return ((TextView) ((ViewGroup) result.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void alipayUnpaidOpensTheResultScreenWithResultZero() throws Exception {
		VIP vip = launch();
		vip.findViewById(R.id.linearLayoutAlipay).performClick();
		Intent started = payAndWaitForResultScreen(vip);
		// Alipay's 6001 maps to Result 0, and pay is enabled again with no broadcast involved. The
		// default plan, three years, goes out as 150.0 in WIDtotal_fee.
		assertEquals(0, started.getIntExtra("Result", -1));
		assertTrue(vip.findViewById(R.id.buttonPay).isEnabled());
		assertEquals(13, AppConfig.getInstance().getInt("PayType"));
		assertEquals("150.0", server.orders.get(0).get("WIDtotal_fee"));
		assertEquals("13900000001", server.orders.get(0).get("SimNum"));
	}

	@Test
	public void alipayPaidStatusReloadsAndShowsSuccess() throws Exception {
		PayTask.resultStatus = "9000";
		VIP vip = launch();
		vip.findViewById(R.id.linearLayoutAlipay).performClick();
		((TextView) vip.findViewById(R.id.textViewVIPMsg)).setText("");
		Intent started = payAndWaitForResultScreen(vip);
		assertEquals(1, started.getIntExtra("Result", -1));
		waitForLoad(vip);
		assertEquals(vip.getString(R.string.str_pay_success), shown((WXPayEntryActivity) start(WXPayEntryActivity.class, started)));
	}

	@Test
	public void refusedOrderShowsTheServersMessage() throws Exception {
		VIP vip = launch();
		// Changing the stored password after launch makes the server refuse the order with its
		// login message. VIP shows that message as a toast, and no order is recorded.
		prefs().edit().putString("LoginPwd", "wrong").commit();
		vip.findViewById(R.id.buttonPay).performClick();
		waitUntil(() -> "登录信息有误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.orders.isEmpty());
	}
}
