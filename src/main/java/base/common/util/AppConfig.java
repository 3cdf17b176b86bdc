/*
 * Stores the running Application in a static so code without a Context, such as DeviceStore and
 * HttpTask, can reach it. Also wraps one private preferences file named AppConfig. getInstance is
 * null, and every getter and putter fails on the null preferences, until onCreate has run.
 */
package base.common.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in SharedPreferences; also the Application the manifest declares. */
public class AppConfig extends Application {
	/** The app id registered with WeChat for payment. */
	public static String appId = "wx_app_id";
	public static boolean vipChanged;
	private static AppConfig instance;
	private SharedPreferences preferences;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
	}

	public static AppConfig getInstance() {
		return instance;
	}

	/**
	 * A missing key reads as 0 here and as an empty string in getString. Puts use commit, so the
	 * value is written before they return.
	 */
	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public String getString(String key) {
		return preferences.getString(key, "");
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
