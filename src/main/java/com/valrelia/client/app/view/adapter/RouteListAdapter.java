/*
 * Shows route entries, each with its name, reference price and number of serving vehicles, from a
 * list supplied through setData.
 */
package com.valrelia.client.app.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.parser.bean.MsgRoute;

import java.util.List;

public class RouteListAdapter extends BaseAdapter {
	List<MsgRoute> routeList;
	LayoutInflater mInflater;

	public RouteListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<MsgRoute> list) {
		// The given list itself is kept, not a copy, so later changes to it appear after the next
		// notify. A null list shows as empty through getCount.
		this.routeList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return routeList != null ? routeList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return routeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_routelist, null);
			holder.carNum = (TextView) convertView.findViewById(R.id.carNum);
			holder.routeStatus = (TextView) convertView
					.findViewById(R.id.routeStatus);
			holder.routeLine = (TextView) convertView
					.findViewById(R.id.routeName);
			holder.routePrice = (TextView) convertView.findViewById(R.id.price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows are reused through the ViewHolder, so a null entry leaves whatever text the reused
		// row already held.
		MsgRoute info = routeList.get(position);
		if (info != null) {
			holder.routeLine.setText(info.getName());
			// Price and count are placed into fixed phrases, so a price of 5 with 3 vehicles reads
			// 消费金额5元 and 共有3辆运营车辆.
			holder.routePrice.setText("消费金额" + info.getRef_price() + "元");
			holder.carNum.setText("共有" + info.getDriver_serving_count() + "辆运营车辆");
		}

		return convertView;
	}

	class ViewHolder {
		TextView carNum;
		TextView routeStatus;
		TextView routeLine;
		TextView routePrice;
	}

}
