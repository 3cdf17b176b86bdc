/*
 * Shows a pay success or failure text and has two entries. An intent carrying a Result extra (1
 * paid, anything else failed) is shown as given. Any other intent goes to the WeChat API, whose
 * onResp turns the answer into 1 or 0, broadcasts it on the com.yw.acsh.pay action and then shows
 * it.
 */
package com.yw.acsh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import base.common.util.AppConfig;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yw.acsh.R;

/** Shows whether a payment went through; as WeChat's callback it also broadcasts the result to VIP. */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private TextView resultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resultView = new TextView(this);
		setContentView(resultView);
		if (getIntent().hasExtra("Result"))
			showResult(getIntent().getIntExtra("Result", 0));
		else
			WXAPIFactory.createWXAPI(this, AppConfig.appId).handleIntent(getIntent(), this);
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every nonzero errCode, such as -2 for a cancelled payment, counts as failed.
		int result = resp.errCode == 0 ? 1 : 0;
		Intent intent = new Intent("com.yw.acsh.pay");
		intent.putExtra("Result", result);
		sendBroadcast(intent);
		showResult(result);
	}

	private void showResult(int result) {
		resultView.setText(result == 1 ? R.string.str_pay_success : R.string.str_pay_fail);
	}
}
