/*
 * Shows a device's VIP membership offer and lets the user buy a one-, two- or three-year plan with
 * WeChat Pay or Alipay. Prices, status text and benefit rows come from a "GetVIPInfo" request made
 * on every resume. The pay button sends the chosen plan price to the pay service, which returns an
 * order that is handed to the matching payment SDK. The Alipay outcome comes back through
 * payHandler, while a "com.yw.acsh.pay" broadcast feeds payResultReceiver. Both paths re-enable
 * the pay button and reload the VIP info on success.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.common.db.DeviceStore;
import base.common.util.AppConfig;
import base.common.util.HttpTask;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yw.acsh.wxapi.WXPayEntryActivity;
import com.yw.model.DeviceInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VIP extends Activity {
	private DeviceStore deviceStore;
	private DeviceInfo device;
	IWXAPI wxApi;
	
	private TextView vipMsgView, titleView;
	private LinearLayout infoContainer;
	private LinearLayout oneYearLayout, twoYearLayout, threeYearLayout;
	private TextView oneYearView, twoYearView, threeYearView;
	private ImageView wechatCheckImage, alipayCheckImage;
	private Button payButton;
	private int deviceId;
	/**
	 * selectedPlan holds the plan length in years (1 to 3), and payMethod is 1 for WeChat Pay and
	 * 2 for Alipay.
	 */
	private int selectedPlan;
	private int payMethod;
	/**
	 * Filled only by a successful loadVipInfo response, so these stay 0 until the first load
	 * succeeds.
	 */
	private int oneYearPrice, twoYearPrice, threeYearPrice;
	/**
	 * Set from the selected plan's price at each pay click and read by both payment branches.
	 */
	private double price;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vip);
		
		findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// -1 is the "no extra" default, so the stored selected device is used when the caller
		// passes no DeviceID.
		deviceId = this.getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = AppConfig.getInstance().getInt("SelectDeviceID");
		deviceStore = new DeviceStore();
		device = deviceStore.getDevice(deviceId);
		wxApi = WXAPIFactory.createWXAPI(this, AppConfig.appId);
		// The defaults are WeChat Pay and the three-year plan, so paying without touching either
		// selector uses these.
		payMethod = 1;
		selectedPlan = 3;
		vipMsgView = (TextView)findViewById(R.id.textViewVIPMsg);
		titleView = (TextView)findViewById(R.id.textViewTitle);
		infoContainer = (LinearLayout)findViewById(R.id.linearLayoutInfoContainer);
		oneYearLayout = (LinearLayout)findViewById(R.id.linearLayoutOneYear);
		twoYearLayout = (LinearLayout)findViewById(R.id.linearLayoutTwoYears);
		threeYearLayout = (LinearLayout)findViewById(R.id.linearLayoutThreeYears);
		oneYearView = (TextView)findViewById(R.id.textViewOneYear);
		twoYearView = (TextView)findViewById(R.id.textViewTwoYears);
		threeYearView = (TextView)findViewById(R.id.textViewThreeYears);
		wechatCheckImage = (ImageView)findViewById(R.id.imageViewWechatCheck);
		alipayCheckImage = (ImageView)findViewById(R.id.imageViewAlipayCheck);
		payButton = (Button)findViewById(R.id.buttonPay);
		
		// One listener serves all three plan rows. The clicked row gets green_bg2 and the other
		// two get green_bg, so exactly one row is highlighted at a time.
		View.OnClickListener yearPlanListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.linearLayoutOneYear:
				{
					selectedPlan = 1;
					oneYearLayout.setBackgroundResource(R.drawable.green_bg2);
					twoYearLayout.setBackgroundResource(R.drawable.green_bg);
					threeYearLayout.setBackgroundResource(R.drawable.green_bg);
					break;
				}
				case R.id.linearLayoutTwoYears:
				{
					selectedPlan = 2;
					oneYearLayout.setBackgroundResource(R.drawable.green_bg);
					twoYearLayout.setBackgroundResource(R.drawable.green_bg2);
					threeYearLayout.setBackgroundResource(R.drawable.green_bg);
					break;
				}
				case R.id.linearLayoutThreeYears:
				{
					selectedPlan = 3;
					oneYearLayout.setBackgroundResource(R.drawable.green_bg);
					twoYearLayout.setBackgroundResource(R.drawable.green_bg);
					threeYearLayout.setBackgroundResource(R.drawable.green_bg2);
					break;
				}
				default:
					break;
				}
			}
		};
		
		oneYearLayout.setOnClickListener(yearPlanListener);
		twoYearLayout.setOnClickListener(yearPlanListener);
		threeYearLayout.setOnClickListener(yearPlanListener);
		findViewById(R.id.buttonVIPFuncDesc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(VIP.this, VIPSet.class);
				intent.putExtra("DeviceID", deviceId);
				startActivity(intent);
			}
		});
		// Shared by both payment rows. It swaps the check and uncheck images so only the chosen
		// method shows as checked.
		View.OnClickListener payTypeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.linearLayoutWechat:
				{
					payMethod = 1;
					wechatCheckImage.setImageResource(R.drawable.pay_check);
					alipayCheckImage.setImageResource(R.drawable.pay_uncheck);
					break;
				}
				case R.id.linearLayoutAlipay:
				{
					payMethod = 2;
					wechatCheckImage.setImageResource(R.drawable.pay_uncheck);
					alipayCheckImage.setImageResource(R.drawable.pay_check);
					break;
				}
				default:
					break;
				}
			}
		};
		findViewById(R.id.linearLayoutWechat).setOnClickListener(payTypeListener);
		findViewById(R.id.linearLayoutAlipay).setOnClickListener(payTypeListener);
		findViewById(R.id.buttonPay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled to block repeat orders while one is in progress. In the shown code it
				// is re-enabled only by payHandler or payResultReceiver.
				payButton.setEnabled(false);
				// Stored with an offset of 10, so the three-year plan is saved as 13.
				AppConfig.getInstance().putInt("PayType", selectedPlan + 10);
				switch (selectedPlan) {
				case 1:
				{
					price = oneYearPrice;
					break;
				}
				case 2:
				{
					price = twoYearPrice;
					break;
				}
				case 3:
				{
					price = threeYearPrice;
					break;
				}
				}
				if (payMethod == 1) {//WeChat Pay
					// WeChat Pay is requested only when the WeChat app is installed; otherwise no
					// order request is made.
					if (wxApi.isWXAppInstalled()) {
						HttpTask ht = new HttpTask(VIP.this, "http://pay.vendor.example/payservice.asmx", 1, true, "WxPayNew");
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("LoginName", AppConfig.getInstance().getString("LoginName"));
						hashMap.put("Password", AppConfig.getInstance().getString("LoginPwd"));
						hashMap.put("LoginType", AppConfig.getInstance().getInt("LoginMode"));
						hashMap.put("DeviceId", deviceId);
						hashMap.put("ObjType", "2");
						hashMap.put("SimNum", device.getSimNum());
						// The fee is sent as whole cents: a price of 198 becomes "19800".
						hashMap.put("TotalFee", String.valueOf((int)(price * 100)));
						hashMap.put("ApiUrl", AppConfig.getInstance().getString("ServerPath"));
						ht.setResponseListener(new HttpTask.ResponseListener() {
							@Override
							public void onResponse(String url,
									int statusCode, String content) {
								try {
									JSONObject jsonObject = new JSONObject(content);
									int retCode = jsonObject.getInt("Code");
									// A Code of 0 means the response carries the prepay fields,
									// which are copied one-to-one into the PayReq.
									if (retCode == 0) {
										PayReq req = new PayReq();
										req.appId = AppConfig.appId;
										req.partnerId = jsonObject.getString("partnerid");
										req.prepayId = jsonObject.getString("prepay_id");
										req.nonceStr = jsonObject.getString("nonce_str");
										req.timeStamp = jsonObject.getString("timestamp");
										req.packageValue = jsonObject.getString("package");
										req.sign = jsonObject.getString("sign");
										// The app is registered with its appId first, and the
										// request is sent only if registration reports success.
										if (wxApi.registerApp(AppConfig.appId))
											wxApi.sendReq(req);
									}
									else {
										Toast.makeText(VIP.this, jsonObject.getString("Message"), 3000).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						ht.execute(hashMap);
					}
				}
				else {//Alipay
					// Same account and device fields as the WeChat request. The fee is sent as
					// WIDtotal_fee, and a fixed subject text is added.
					HttpTask ht = new HttpTask(VIP.this, "http://pay.vendor.example/payservice.asmx", 2, true, "AliPayNew");
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("LoginName", AppConfig.getInstance().getString("LoginName"));
					hashMap.put("Password", AppConfig.getInstance().getString("LoginPwd"));
					hashMap.put("LoginType", AppConfig.getInstance().getInt("LoginMode"));
					hashMap.put("DeviceId", deviceId);
					hashMap.put("ObjType", "2");
					hashMap.put("SimNum", device.getSimNum());
					hashMap.put("WIDsubject", "爱车生活平台设备会员费");
					// Sent as a decimal string of the double, so 198 becomes "198.0" rather than
					// cents.
					hashMap.put("WIDtotal_fee", String.valueOf(price));
					hashMap.put("ApiUrl", AppConfig.getInstance().getString("ServerPath"));
					ht.setResponseListener(new HttpTask.ResponseListener() {
						@Override
						public void onResponse(String url,
								int statusCode, String content) {
							try {
								JSONObject jsonObject = new JSONObject(content);
								int retCode = jsonObject.getInt("Code");
								if (retCode == 0) {
									final String result = jsonObject.getString("result");
									// PayTask.pay is run on a new thread rather than the UI
									// thread. Its outcome is reported back through payHandler,
									// which runs on the thread that created the activity.
									Runnable payRunnable = new Runnable() {
										@Override
										public void run() {
											PayTask alipay = new PayTask(VIP.this);
											String r = alipay.pay(result, true);
											Log.i("Pay", r);
											// status code sits between "resultStatus={" and "};memo="
											r = r.substring(r.indexOf("resultStatus=") + 14, r.indexOf("};memo="));
											// Both 9000 and 8000 are reported as 1 (success); any
											// other status is reported as 0.
											if (r.equals("9000") || r.equals("8000")) {
												payHandler.sendEmptyMessage(1);
											}
											else {
												payHandler.sendEmptyMessage(0);
											}
										}
									};
									Thread payThread = new Thread(payRunnable);
									payThread.start();
								}
								else {
									Toast.makeText(VIP.this, jsonObject.getString("Message"), 3000).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					ht.execute(hashMap);
				}
			}
		});
		
		// Registered for as long as the activity exists and removed in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.yw.acsh.pay");
		this.registerReceiver(payResultReceiver, intentFilter);
	}
	
	/**
	 * Handles "com.yw.acsh.pay" broadcasts. Any result re-enables the pay button, and only Result
	 * 1 triggers a reload of the VIP status and prices.
	 */
	private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent in) {
			if (in.getAction().equals("com.yw.acsh.pay")) {
				payButton.setEnabled(true);
				switch (in.getIntExtra("Result", 0)) {
				case 1:
				{
					loadVipInfo();
					break;
				}
				default:
					break;
				}	
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterPayReceiver();
	}
	
	/**
	 * Any exception from unregisterReceiver is swallowed, so calling this when the receiver is not
	 * registered does nothing.
	 */
	private void unregisterPayReceiver() {
		try {
			this.unregisterReceiver(payResultReceiver);
		}
		catch (Exception exc) {}
	}
	
	/**
	 * Receives the Alipay outcome posted from the pay thread: 1 is success and 0 is anything else.
	 */
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			payButton.setEnabled(true);
            switch (msg.what) {
            case 1:
            {
            	loadVipInfo();
            	break;
            }
            default:
            	break;
            }
            // WXPayEntryActivity is started for both outcomes, with msg.what passed as the Result
            // extra.
            Intent intent = new Intent();
			intent.setClass(VIP.this, WXPayEntryActivity.class);
			intent.putExtra("Result", msg.what);
			startActivity(intent);
        }
    };
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the VIP state after returning from VIPSet or a
		// payment screen.
		loadVipInfo();
	}
	
	/**
	 * Requests the VIP data for deviceId with the stored login. On success it updates the texts,
	 * the three plan prices, the stored IsVIP, VIPAddress and VIPUpload values, and the benefit
	 * rows.
	 */
	private void loadVipInfo() {
		HttpTask ht = new HttpTask(this, 0, true, "GetVIPInfo");
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("LoginName", AppConfig.getInstance().getString("LoginName"));
		hashMap.put("Password", AppConfig.getInstance().getString("LoginPwd"));
		hashMap.put("LoginType", AppConfig.getInstance().getInt("LoginMode"));
		hashMap.put("DeviceId", deviceId);
		ht.setResponseListener(new HttpTask.ResponseListener() {
			@Override
			public void onResponse(String url,
					int statusCode, String content) {
				try {
					JSONObject jsonObject = new JSONObject(content);
					// This response reports success in "state", whereas the pay responses use
					// "Code".
					int retCode = jsonObject.getInt("state");
					if (retCode == 0) {
						vipMsgView.setText(jsonObject.getString("VIPMsg"));
						titleView.setText(jsonObject.getString("infoTitle"));
						// The prices arrive as strings and are parsed to int; the pay button later
						// reads them through price.
						oneYearPrice = Integer.parseInt(jsonObject.getString("Year1"));
						twoYearPrice = Integer.parseInt(jsonObject.getString("Year2"));
						threeYearPrice = Integer.parseInt(jsonObject.getString("Year3"));
						oneYearView.setText(String.valueOf(oneYearPrice));
						twoYearView.setText(String.valueOf(twoYearPrice));
						threeYearView.setText(String.valueOf(threeYearPrice));
						// The VIP flags are saved to AppConfig so they can be read outside this
						// screen.
						AppConfig.getInstance().putBoolean("IsVIP", Integer.parseInt(jsonObject.getString("IsVIP")) == 1);
						AppConfig.getInstance().putInt("VIPAddress", Integer.parseInt(jsonObject.getString("VIPAddress")));
						AppConfig.getInstance().putInt("VIPUpload", Integer.parseInt(jsonObject.getString("VIPUpload")));
						// The VIP function description button is shown only to current VIP
						// members.
						if (jsonObject.getInt("IsVIP") == 1)
							findViewById(R.id.buttonVIPFuncDesc).setVisibility(View.VISIBLE);
						else
							findViewById(R.id.buttonVIPFuncDesc).setVisibility(View.GONE);
						// Old rows are cleared first so repeated loads on resume do not stack
						// duplicate rows.
						infoContainer.removeAllViews();
						JSONArray infoArr = jsonObject.getJSONArray("infoArr");
						int l = infoArr.length();
						for (int i = 0; i < l; i++) {
							JSONObject itemJsonObject = infoArr.getJSONObject(i);
							// Inflated with attachToRoot false so the layout params come from
							// infoContainer, then added explicitly below.
							RelativeLayout infoItemLayout = (RelativeLayout)LayoutInflater.from(VIP.this).inflate(R.layout.vip_info_item, infoContainer, false);
							TextView msgView = (TextView)infoItemLayout.findViewById(R.id.textViewMsg);
							TextView priceView = (TextView)infoItemLayout.findViewById(R.id.textViewPrice);
							msgView.setText(itemJsonObject.getString("arrMsg"));
							priceView.setText(itemJsonObject.getString("arrPrice"));
							infoContainer.addView(infoItemLayout);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		ht.execute(hashMap);
	}
}
