/*
 * Loads the building file into a new Building, publishes it through the Global singleton for the
 * other screens, and lists the distinct group names. Tapping a name opens the sub-screen for that
 * group.
 */
package com.valnorix.wisehome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorix.wisehome.global.Global;
import com.valnorix.wisehome.model.Building;

import java.io.File;
import java.util.List;

import org.dom4j.DocumentException;

/**
 * 首页：读入 /sdcard/network.xml，列出分组，点击进入该分组
 */
public class HomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		Building building = new Building();
		// Published before reading, so after a parse failure the later screens see an empty
		// building rather than an older one.
		Global.getInstance().building = building;
		try {
			building.read(new File("/sdcard/network.xml"));
		} catch (DocumentException e) {
			((TextView) findViewById(R.id.txtTitle)).setText("无法读取设备文件 /sdcard/network.xml");
			// Returning leaves the list without an adapter, so there is nothing to tap.
			return;
		}
		// final so the click listener can index it; positions line up because the adapter shows
		// this same list.
		final List<String> groups = building.groups();
		ListView list = (ListView) findViewById(R.id.lvlist);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, groups));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(HomeActivity.this, Home_SubActivity.class)
						.putExtra("type", groups.get(position)));
			}
		});
	}
}
