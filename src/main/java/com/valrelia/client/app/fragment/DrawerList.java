/*
 * Builds and binds the drawer's simple lists. row packs three strings under fixed keys, and show
 * points a ListView at a SimpleAdapter over those rows, with an empty view that carries the given
 * text.
 */
package com.valrelia.client.app.fragment;

import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valrelia.client.app.R;
import com.valrelia.client.app.view.EDJEmptyView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawer screens' lists (and the payment's coupon choice): each item a drawer_list_item row (a title with a value on its right
 * and a detail line under them); an empty list shows the frame's empty view saying so.
 */
public final class DrawerList {

	/**
	 * KEYS and IDS run in parallel: SimpleAdapter puts the value under KEYS[i] into the view
	 * IDS[i], so both arrays must keep the same length and order.
	 */
	private static final String[] KEYS = { "title", "value", "detail" };
	private static final int[] IDS = { R.id.drawer_item_title, R.id.drawer_item_value,
			R.id.drawer_item_detail };

	private DrawerList() {
	}

	public static Map<String, String> row(String title, String value, String detail) {
		Map<String, String> row = new HashMap<String, String>();
		row.put(KEYS[0], title);
		row.put(KEYS[1], value);
		row.put(KEYS[2], detail);
		return row;
	}

	public static void show(ListView list, List<Map<String, String>> rows, EDJEmptyView emptyView,
			String emptyText) {
		emptyView.setTitle(emptyText);
		list.setEmptyView(emptyView);
		list.setAdapter(new SimpleAdapter(list.getContext(), rows, R.layout.drawer_list_item, KEYS,
				IDS));
	}
}
