/*
 * Shows a device's VIP settings and lets the user change them over HTTP. onResume calls
 * loadVipInfo, which fills the message text, the phone and the warn-set string, and caches address
 * and upload values in AppConfig. Three clickable rows open dialogs: one for the phone plus eight
 * alert checkboxes, sent as "UpdateVIPPhone", and two single-choice dialogs for address and
 * upload, sent as "UpdateVIPInfo" with MethodType 0 or 1. A response state of 2005 counts as
 * success and triggers a reload. The fields vipAddress and vipUpload carry the current choice from
 * the checkbox listeners to the confirm handlers.
 */
package com.yw.acsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.common.util.AppConfig;
import base.common.util.HttpTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VIPSet extends Activity {
	private TextView vipMessageView;
	private String vipPhone;
	private String vipWarnSet;
	/**
	 * Index of the chosen address checkbox (0 or 1); reloaded from AppConfig each time the address
	 * dialog opens, then updated by its listener.
	 */
	int vipAddress;
	/**
	 * Holds an index into the upload checkboxes, not the value itself; the dialog open and the
	 * confirm handler translate between the two.
	 */
	private int vipUpload; // 0 ,5  1  10  2   15
	/**
	 * Device whose VIP data is read and written; every request sends it as "DeviceId".
	 */
	private int deviceId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vip_set); 
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// -1 marks a missing "DeviceID" extra, in which case the device selected in AppConfig is
		// used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if(deviceId==-1){
			deviceId = AppConfig.getInstance().getInt("SelectDeviceID");
		}
		vipMessageView = (TextView) findViewById(R.id.vipMessage);
		
		findViewById(R.id.vip_change_phone).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(VIPSet.this);
				final LinearLayout setPhoneView = (LinearLayout) factory.inflate(
								R.layout.vip_set_valid_phone, null,
								false);
				final EditText phoneEdit = (EditText) setPhoneView.findViewById(R.id.editTextPhone);
				// vipPhone stays null until the first loadVipInfo response has arrived, so a
				// dialog opened before then starts empty.
				phoneEdit.setText(vipPhone);
				// The order of this array fixes the meaning of each position in the dash-separated
				// warn-set string, both when it is parsed below and when it is rebuilt on confirm.
				final CheckBox[] boxes = new CheckBox[]{
						(CheckBox) setPhoneView.findViewById(R.id.checkbox_set_vip_high),
						(CheckBox) setPhoneView.findViewById(R.id.checkbox_set_vip_low),
						(CheckBox) setPhoneView.findViewById(R.id.checkbox_set_vip_ntt),
						(CheckBox) setPhoneView.findViewById(R.id.checkbox_set_vip_dish),
						(CheckBox) setPhoneView.findViewById(R.id.checkbox_set_vip_dosw),
						(CheckBox) setPhoneView.findViewById(R.id.checkbox_set_vip_regularitw),
						(CheckBox) setPhoneView.findViewById(R.id.checkbox_set_vip_amiw),
						(CheckBox) setPhoneView.findViewById(R.id.checkbox_set_vip_comiw)
				};
				
				// Parses a string such as "1-0-1-0-0-0-0-0" and checks box i when part i is 1.
				// With fewer parts, or a part that is not a number, the exception is caught: boxes
				// before that point keep their values and the rest stay unchecked.
				try{
					if(vipWarnSet!=null&&vipWarnSet.length()>0){
						String[] tempStrings = vipWarnSet.split("-");
						
						for(int i=0;i<boxes.length;i++){
							boxes[i].setChecked(Integer.parseInt(tempStrings[i])==1);
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				AlertDialog.Builder modifyMsg = new AlertDialog.Builder(VIPSet.this);
				modifyMsg.setView(setPhoneView).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					
					}
				}).setPositiveButton(getString(R.string.str_confirm), null);
				
				final AlertDialog modifyMsgDialog = modifyMsg.create();
				modifyMsgDialog.show();

				// The positive button was built with a null listener and gets its handler only
				// here. getButton returns the button only after show(), and a handler set this way
				// does not close the dialog on its own, so an empty phone can keep it open.
				Button b = modifyMsgDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A blank or whitespace-only phone shows a toast and leaves the dialog
						// open for correction.
						if(phoneEdit.getText().toString().trim().length()==0){
							Toast.makeText(VIPSet.this, R.string.str_vip_add_null, Toast.LENGTH_LONG).show();
							return;
						}else{
							// Builds the warn-set string in array order, with a dash between
							// entries but none at the end. For example, with only the first and
							// third boxes checked the result is "1-0-1-0-0-0-0-0".
							String warnSet = "";
							for(int i=0;i<boxes.length;i++){
								if(boxes[i].isChecked()){
									warnSet += "1";
								}else{
									warnSet += "0";
								}
								if(i<boxes.length-1){
									warnSet += "-";
								}
							}
						
							HttpTask updateVIPPhone = new HttpTask(VIPSet.this, 0, true, "UpdateVIPPhone");
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("LoginName", AppConfig.getInstance().getString("LoginName"));
							params.put("Password", AppConfig.getInstance().getString("LoginPwd"));
							params.put("LoginType", AppConfig.getInstance().getInt("LoginMode"));
							params.put("DeviceId", deviceId);
							params.put("VIPPhone", phoneEdit.getText().toString().trim());
							params.put("VIPWarnSet", warnSet);
							updateVIPPhone.setResponseListener(new HttpTask.ResponseListener() {
								@Override
								public void onResponse(String url, int statusCode, String content) {
									try {
										JSONObject obj = new JSONObject(content);
										// State 2005 reloads the VIP info to refresh the screen
										// and shows a success toast; any other state shows a
										// failure toast. If the content is not valid JSON, the
										// exception is caught and no toast appears.
										switch(obj.getInt("state")){
										case 2005:
											loadVipInfo();
											Toast.makeText(VIPSet.this, R.string.str_send_success, Toast.LENGTH_LONG).show();
											break;
										default:
											Toast.makeText(VIPSet.this, R.string.str_send_fail, Toast.LENGTH_LONG).show();
											break;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							updateVIPPhone.execute(params);
							// The dialog closes as soon as the request starts; the outcome is
							// reported only through the toasts in the listener.
							modifyMsgDialog.dismiss();
						}
					}
				});
			}
		});
		findViewById(R.id.vip_address_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(VIPSet.this);
				final LinearLayout addressView = (LinearLayout) factory.inflate(
								R.layout.vip_set_address, null,
								false);
				final CheckBox[] boxes = new CheckBox[]{
						(CheckBox) addressView.findViewById(R.id.checkbox_set_vip_high),
						(CheckBox) addressView.findViewById(R.id.checkbox_set_vip_low),
				};
				
				// Starting from the cached value throws away any selection made in an earlier
				// dialog that was cancelled.
				vipAddress = AppConfig.getInstance().getInt("VIPAddress");
				// Makes the checkboxes act as a radio group. A newly checked box's tag becomes the
				// selection, and every box is then synced to it. The setChecked calls re-enter
				// this listener, but they run only when a box differs from the selection, which
				// ends the recursion. Unchecking the selected box checks it again, so one box
				// stays checked.
				CompoundButton.OnCheckedChangeListener checkAddress = new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							vipAddress = (Integer) buttonView.getTag();
						}
						for(int i=0;i<boxes.length;i++){
							if((Integer)boxes[i].getTag()==vipAddress){
								if(!boxes[i].isChecked()){
									boxes[i].setChecked(true);
								}
							}else{
								if(boxes[i].isChecked()){
									boxes[i].setChecked(false);
								}
							}
						}
					}
				};
				for(int i=0;i<boxes.length;i++){
					boxes[i].setOnCheckedChangeListener(checkAddress);
					// The tag equals the array index, so the selection index, the stored
					// "VIPAddress" and the sent "VIPParameter" all use the same numbering.
					boxes[i].setTag(i);
				}
				try{
					// Checking the box fires the listener, which sets vipAddress to this same
					// index. An index outside 0..1 throws, is caught and leaves no box checked.
					boxes[vipAddress].setChecked(true);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				AlertDialog.Builder modifyMsg = new AlertDialog.Builder(VIPSet.this);
				modifyMsg.setView(addressView).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					
					}
				}).setPositiveButton(getString(R.string.str_confirm), null);
				
				final AlertDialog modifyMsgDialog = modifyMsg.create();
				modifyMsgDialog.show();

				Button b = modifyMsgDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						HttpTask updateVIPAddress = new HttpTask(VIPSet.this, 0, true, "UpdateVIPInfo");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("LoginName", AppConfig.getInstance().getString("LoginName"));
						params.put("Password", AppConfig.getInstance().getString("LoginPwd"));
						params.put("LoginType", AppConfig.getInstance().getInt("LoginMode"));
						params.put("DeviceId", deviceId);
						// MethodType 0 sends the address index; the upload dialog uses the same
						// endpoint with MethodType 1.
						params.put("MethodType", 0);
						params.put("VIPParameter", vipAddress);
						updateVIPAddress.setResponseListener(new HttpTask.ResponseListener() {
							@Override
							public void onResponse(String url, int statusCode, String content) {
								try {
									JSONObject obj = new JSONObject(content);
									switch(obj.getInt("state")){
									case 2005:
										loadVipInfo();
										// On success, raises AppConfig's static vipChanged flag
										// and caches the new index, so the next dialog opens with
										// it preselected.
										AppConfig.vipChanged = true;
										AppConfig.getInstance().putInt("VIPAddress", vipAddress);
										Toast.makeText(VIPSet.this, R.string.str_send_success, Toast.LENGTH_LONG).show();
										break;
									default:
										Toast.makeText(VIPSet.this, R.string.str_send_fail, Toast.LENGTH_LONG).show();
										break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						updateVIPAddress.execute(params);
						modifyMsgDialog.dismiss();
					}
				});
			}
		});
		
		findViewById(R.id.vip_upload_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(VIPSet.this);
				final LinearLayout uploadView = (LinearLayout) factory.inflate(
								R.layout.vip_set_upload, null,
								false);
				final CheckBox[] boxes = new CheckBox[]{
						(CheckBox) uploadView.findViewById(R.id.checkbox_set_vip_high),
						(CheckBox) uploadView.findViewById(R.id.checkbox_set_vip_low),
						(CheckBox) uploadView.findViewById(R.id.checkbox_set_vip_ntt)
				};
				
				
				
				// Maps the cached value back to an index: 5 gives 0, 10 gives 1, and anything
				// else, including 15 or an unset value, gives 2.
				switch(AppConfig.getInstance().getInt("VIPUpload")){
				case 5:
					vipUpload = 0;
					break;
				case 10:
					vipUpload = 1;
					break;
				default:
					vipUpload = 2;
					break;
				}
				CompoundButton.OnCheckedChangeListener checkUpload = new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							// The upload listener works like the address one, keeping exactly one
							// of the three boxes checked and vipUpload equal to its tag.
							vipUpload = (Integer) buttonView.getTag();
						}
						for(int i=0;i<boxes.length;i++){
							if((Integer)boxes[i].getTag()==vipUpload){
								if(!boxes[i].isChecked()){
									boxes[i].setChecked(true);
								}
							}else{
								if(boxes[i].isChecked()){
									boxes[i].setChecked(false);
								}
							}
						}
					}
				};
				for(int i=0;i<boxes.length;i++){
					boxes[i].setOnCheckedChangeListener(checkUpload);
					boxes[i].setTag(i);
				}
				try{
					boxes[vipUpload].setChecked(true);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				AlertDialog.Builder modifyMsg = new AlertDialog.Builder(VIPSet.this);
				modifyMsg.setView(uploadView).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					
					}
				}).setPositiveButton(getString(R.string.str_confirm), null);
				
				final AlertDialog modifyMsgDialog = modifyMsg.create();
				modifyMsgDialog.show();

				Button b = modifyMsgDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						HttpTask updateVIPUpload = new HttpTask(VIPSet.this, 0, true, "UpdateVIPInfo");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("LoginName", AppConfig.getInstance().getString("LoginName"));
						params.put("Password", AppConfig.getInstance().getString("LoginPwd"));
						params.put("LoginType", AppConfig.getInstance().getInt("LoginMode"));
						params.put("DeviceId", deviceId);
						params.put("MethodType", 1);
						// vipUpload only ever holds 0, 1 or 2 (from the switch above or a tag), so
						// each case here turns the index back into 5, 10 or 15.
						switch(vipUpload){
						case 0:
							params.put("VIPParameter", 5);
							break;
						case 1:
							params.put("VIPParameter", 10);
							break;
						case 2:
							params.put("VIPParameter", 15);
							break;
						}
						
						updateVIPUpload.setResponseListener(new HttpTask.ResponseListener() {
							@Override
							public void onResponse(String url, int statusCode, String content) {
								try {
									JSONObject obj = new JSONObject(content);
									switch(obj.getInt("state")){
									case 2005:
										loadVipInfo();
										AppConfig.vipChanged = true;
										// Caches the value rather than the index, matching what
										// loadVipInfo stores and what the switch above expects
										// when the dialog reopens.
										switch(vipUpload){
										case 0:
											AppConfig.getInstance().putInt("VIPUpload", 5);
											break;
										case 1:
											AppConfig.getInstance().putInt("VIPUpload", 10);
											break;
										case 2:
											AppConfig.getInstance().putInt("VIPUpload", 15);
											break;
										}
										Toast.makeText(VIPSet.this, R.string.str_send_success, Toast.LENGTH_LONG).show();
										break;
									default:
										Toast.makeText(VIPSet.this, R.string.str_send_fail, Toast.LENGTH_LONG).show();
										break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						updateVIPUpload.execute(params);
						modifyMsgDialog.dismiss();
					}
				});
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on every resume, including the first display after onCreate, so the cached
		// values and the phone stay current.
		loadVipInfo();
	}
	/**
	 * Posts the stored credentials and deviceId to "GetVIPInfo". On state 0 it updates the message
	 * text, vipPhone and vipWarnSet, and caches IsVIP, VIPAddress and VIPUpload in AppConfig. Any
	 * other state changes nothing.
	 */
	private void loadVipInfo(){
		HttpTask getVIPInfo = new HttpTask(this, 0, true, "GetVIPInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("LoginName", AppConfig.getInstance().getString("LoginName"));
		params.put("Password", AppConfig.getInstance().getString("LoginPwd"));
		params.put("LoginType", AppConfig.getInstance().getInt("LoginMode"));
		params.put("DeviceId", deviceId);
		getVIPInfo.setResponseListener(new HttpTask.ResponseListener() {
			@Override
			public void onResponse(String url, int statusCode, String content) {
				try {
					JSONObject obj = new JSONObject(content);
					switch(obj.getInt("state")){
					case 0:
						vipMessageView.setText(obj.getString("VIPMsg"));
						vipPhone = obj.getString("VIPPhone");
						vipWarnSet = obj.getString("VIPWarnSet");
						// These fields are read as strings and parsed as integers before being
						// cached; IsVIP is stored as true only when it parses to 1.
						AppConfig.getInstance().putBoolean("IsVIP", Integer.parseInt(obj.getString("IsVIP"))==1);
						AppConfig.getInstance().putInt("VIPAddress", Integer.parseInt(obj.getString("VIPAddress")));
						AppConfig.getInstance().putInt("VIPUpload", Integer.parseInt(obj.getString("VIPUpload")));
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		getVIPInfo.execute(params);
	}
}
