/*
 * Creates a device table (DeviceID primary key, SimNum text) in app.db on first open and reads one
 * device's SIM number by id. The database is reached through the Application held by AppConfig, so
 * AppConfig.onCreate must have run before a DeviceStore is built.
 */
package base.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import base.common.util.AppConfig;

import com.yw.model.DeviceInfo;

/** The devices of the logged-in user, in the app's SQLite database. */
public class DeviceStore extends SQLiteOpenHelper {
	public DeviceStore() {
		super(AppConfig.getInstance(), "app.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE device (DeviceID INTEGER PRIMARY KEY, SimNum TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public DeviceInfo getDevice(int deviceId) {
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT SimNum FROM device WHERE DeviceID = ?",
				new String[] { String.valueOf(deviceId) })) {
			// Gives null when no row has that id; the try block closes the cursor either way.
			return cursor.moveToFirst() ? new DeviceInfo(cursor.getString(0)) : null;
		}
	}
}
