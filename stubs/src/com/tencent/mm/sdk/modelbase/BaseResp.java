// Stand-in for the WeChat SDK (a billing service): a response WeChat hands back to the app.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	/** 0 when the payment was made. */
	public int errCode;
}
