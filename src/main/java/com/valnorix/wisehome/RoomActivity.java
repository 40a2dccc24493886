/*
 * Lists each room as a bracketed heading followed by its entries, leaving out the security group.
 * Tapping an entry sends its own command and shows the status field of the reply.
 */
package com.valnorix.wisehome;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valnorix.wisehome.global.Global;
import com.valnorix.wisehome.model.Building.Entry;
import com.valnorix.wisehome.model.Building.Room;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间：各房间名下列出其条目，点击发送命令；安防条目只在安防控制中（需密码）
 */
public class RoomActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);
		final List<Object> rows = new ArrayList<Object>();
		for (Room room : Global.getInstance().building.rooms) {
			rows.add("【" + room.name + "】");
			// Leaving these out keeps security commands behind the password prompt of the group
			// screen.
			for (Entry e : room.entries)
				if (!"安防控制".equals(e.group))
					rows.add(e);
		}
		ListView list = (ListView) findViewById(R.id.lvlist);
		list.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only entries react to a tap; headings are strings.
				if (rows.get(position) instanceof Entry) {
					Entry e = (Entry) rows.get(position);
					Home_SubActivity.send(RoomActivity.this, e.address, e.command, "status");
				}
			}
		});
	}
}
