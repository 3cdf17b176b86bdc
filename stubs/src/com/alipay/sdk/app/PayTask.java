// Stand-in for the Alipay SDK (a billing service). No payment is ever made: pay answers in
// Alipay's result form with resultStatus 6001, the user cancelled. Only a test may set another.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/**
	 * orderInfo is ignored here, unlike the SDK, which pays that order.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={" + resultStatus + "};memo={};result={}";
	}
}
