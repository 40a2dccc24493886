/*
 * Builds one mixed list: for each of five categories, a bracketed heading followed by every entry
 * in every room whose type is in that category's set, in room order. Tapping an entry sends a
 * query command for its address and shows the reply's state field, falling back to status. Tapping
 * a heading does nothing.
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
import com.valnorix.wisehome.util.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查询：按设备类型分类列出设备，点击向网关查询其状态
 */
public class QueryActivity extends Activity {
	/**
	 * NAMES and TYPES are parallel: NAMES[i] labels TYPES[i], so both need the same length and
	 * order.
	 */
	private static final int[] NAMES = { R.string.query_namelight, R.string.query_namecurtain,
			R.string.query_namemusic, R.string.query_namehomeappliance, R.string.query_nameair };
	private static final String[][] TYPES = {
			{ DeviceType.LightDM802, DeviceType.LightDM803, DeviceType.LightDM404D,
					DeviceType.LightDM411D, DeviceType.LightDM902_3_RF, DeviceType.LightDM902_4_RF,
					DeviceType.LightDM802_3, DeviceType.LightDM802_4, DeviceType.LightDM803_3,
					DeviceType.LightDM803_4 },
			{ DeviceType.PW815, DeviceType.PW815_RF, DeviceType.GanJieDianCurtain },
			// 红外发射器控制音响
			{ DeviceType.IR801, DeviceType.IR901 },
			{ DeviceType.IR803, DeviceType.MC801 },
			{ DeviceType.AC801, DeviceType.CT802, DeviceType.CT804, DeviceType.AC901 } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);
		final List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < NAMES.length; i++) {
			// The heading is added even when no device matches.
			rows.add("【" + getString(NAMES[i]) + "】");
			// An entry whose type appears in two sets is listed under both headings.
			for (Room room : Global.getInstance().building.rooms)
				for (Entry e : room.entries)
					if (Arrays.asList(TYPES[i]).contains(e.type))
						rows.add(e);
		}
		ListView list = (ListView) findViewById(R.id.lvlist);
		list.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Headings are plain strings, so this instanceof test is what separates them from
				// entries that can be tapped.
				if (rows.get(position) instanceof Entry)
					Home_SubActivity.send(QueryActivity.this, ((Entry) rows.get(position)).address,
							"query", "state");
			}
		});
	}
}
