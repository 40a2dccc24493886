// Stand-in for the ribbon menu library's RibbonMenuView (com.darvds.ribbonmenu), which no registry serves: a list of a menu resource's item titles, hidden until toggled.
package com.darvds.ribbonmenu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class RibbonMenuView extends LinearLayout {
	private final Button switchButton;
	private final ListView list;
	private iRibbonMenuCallback callback;
	private Menu menu;

	public RibbonMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		switchButton = new Button(context);
		switchButton.setText("≡");
		switchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
		addView(switchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		list = new ListView(context);
		list.setBackgroundColor(Color.DKGRAY);
		list.setVisibility(GONE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				list.setVisibility(GONE);
				if (callback != null)
					callback.RibbonMenuItemClick(menu.getItem(position).getItemId());
			}
		});
		int width = (int) (240 * getResources().getDisplayMetrics().density);
		addView(list, new LayoutParams(width, LayoutParams.MATCH_PARENT));
	}

	public void setWithSwitchButton(boolean withSwitchButton) {
		switchButton.setVisibility(withSwitchButton ? VISIBLE : GONE);
	}

	public void setMenuClickCallback(iRibbonMenuCallback callback) {
		this.callback = callback;
	}

	public void setMenuItems(int menuResource) {
		menu = new PopupMenu(getContext(), this).getMenu();
		new MenuInflater(getContext()).inflate(menuResource, menu);
		List<CharSequence> titles = new ArrayList<CharSequence>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle());
		list.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
				android.R.layout.simple_list_item_1, titles));
	}

	public void toggleMenu() {
		list.setVisibility(list.getVisibility() == VISIBLE ? GONE : VISIBLE);
	}
}
