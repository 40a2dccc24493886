/*
 * Shows the entries of the group named in the type extra and sends the tapped entry's address and
 * command through the connection manager. Entries of the security group are sent only after the
 * typed text equals the value stored under ANFANG_PASSWORD in the default preferences. The static
 * send helper is shared with the query and room screens and reports the reply or the error in a
 * toast.
 */
package com.valnorix.wisehome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valnorix.wisehome.global.Global;
import com.valnorix.wisehome.model.Building.Entry;
import com.valnorix.wisehome.network.ConnectManagerImpl;
import com.valnorix.wisehome.network.SendCommandRequest;
import com.valnorix.wisehome.network.ServerResponseListener;

import java.util.List;

import org.json.JSONObject;

/**
 * 列出 "type" 分组的条目，点击发送其命令；安防控制先验证密码
 */
public class Home_SubActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subhome);
		final String type = getIntent().getStringExtra("type");
		// Entries are found by exact group name, so a missing or unknown extra gives an empty
		// list.
		final List<Entry> entries = Global.getInstance().building.entries(type);
		ListView list = (ListView) findViewById(R.id.lvlist);
		list.setAdapter(new ArrayAdapter<Entry>(this, android.R.layout.simple_list_item_1, entries));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Entry entry = entries.get(position);
				if (!"安防控制".equals(type)) {
					// Other groups send at once, and the reply's status field is shown.
					send(Home_SubActivity.this, entry.address, entry.command, "status");
					return;
				}
				// 嵌在 ActivityGroup 中时对话框要用其窗口
				Context context = getParent() == null ? Home_SubActivity.this : getParent();
				final EditText input = new EditText(context);
				// The password variation masks the typed characters.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				new AlertDialog.Builder(context).setTitle("请输入安防密码").setView(input)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The stored value is read on each confirm, so a changed password
								// applies without reopening the screen.
								if (input.getText().toString().equals(PreferenceManager
										.getDefaultSharedPreferences(Home_SubActivity.this)
										.getString("ANFANG_PASSWORD", ""))) {
									send(Home_SubActivity.this, entry.address, entry.command, "status");
								} else {
									Toast.makeText(Home_SubActivity.this, "密码错误", Toast.LENGTH_LONG).show();
								}
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}

	/**
	 * 发送命令，以 Toast 显示应答的 key 字段（没有时显示 status）
	 */
	static void send(final Context context, String address, String command, final String key) {
		ConnectManagerImpl.getInstance().SendCommand(new SendCommandRequest(address, command,
				new ServerResponseListener<JSONObject>() {
					@Override
					public void onServerResponse(JSONObject response) {
						// optString falls back: with key "state" and the reply {"status":"ok"},
						// the toast shows ok, and if neither field exists it shows an empty
						// string.
						Toast.makeText(context, response.optString(key, response.optString("status")),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onServerError(Throwable error) {
						// Concatenating gives the exception's toString, which is the class name
						// followed by the message.
						Toast.makeText(context, "" + error, Toast.LENGTH_LONG).show();
					}
				}));
	}
}
