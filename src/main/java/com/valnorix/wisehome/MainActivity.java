/*
 * Runs the app's main screen: a tab bar whose radio buttons each embed a child activity in one
 * body layout, a ribbon menu of settings dialogs that save to default shared preferences, and a
 * startup sequence that connects and downloads network.xml. onCreate builds the menu and views,
 * shows a progress dialog, sends a connect request and then a download request through the
 * ConnectManagerImpl singleton. A successful download checks the first tab, which loads the home
 * view. onDestroy sends a disconnect request, and the back key must be pressed twice within three
 * seconds to leave.
 */
package com.valnorix.wisehome;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.darvds.ribbonmenu.RibbonMenuView;
import com.darvds.ribbonmenu.iRibbonMenuCallback;
import com.valnorix.wisehome.network.ConnectManagerImpl;
import com.valnorix.wisehome.network.ConnectServerRequest;
import com.valnorix.wisehome.network.DisConnectServerRequest;
import com.valnorix.wisehome.network.Request;
import com.valnorix.wisehome.network.ServerResponseListener;
import com.valnorix.wisehome.util.AccountSaveToLocal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityGroup {
	private LinearLayout layoutBody;
	private RadioGroup btnGroup;
	private RadioButton btnA, btnB, btnC, btnD, btnE;
	private TextView titlebarTitle;
	private RibbonMenuView menuView;
	Socket socket = null;
	BufferedWriter bw = null;
	BufferedReader br = null;
	/**
	 * Event time of the last back press that only showed the warning; 0 means no press is pending.
	 */
	private long backkeyeventtime = 0;
	/**
	 * Shown in onCreate and dismissed only by the download request's onError or handleResponse.
	 */
	private ProgressDialog progress;
	/**
	 * Connect request sent from onCreate; on success it toasts the response's "status" string, and
	 * a response without that key only prints a stack trace.
	 */
	private ConnectServerRequest mConnectServerRequest = new ConnectServerRequest(
			new ServerResponseListener<JSONObject>() {
				@Override
				public void onServerResponse(JSONObject validResponse) {
					try {
						Toast.makeText(MainActivity.this,
								validResponse.getString("status"),
								Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onServerError(Throwable error) {
					Toast.makeText(MainActivity.this, "" + error,
							Toast.LENGTH_LONG).show();
				}
			});
	/**
	 * Disconnect request sent from onDestroy; its success status only goes to the log, while
	 * errors are still toasted.
	 */
	private DisConnectServerRequest mDisConnectServerRequest = new DisConnectServerRequest(
			new ServerResponseListener<JSONObject>() {
				@Override
				public void onServerResponse(JSONObject validResponse) {
					try {
						Log.e("",validResponse.getString("status"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onServerError(Throwable error) {
					Toast.makeText(MainActivity.this, "" + error,
							Toast.LENGTH_LONG).show();
				}
			});
	
	/**
	 * Builds the ribbon menu, which is opened by the title bar's right button, and routes each
	 * item id to its own dialog; item ids are compared one by one, so an unmatched id does
	 * nothing.
	 */
	private void initMenuValues() {
		menuView = (RibbonMenuView) findViewById(R.id.workoutMenuView);
		menuView.setWithSwitchButton(false);
		menuView.setMenuClickCallback(new iRibbonMenuCallback() {
			@Override
			public void RibbonMenuItemClick(int itemId) {
				if (itemId == R.id.item0) {
					LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
					final View input = inflater.inflate(R.layout.dialog_input, null);
					final EditText ipaddr = (EditText) input.findViewById(R.id.ipaddr);
					final EditText iport = (EditText) input.findViewById(R.id.iport);
					
					TextView title = (TextView) input.findViewById(R.id.ipaddrTitle);
					TextView commitTitle = (TextView) input
							.findViewById(R.id.portTitle);
					// The password dialog reuses the network-settings layout, so its two labels
					// are renamed to the password and confirm-password prompts while the field ids
					// stay ipaddr and iport.
					title.setText("密码");
					commitTitle.setText("确认密码");
					
					new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("设置用户密码")
							.setIcon(android.R.drawable.ic_input_get)
							.setView(input)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// The password is saved under ANFANG_PASSWORD only
											// when both fields match exactly; two empty fields
											// also count as a match. On a mismatch nothing is
											// saved and a toast asks the user to try again.
											if (ipaddr
													.getText()
													.toString()
													.equals(iport.getText()
															.toString())) {
												PreferenceManager
														.getDefaultSharedPreferences(
																MainActivity.this)
														.edit()
														.putString("ANFANG_PASSWORD",
																ipaddr.getText()
																		.toString())
														.commit();
											}else{
												Toast.makeText(MainActivity.this, "两次输入的密码不一致，请重新输入", Toast.LENGTH_LONG).show();
											}
											
										}
									}).setNegativeButton("取消", null).show();
				}
				
				if(itemId == R.id.item1) {
					LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
					final View input = inflater.inflate(R.layout.dialog_input, null);
					final EditText ipaddr = (EditText) input.findViewById(R.id.ipaddr);
					final EditText iport = (EditText) input.findViewById(R.id.iport);
					// Prefills the fields with the saved IP_ADDR and IP_PORT values, or empty text
					// if none were saved. On OK both are stored as typed, with no format check.
					ipaddr.setText(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("IP_ADDR", ""));
					iport.setText(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("IP_PORT", ""));
					new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("请输入网络参数")
							.setIcon(android.R.drawable.ic_input_get)
							.setView(input)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											PreferenceManager
													.getDefaultSharedPreferences(
															MainActivity.this)
													.edit()
													.putString(
															"IP_ADDR",
															ipaddr.getText()
																	.toString())
													.commit();
											PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
											.edit()
											.putString("IP_PORT", iport.getText()
													.toString()).commit();
										}
									}).setNegativeButton("取消", null).show();
				}
				
				if(itemId == R.id.item2) {
					LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
					final View input = inflater.inflate(R.layout.dialog_input_user, null);
					final EditText username = (EditText) input.findViewById(R.id.username);
					final EditText password = (EditText) input.findViewById(R.id.password);
					// Video credentials follow the same pattern under the USERNAME and PASSWORD
					// keys.
					username.setText(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("USERNAME", ""));
					password.setText(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("PASSWORD", ""));
					new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("请输入视频用户名及密码")
							.setIcon(android.R.drawable.ic_input_get)
							.setView(input)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											PreferenceManager
													.getDefaultSharedPreferences(
															MainActivity.this)
													.edit()
													.putString(
															"USERNAME",
															username.getText()
																	.toString())
													.commit();
											PreferenceManager
											.getDefaultSharedPreferences(
													MainActivity.this)
											.edit()
											.putString(
													"PASSWORD",
													password.getText()
															.toString())
											.commit();
										}
									}).setNegativeButton("取消", null).show();
				}
				
				// Reads versionName from this app's own package info; if the lookup throws, the
				// stack trace is printed and no dialog appears.
				if(itemId == R.id.item3) {
					String version = null;
					try {
						version = MainActivity.this.getPackageManager()
								.getPackageInfo(MainActivity.this.getPackageName(), 0).versionName;
						new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("版本信息")
								.setMessage(version)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).show();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
		menuView.setMenuItems(R.menu.main_menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_withmenu);
		initMenuValues();
		// findViews must run before any download response arrives, because handleResponse checks
		// btnA through the listener set there.
		findViews();
		Intent intent = getIntent();
		// When the "demo" extra is true, the host and port extras build the download URL;
		// otherwise the saved account is used.
		final boolean demo = intent.getBooleanExtra("demo", false);
		final String host = intent.getStringExtra("host");
		final String port = intent.getStringExtra("port");
		// Blocks the screen until the download request reports back through handleResponse or
		// onError.
		progress = ProgressDialog.show(MainActivity.this, "", "正在同步设备文件中…");
		ConnectManagerImpl.getInstance().ConnectServer(mConnectServerRequest);
		ConnectManagerImpl.getInstance().DownloadXML(new Request() {
			@Override
			public boolean backgroundThread() {
				return false;
			}

			@Override
			public boolean isUdpRequest() {
				return false;
			}

			@Override
			public String getService() {
				String[] accountArray = AccountSaveToLocal
						.getAccount(MainActivity.this);
				String urlString = "http://" + accountArray[0];
				return urlString;
			}

			@Override
			public JSONObject getParams() throws Exception {
				JSONObject json = null;
				if(demo){
					json = new JSONObject()
					.put("url", "http://"+host+":"+port+"/network.xml")
					.put("localfile", "/sdcard/network.xml");
				}else{
					// Outside demo mode, entry 0 of the account array supplies the host and entry
					// 2 the port.
					String[] accountArray = AccountSaveToLocal
							.getAccount(MainActivity.this);
					String urlString = "http://" + accountArray[0];
					String portString = accountArray[2];
					json = new JSONObject()
					.put("url", urlString+":"+portString+"/network.xml")
					.put("localfile", "/sdcard/network.xml");
				}
				return json;
			}

			@Override
			public void onError(Throwable error) {
				// The dialog is closed first so the error toast is not hidden behind it.
				progress.dismiss();
				Toast.makeText(MainActivity.this, "" + error, Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void handleResponse(JSONObject response) {
				try {
					progress.dismiss();
					Toast.makeText(MainActivity.this,
							response.getString("status"), Toast.LENGTH_LONG)
							.show();
					// Checking the first tab fires btnOnCheckedChangeListener, which loads
					// HomeActivity into the body only after the device file has been downloaded.
					btnA.setChecked(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

		Button btn = (Button) findViewById(R.id.titlebarBtnRight);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				menuView.toggleMenu();
			}
		});
	}

	private void findViews() {
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		btnGroup = (RadioGroup) findViewById(R.id.btnGroup);
		btnA = (RadioButton) findViewById(R.id.btnA);
		btnB = (RadioButton) findViewById(R.id.btnB);
		btnC = (RadioButton) findViewById(R.id.btnC);
		btnD = (RadioButton) findViewById(R.id.btnD);
		btnE = (RadioButton) findViewById(R.id.btnE);
		// Tab changes only take effect from here on; before this call no body view is loaded.
		btnGroup.setOnCheckedChangeListener(btnOnCheckedChangeListener);
	}

	/**
	 * Shows one tab at a time: the body is cleared, then the chosen child activity is started in
	 * the local activity manager under a fixed id per tab, and its decor view is added as the only
	 * child of layoutBody.
	 */
	private RadioGroup.OnCheckedChangeListener btnOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Without this, the previous tab's view would stay stacked above the new one.
			layoutBody.removeAllViews();

			if (checkedId == btnA.getId()) {
				Intent intent = new Intent(MainActivity.this,
						HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				View v = getLocalActivityManager().startActivity("btnA", intent)
						.getDecorView();
				layoutBody.addView(v);
			} else if (checkedId == btnB.getId()) {
				Intent intent = new Intent(MainActivity.this,
						RoomActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				View v = getLocalActivityManager().startActivity("btnB", intent)
						.getDecorView();
				layoutBody.addView(v);
			} else if (checkedId == btnC.getId()) {
				Intent intent = new Intent(MainActivity.this,
						QueryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				View v = getLocalActivityManager().startActivity("btnC", intent)
						.getDecorView();
				layoutBody.addView(v);
			} else if (checkedId == btnD.getId()) {
				// Tabs D and E both start Home_SubActivity with a different "type" extra (scene
				// mode or security control); their separate ids "btnD" and "btnE" keep the two
				// embedded activities apart.
				Intent intent = new Intent(MainActivity.this,
						Home_SubActivity.class);
				intent.putExtra("type", "情景模式");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				View v = getLocalActivityManager().startActivity("btnD", intent)
						.getDecorView();
				layoutBody.addView(v);
			} else if (checkedId == btnE.getId()) {
				Intent intent = new Intent(MainActivity.this,
						Home_SubActivity.class);
				intent.putExtra("type", "安防控制");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				View v = getLocalActivityManager().startActivity("btnE", intent)
						.getDecorView();
				layoutBody.addView(v);
			}

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The disconnect is sent after super.onDestroy, and its response is handled by
		// mDisConnectServerRequest's listener.
		ConnectManagerImpl.getInstance().DisconnectServer(mDisConnectServerRequest);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a key press counts; auto-repeat events from a held key go
		// straight to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// first press (or one after more than 3 s) only warns; a second press exits
			if (backkeyeventtime == 0
					|| (backkeyeventtime > 0 && (event.getEventTime() - backkeyeventtime) > 3000)) {

				// Example: a press at t=1000 ms records 1000. A press at 2500 ms (1500 ms later)
				// exits. A press at 5000 ms (4000 ms later) warns again and records 5000.
				backkeyeventtime = event.getEventTime();
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				return true;
			} else {
				// After finishing, the app's package is also restarted through ActivityManager,
				// and the event then falls through to the default handler.
				finish();
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
			}
		}
		// Reached by every non-back key, by repeated back events and by the exiting second press.
		return super.onKeyDown(keyCode, event);
	}
}
