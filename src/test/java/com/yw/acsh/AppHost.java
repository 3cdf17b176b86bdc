/*
 * Base for the Robolectric tests. Before each test it starts a VendorServer seeded from
 * stubs/vendor-data.json, sends plain HTTP through it with the JVM proxy properties, and fills the
 * AppConfig preferences and the device table; after each test it stops the server. launch, start
 * and waitForLoad drive the activities, and waitUntil runs the main looper so that the answers of
 * background HttpTasks reach their listeners.
 */
package com.yw.acsh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import base.common.db.DeviceStore;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.VendorServer;

/**
 * The app as it runs here: the vendor-server replacement running, the pay host reached through the
 * JVM's proxy setting, and AppConfig and DeviceStore filled as the login and device-list parts of
 * the full app leave them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	protected VendorServer server;

	@Before
	public void startServer() throws Exception {
		server = new VendorServer(new File("stubs/vendor-data.json"));
		// With the proxy set, requests for any http host, the pay host included, arrive at the
		// local server, which chooses its handler by path alone.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		prefs().edit()
				.putString("LoginName", "demo").putString("LoginPwd", "123456").putInt("LoginMode", 1)
				.putString("ServerPath", "http://127.0.0.1:" + server.getPort()).putInt("SelectDeviceID", 1001)
				.commit();
		// This relies on Robolectric having created the application already, since DeviceStore
		// opens app.db through AppConfig.getInstance. Rows 1001 and 1002 give each test device a
		// SIM number.
		DeviceStore devices = new DeviceStore();
		devices.getWritableDatabase().execSQL("INSERT INTO device VALUES (?, ?), (?, ?)",
				new Object[] { 1001, "13900000001", 1002, "13900000002" });
		devices.close();
	}

	/** Where AppConfig keeps its values, for what the app's login part would set. */
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the manifest's launcher activity, as the phone's home screen does. */
	protected VIP launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.yw.acsh");
		// The manifest's launcher class must be VIP, or the cast fails.
		return waitForLoad((VIP) start(Class.forName(intent.getComponent().getClassName()), intent));
	}

	protected Activity start(Class<?> type, Intent intent) {
		return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
	}

	protected VIP waitForLoad(VIP vip) throws InterruptedException {
		waitUntil(() -> ((TextView) vip.findViewById(R.id.textViewVIPMsg)).length() > 0);
		return vip;
	}

	/** Runs the main looper until the answers of the background requests have been handled. */
	protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times, each time sleeping 10 ms and then running the queued
		// main-thread work. A condition therefore gets about five seconds before the assertTrue
		// fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
