/*
 * Builds the route bar into the home screen's layout and fills it from the server each time
 * onChanged runs while the screen has no order and the rider is logged in. Each answer rebuilds
 * one row per route, and a tapped route is marked, reported to the screen and opened in
 * RouteDetailActivity. mLoading lets only one request be out at a time, and mReport makes only the
 * first answer after a switch to no order reach hasData or noHasData.
 */
package com.valrelia.client.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.activity.RouteDetailActivity;
import com.valrelia.client.app.beans.array.RouteList;
import com.valrelia.client.app.beans.route.Route;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;

/**
 * The bar of the rider's routes (those of the rider's earlier orders) over the home map, shown
 * while there is no order. The screen hears whether the rider has routes each time it has no
 * order, and of a picked route, which is kept for a re-order and whose detail opens for booking
 * (request 4).
 */
public class RouteTrackManager {

	public interface ViewStateCallback {
		void noHasData();

		void hasData();

		/** isRouteOrder: a no-driver outcome of the next order may order again on this route. */
		void onItemClick(Route route, boolean isRouteOrder);
	}

	private final Activity mActivity;
	private final View mBar;
	private final ViewGroup mList;
	private ViewStateCallback mCallback;
	private boolean mNoOrder;
	private boolean mLoading;
	/** The next answer is told to the screen (hasData or noHasData). */
	private boolean mReport;
	/**
	 * Holds -1 before any pick, so no row is marked until one is tapped.
	 */
	private int mPickedRouteId = -1;

	/** The bar goes where the screen's address line is, under it. */
	public RouteTrackManager(Activity activity, View root) {
		mActivity = activity;
		ViewGroup parent = (ViewGroup) root.findViewById(R.id.tx_address).getParent();
		mBar = LayoutInflater.from(activity).inflate(R.layout.route_track_bar, parent, false);
		// The bar goes right after the no_routes view; when that view is not a child of the same
		// parent, indexOfChild gives -1 and the bar goes first.
		parent.addView(mBar, parent.indexOfChild(root.findViewById(R.id.no_routes)) + 1);
		mList = (ViewGroup) mBar.findViewById(R.id.route_track_list);
	}

	public void setViewStateCallback(ViewStateCallback callback) {
		mCallback = callback;
	}

	/**
	 * noOrder: the bar may show, with the routes as the server has them now, and the screen hears
	 * whether there are any; else it hides.
	 */
	public void hasOrderDrawerState(boolean noOrder) {
		mNoOrder = noOrder;
		mReport = noOrder;
		onChanged();
	}

	/** Something may have changed the rider's routes: the bar asks for them again. */
	public void onChanged() {
		if (!mNoOrder || !CustomerManager.instance().isCustomerLogin()) {
			mBar.setVisibility(View.GONE);
			return;
		}
		// A call made while a request is out is dropped; the answer then shows the routes of that
		// earlier request.
		if (mLoading) {
			return;
		}
		mLoading = true;
		ApiObjectRequest<RouteList> request = RequestFactory.route.createQueryCustomerRouteRequest();
		request.setListener(new ApiRequest.ApiRequestListener<RouteList>() {
			@Override
			public void onRequestSuccess(RouteList response) {
				mLoading = false;
				showRoutes(response);
			}

			@Override
			public void onRequestError(EDJError error) {
				// mReport stays set, so the next answer that arrives still tells the screen.
				mLoading = false;
			}
		});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(request);
	}

	private void showRoutes(RouteList response) {
		// An order may have come while the request was out; the answer is then dropped and the bar
		// stays hidden.
		if (!mNoOrder) {
			return;
		}
		boolean hasRoutes = response.routeList != null && !response.routeList.isEmpty();
		mBar.setVisibility(hasRoutes ? View.VISIBLE : View.GONE);
		mList.removeAllViews();
		if (hasRoutes) {
			for (final Route route : response.routeList) {
				TextView item = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.item_route_track,
						mList, false);
				item.setText(route.getBstationName() + " → " + route.getEstationName());
				// The tag holds the route's id, which markPicked compares with the pick.
				item.setTag(route.getId());
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pick(route);
					}
				});
				mList.addView(item);
			}
			markPicked();
		}
		// With no callback set, mReport stays set until an answer finds one.
		if (mCallback != null && mReport) {
			mReport = false;
			if (hasRoutes) {
				mCallback.hasData();
			} else {
				mCallback.noHasData();
			}
		}
	}

	private void pick(Route route) {
		mPickedRouteId = route.getId();
		markPicked();
		if (mCallback != null) {
			mCallback.onItemClick(route, true);
		}
		Intent intent = new Intent(mActivity, RouteDetailActivity.class);
		intent.putExtra("route", route);
		mActivity.startActivityForResult(intent, 4);
	}

	private void markPicked() {
		for (int i = 0; i < mList.getChildCount(); i++) {
			TextView item = (TextView) mList.getChildAt(i);
			// The picked row gets the accent color, and the others get opaque white.
			item.setTextColor(item.getTag().equals(mPickedRouteId) ? mActivity.getResources().getColor(
					R.color.f76120) : 0xFFFFFFFF);
		}
	}
}
