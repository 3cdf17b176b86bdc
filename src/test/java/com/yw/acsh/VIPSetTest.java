/*
 * Checks VIPSet, the VIP settings screen, as reached from VIP's settings button: its message, the
 * phone dialog, the single-choice address and upload dialogs, and back. Each dialog is opened by
 * clicking its row and picked up as the latest AlertDialog. Confirming sends a request to the
 * local server; the test then waits for the success or fail toast and checks what AppConfig
 * stored, or what the dialog shows on reopening.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import base.common.util.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VIPSetTest extends AppHost {
	/**
	 * The eight alarm boxes in the order warnSet reads them, giving one 0 or 1 per box. For
	 * example, 10010000 means high and dish are checked, and 00010001 means dish and comiw are.
	 */
	private static final int[] PHONE_BOXES = { R.id.checkbox_set_vip_high, R.id.checkbox_set_vip_low,
			R.id.checkbox_set_vip_ntt, R.id.checkbox_set_vip_dish, R.id.checkbox_set_vip_dosw,
			R.id.checkbox_set_vip_regularitw, R.id.checkbox_set_vip_amiw, R.id.checkbox_set_vip_comiw };

	/** Opens VIPSet from VIP's settings button, as a user does, and waits for its record. */
	private VIPSet openFromVip() throws Exception {
		VIP vip = launch();
		vip.findViewById(R.id.buttonVIPFuncDesc).performClick();
		// VIP passes the selected device, 1001 from SelectDeviceID, as the DeviceID extra.
		Intent intent = shadowOf(vip).getNextStartedActivity();
		assertEquals(1001, intent.getIntExtra("DeviceID", -1));
		return waitForMessage((VIPSet) start(VIPSet.class, intent));
	}

	private static VIPSet waitForMessage(VIPSet set) throws InterruptedException {
		waitUntil(() -> ((TextView) set.findViewById(R.id.vipMessage)).length() > 0);
		return set;
	}

	private static AlertDialog open(VIPSet set, int row) {
		set.findViewById(row).performClick();
		// Each row shows a fresh dialog, so the latest one is the dialog this click just opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean checked(AlertDialog dialog, int id) {
		return ((CheckBox) dialog.findViewById(id)).isChecked();
	}

	private static String warnSet(AlertDialog dialog) {
		String set = "";
		for (int id : PHONE_BOXES)
			set += checked(dialog, id) ? "1" : "0";
		return set;
	}

	private static void confirmAndWaitFor(AlertDialog dialog, int toast) throws InterruptedException {
		// The toast record is cleared first, so an earlier toast with the same text cannot end the
		// wait at once.
		ShadowToast.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String text = dialog.getContext().getString(toast);
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void settingsScreenShowsTheVipMessage() throws Exception {
		assertEquals("VIP会员有效期至2027-12-31", ((TextView) openFromVip().findViewById(R.id.vipMessage)).getText().toString());
	}

	@Test
	public void phoneDialogRefusesBlankAndSendsPhoneWithAlarmSet() throws Exception {
		VIPSet set = openFromVip();
		AlertDialog dialog = open(set, R.id.vip_change_phone);
		// The dialog opens filled from the device's record: phone 10000000000, with high and dish
		// checked.
		assertEquals("10000000000", ((EditText) dialog.findViewById(R.id.editTextPhone)).getText().toString());
		assertEquals("10010000", warnSet(dialog));
		((EditText) dialog.findViewById(R.id.editTextPhone)).setText("  ");
		// A phone of spaces only is refused with the add-null toast, and the dialog stays open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(set.getString(R.string.str_vip_add_null), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.editTextPhone)).setText("10000000001");
		((CheckBox) dialog.findViewById(R.id.checkbox_set_vip_high)).setChecked(false);
		((CheckBox) dialog.findViewById(R.id.checkbox_set_vip_comiw)).setChecked(true);
		((TextView) set.findViewById(R.id.vipMessage)).setText("");
		// vipMessage was cleared just above, so waitForMessage below proves the record was
		// reloaded after the send. Reopening then shows the new phone and 00010001, with high off
		// and comiw on.
		confirmAndWaitFor(dialog, R.string.str_send_success);
		assertFalse(dialog.isShowing());
		waitForMessage(set);
		dialog = open(set, R.id.vip_change_phone);
		assertEquals("00010001", warnSet(dialog));
		assertEquals("10000000001", ((EditText) dialog.findViewById(R.id.editTextPhone)).getText().toString());
	}

	@Test
	public void addressDialogActsAsRadioAndStoresTheChoiceOnSuccess() throws Exception {
		VIPSet set = openFromVip();
		AlertDialog dialog = open(set, R.id.vip_address_layout);
		// The boxes here act as radio buttons. The record's address starts at low; checking high
		// clears low, and unchecking the only checked box leaves it checked.
		assertTrue(checked(dialog, R.id.checkbox_set_vip_low));
		((CheckBox) dialog.findViewById(R.id.checkbox_set_vip_high)).setChecked(true);
		assertFalse(checked(dialog, R.id.checkbox_set_vip_low));
		((CheckBox) dialog.findViewById(R.id.checkbox_set_vip_high)).setChecked(false);
		assertTrue(checked(dialog, R.id.checkbox_set_vip_high));
		// vipChanged is reset so the assert below proves that the success set it. VIPAddress then
		// holds 0 for the high choice, where low gave 1 at launch.
		AppConfig.vipChanged = false;
		confirmAndWaitFor(dialog, R.string.str_send_success);
		assertEquals(0, AppConfig.getInstance().getInt("VIPAddress"));
		assertTrue(AppConfig.vipChanged);
	}

	@Test
	public void uploadDialogStoresSecondsOnlyWhenTheServerAccepts() throws Exception {
		VIPSet set = openFromVip();
		AlertDialog dialog = open(set, R.id.vip_upload_layout);
		// Upload starts at low, stored as 10 at launch; ntt is the choice sent.
		assertTrue(checked(dialog, R.id.checkbox_set_vip_low));
		((CheckBox) dialog.findViewById(R.id.checkbox_set_vip_ntt)).setChecked(true);
		// A wrong stored password makes the server answer state 1001. The fail toast shows, and
		// VIPUpload keeps 10.
		prefs().edit().putString("LoginPwd", "wrong").commit();
		confirmAndWaitFor(dialog, R.string.str_send_fail);
		assertEquals(10, AppConfig.getInstance().getInt("VIPUpload"));

		// With the password restored, the same choice is accepted and 15 is stored, the value for
		// ntt.
		prefs().edit().putString("LoginPwd", "123456").commit();
		dialog = open(set, R.id.vip_upload_layout);
		((CheckBox) dialog.findViewById(R.id.checkbox_set_vip_ntt)).setChecked(true);
		confirmAndWaitFor(dialog, R.string.str_send_success);
		assertEquals(15, AppConfig.getInstance().getInt("VIPUpload"));
	}

	@Test
	public void backClosesTheScreen() throws Exception {
		VIPSet set = openFromVip();
		set.findViewById(R.id.back_btn).performClick();
		assertTrue(set.isFinishing());
	}
}
