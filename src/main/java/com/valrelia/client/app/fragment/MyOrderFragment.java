/*
 * Shows the rider's shuttle orders in a list. initView asks the server for the order list and
 * shows a waiting mark until the answer comes. Each order becomes a row of its route, its state in
 * words and its creation time. The rows go to DrawerList.show, which shows the empty view with the
 * no-orders text when there are none; a failed request hides the waiting mark and shows the error
 * instead.
 */
package com.valrelia.client.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.beans.array.CurrentOrderList;
import com.valrelia.client.app.beans.order.Order;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rider's shuttle orders, newest first, each with its stations, state and time; listed again
 * each time the screen is shown.
 */
public class MyOrderFragment extends BaseFragment {

	private View mView;
	private ListView mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.drawer_list);
		setTitle("我的订单");
		return mView;
	}

	@Override
	protected void initView() {
		mList = (ListView) mView.findViewById(R.id.drawer_list);
		showWaiting();
		ApiObjectRequest<CurrentOrderList> request = RequestFactory.order
				.createQueryPassengerOrderListRequest(0, 100);
		request.setListener(new ApiRequest.ApiRequestListener<CurrentOrderList>() {
			@Override
			public void onRequestSuccess(CurrentOrderList response) {
				hideWaiting();
				// A missing order list gives no rows, so the screen shows its empty text rather
				// than failing.
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				if (response.orderList != null) {
					for (Order order : response.orderList) {
						rows.add(DrawerList.row(order.getBstationName() + " → "
								+ order.getEstationName(), state(order.getStatus()),
								order.getCreateTime()));
					}
				}
				DrawerList.show(mList, rows, mEmptyView, "暂无订单");
			}

			@Override
			public void onRequestError(EDJError error) {
				hideWaiting();
				showEDJErro(error);
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}

	/** 1/2 waiting, 3 accepted, 4 aboard, 5 arrived, 6 paid, 8 cancelled, 9/10 no driver. */
	private static String state(Short status) {
		// A null status becomes 0, which no case takes, so it shows as ended; so does any code not
		// listed, such as 7.
		switch (status == null ? 0 : status) {
		case 1:
		case 2:
			return "等待接单";
		case 3:
			return "等待搭乘";
		case 4:
			return "搭乘中";
		case 5:
			return "已到达";
		case 6:
			return "已完成";
		case 8:
			return "已取消";
		case 9:
		case 10:
			return "无人接单";
		default:
			return "已结束";
		}
	}
}
