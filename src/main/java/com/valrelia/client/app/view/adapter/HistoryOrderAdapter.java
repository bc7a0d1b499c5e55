/*
 * Lists a passenger's past orders, showing for each its id, time, route, driver name, a comment
 * state and a call button. Pages are added with appendData, and setOrderStatusToComment marks one
 * order as commented; both redraw the list. Tapping the comment label of a finished, uncommented
 * order reports its id to a HistoryOrderAdapterListener. The call button opens a call dialog for
 * the order's phone.
 */
package com.valrelia.client.app.view.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.data.OrderStatusManager;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HistoryOrderAdapter extends BaseAdapter {
	List<OrderInfo> list = new ArrayList<OrderInfo>();
	LayoutInflater mInflater;
	Context context;
	private HistoryOrderAdapterListener listener;
	public HistoryOrderAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public void appendData(List<OrderInfo> orderList) {
		// A null page is ignored, and a non-null one is added after the orders already held,
		// duplicates included.
		if (orderList != null) {
			list.addAll(orderList);
			notifyDataSetChanged();
		}
	}
	
	public void setListener(HistoryOrderAdapterListener listener){
		this.listener=listener;
	}

    public void setOrderStatusToComment(String orderId){
        // Only the first order with a matching id changes status, and the list is redrawn even
        // when none matched. Each order checked must have a non-null id.
        for(OrderInfo order : list){
            if(order.getOrder_id().equals(orderId)){
                order.setStatus(OrderStatusManager.STATUS_CUSTOMER_COMMENT);
                break;
            }
        }

        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Rows are inflated once and then reused through the ViewHolder kept in the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_orderlist, null);
			holder.orderNum = (TextView) convertView
					.findViewById(R.id.orderNumber);
			holder.orderTime = (TextView) convertView
					.findViewById(R.id.ordertime);
			holder.routeLine = (TextView) convertView.findViewById(R.id.route);
			holder.tvDriver = (TextView) convertView
					.findViewById(R.id.tv_driver);
			holder.tvComment = (TextView) convertView
					.findViewById(R.id.tv_comment);
			holder.btnCall = (Button) convertView.findViewById(R.id.btn_call);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows still carry the previous order's text, so each field is cleared before it
		// is filled.
		holder.orderNum.setText("");
		holder.orderTime.setText("");
		holder.routeLine.setText("");
		holder.tvDriver.setText("");
		holder.tvComment.setText("");

		final OrderInfo info = list.get(position);
		if (info != null) {
			holder.orderNum.setText("订单号：" + info.getOrder_id());
			holder.orderTime.setText(info.getOrder_time());
			holder.routeLine.setText(info.getStart_station_name() + "-"
					+ info.getEnd_station_name());
			holder.tvDriver.setText(info.getName());
			// Only orders in one of the two get-off statuses get an underlined, clickable 未评价
			// label. Commented orders and all other statuses have their click listener cleared, so
			// a recycled row does not keep an earlier row's handler.
			if (info.getStatus() == OrderStatusManager.STATUS_CUSTOMER_COMMENT) {
				holder.tvComment.setText("已评价");
				holder.tvComment.setTextColor(0xff38ac3e);
				holder.tvComment.setOnClickListener(null);
			} else if (info.getStatus() == OrderStatusManager.STATUS_CUSTOMER_GETOFF
					|| info.getStatus() == OrderStatusManager.STATUS_CUSTOMER_GETOFF_BYDRIVER) {
				holder.tvComment.setText(Html.fromHtml("<u>未评价</u>"));
				holder.tvComment.setTextColor(0xff333333);

				holder.tvComment.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener is read at click time, so one set after the row was bound
						// is still used.
						if(listener!=null){
							listener.onOrderComment(info.getOrder_id());
						}						
					}
				});
			} else {
				holder.tvComment.setText("未完成");
				holder.tvComment.setTextColor(0xff38ac3e);
				holder.tvComment.setOnClickListener(null);
			}

			holder.btnCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.callPhoneDialog(context, info.getPhone(),"司机"+info.getName());
				}
			});
		} else {
			// A null entry leaves both controls without click handlers.
			holder.btnCall.setOnClickListener(null);
			holder.tvComment.setOnClickListener(null);
		}

		return convertView;
	}

	class ViewHolder {
		TextView orderNum;
		TextView orderTime;
		TextView routeLine;
		TextView tvDriver;
		TextView tvComment;
		Button btnCall;
	}

}
