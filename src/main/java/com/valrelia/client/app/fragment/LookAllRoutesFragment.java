/*
 * Lists every route from the server in a drawer list. initView sets the tap handler, shows a
 * spinner and enqueues one route query. On success the response's routes replace mRoutes and
 * become rows; on error the error is shown. A tap reads its route back from mRoutes by position,
 * so the routes and the rows must stay in the same order.
 */
package com.valrelia.client.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.activity.MainFragmentActivity;
import com.valrelia.client.app.activity.RouteDetailActivity;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.beans.array.RouteList;
import com.valrelia.client.app.beans.route.Route;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every route with its stations, cars and fare. A tap goes back to the home screen and opens the
 * route's detail for result 4, which the home screen takes as an order to follow.
 */
public class LookAllRoutesFragment extends BaseFragment {

	private View mView;
	private ListView mList;
	/**
	 * Empty until the query succeeds, so taps can only index routes that have been shown.
	 */
	private List<Route> mRoutes = new ArrayList<Route>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.drawer_list);
		setTitle("全部线路");
		return mView;
	}

	@Override
	protected void initView() {
		mList = (ListView) mView.findViewById(R.id.drawer_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mActivity, RouteDetailActivity.class);
				intent.putExtra("route", mRoutes.get(position));
				// The host must be a MainFragmentActivity, or the cast throws; the home page is
				// selected before the detail screen starts.
				MenuFragment menu = ((MainFragmentActivity) mActivity).getMenuFragment();
				menu.onClick(menu.getHomePage());
				mActivity.startActivityForResult(intent, 4);
			}
		});
		showWaiting();
		ApiObjectRequest<RouteList> request = RequestFactory.route.createQueryAllRouteRequest(0, 100);
		request.setListener(new ApiRequest.ApiRequestListener<RouteList>() {
			@Override
			public void onRequestSuccess(RouteList response) {
				hideWaiting();
				// A null list becomes an empty one, so the loop needs no check and the empty view
				// shows "暂无线路".
				mRoutes = response.routeList != null ? response.routeList : new ArrayList<Route>();
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (Route route : mRoutes) {
					// Example: a route from A to B with amount 12.5 and 3 cars gives ("A → B",
					// "12.5元", "3辆车"). The pattern "0.##" drops a zero fraction, so 10.0 shows as
					// "10元".
					rows.add(DrawerList.row(route.getBstationName() + " → "
							+ route.getEstationName(), new DecimalFormat("0.##").format(
							route.getAmount()) + "元", route.getDriverCount() + "辆车"));
				}
				DrawerList.show(mList, rows, mEmptyView, "暂无线路");
			}

			@Override
			public void onRequestError(EDJError error) {
				hideWaiting();
				showEDJErro(error);
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}
}
