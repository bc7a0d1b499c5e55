/*
 * Lists the account's past orders, PAGE_SIZE at a time. reqHistoryOrder enqueues one page request,
 * and its listener parses the reply, appends orders to HistoryOrderAdapter and advances
 * current_page. It then uses checkIsEnd, checkIsEmpty and checkIsFirstNetworkError to decide
 * whether to show the load-more footer, the empty notice or the reload link. Tapping the footer or
 * the reload link requests current_page again. Commenting an order opens CommentDriverActivity
 * with the order id as request code, and a RESULT_OK return marks that order in the adapter.
 */
package com.valrelia.client.app.activitys;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.parser.AndroidJsonParser;
import com.valrelia.client.app.parser.bean.HistoryOrder;
import com.valrelia.client.app.parser.bean.OrderInfo;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.view.ListFooterView;
import com.valrelia.client.app.view.adapter.HistoryOrderAdapter;
import com.valrelia.client.app.view.adapter.HistoryOrderAdapterListener;

import java.util.List;

public class HistoryActivity extends BaseActivity implements HistoryOrderAdapterListener, View.OnClickListener {
	private final int PAGE_SIZE = 10;
	private ListView listView;
	private TextView emptyTip;

	private ImageButton menuBtn;
	private TextView titleTV, tvReload;

	private HistoryOrderAdapter adapter;

	private ListFooterView footerView;

	/**
	 * Next page number to request, starting at the int default of 0. It advances only after a 2000
	 * reply with a non-null list, so a failed page is requested again with the same number.
	 */
	private int current_page;
	private TextView listblank;

	public HistoryActivity() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_history_frame);

		menuBtn = (ImageButton) findViewById(R.id.leftBtn);
		titleTV = (TextView) findViewById(R.id.title);
		emptyTip = (TextView) findViewById(R.id.empty_tip);
		listView = (ListView) findViewById(R.id.listview);
		listblank = (TextView) findViewById(R.id.listblank);
		tvReload = (TextView) findViewById(R.id.tv_reload);

		tvReload.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		footerView = new ListFooterView(getActivity(), null);

		tvReload.setOnClickListener(this);
		footerView.setOnClickListener(this);

		// The footer is attached to the list but stays hidden until a full page arrives.
		listView.addFooterView(footerView);
		footerView.hide();
		titleTV.setText("历史订单");

		emptyTip.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		adapter = new HistoryOrderAdapter(getActivity());
		adapter.setListener(this);
		listView.setAdapter(adapter);

		// The first load asks for page 0.
		reqHistoryOrder(current_page, PAGE_SIZE);

		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	/**
	 * 获取历史订单列表
	 * 
	 * @param pageNo
	 * @param pageSize
	 */
	private void reqHistoryOrder(int pageNo, int pageSize) {
		listblank.setVisibility(View.GONE);
		showLoadingDialog(true);
		ApiRequest apiRequest = RequestFactory.createOrderHistoryRequest(String.valueOf(pageNo), String.valueOf(pageSize));
		apiRequest.setListener(new ApiRequest.ApiRequestListener() {

					@Override
					public void onRequestSuccess(Object response, int errorCode, String error) {
						// Every reply, success or error, returns the footer to its idle state and
						// hides the reload link before deciding what to show.
						footerView.more();
						tvReload.setVisibility(View.GONE);

						hideLoadingDialog();
						// For a 2000 reply with 10 orders on page 0, the footer is shown, the
						// blank notice is hidden, current_page becomes 1 and the orders are
						// appended.
						if (errorCode == 2000) {
							HistoryOrder historyOrder = AndroidJsonParser.historyOrderParser(response.toString());

							List<OrderInfo> list = historyOrder.getOrders();

							if (list != null) {
								checkIsEnd(list);
								// checkIsEmpty runs before appendData, so the adapter count still
								// reflects only earlier pages.
								checkIsEmpty(list);
								current_page++;

								if (!list.isEmpty()) {
									adapter.appendData(list);
								}
							}
						} else if (errorCode == 5006) {
							// 5006 shows the blank notice and does not advance current_page.
							HistoryOrder historyOrder = AndroidJsonParser.historyOrderParser(response.toString());
							List<OrderInfo> list = historyOrder.getOrders();
							checkIsEnd(list);
							listblank.setVisibility(View.VISIBLE);

						} else {
							// For any other code, the reload link appears only if nothing has
							// loaded yet. Later pages rely on the footer instead.
							checkIsFirstNetworkError();
							Utils.toastKKShow(error);
						}
					}

					@Override
					public void onRequestError(EDJError error) {
						footerView.more();
						tvReload.setVisibility(View.GONE);
						hideLoadingDialog();
						Utils.toastKKShowNetError();
						checkIsFirstNetworkError();
					}
				});
		AppProxyFactory.getProxy().getNetworkManager().enqueueRequest(apiRequest);
	}

	private void checkIsEnd(List<OrderInfo> data) {
		// A full page implies more may exist. 10 orders show the footer; 9 or fewer hide it.
		if (data == null || data.size() < PAGE_SIZE) {
			footerView.hide();
		} else {
			footerView.show();
		}
	}

	private void checkIsEmpty(List<OrderInfo> data) {
		// The notice needs both an empty page and an empty adapter. An empty page after earlier
		// orders leaves the list showing.
		boolean isEmpty = (data == null || data.size() == 0) && adapter.getCount() == 0;
		listblank.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	private void checkIsFirstNetworkError() {
		if (adapter.getCount() == 0) {
			tvReload.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The request code carries the order id set in onOrderComment, so it is turned back
			// into a string to find that order.
			adapter.setOrderStatusToComment(String.valueOf(requestCode));
		}
	}

	@Override
	public void onOrderComment(String orderId) {
		Intent intent = new Intent(getActivity(), CommentDriverActivity.class);
		intent.putExtra("id", orderId);
		intent.putExtra("comefrom", "history");
		// The order id doubles as the request code so that onActivityResult knows which order was
		// commented. It must therefore be a numeric string.
		startActivityForResult(intent, Integer.valueOf(orderId));
	}

	@Override
	public void onClick(View view) {
		if (view.equals(tvReload)) {
			reqHistoryOrder(current_page, PAGE_SIZE);
		} else if (view.equals(footerView)) {
			// Only the load-more path switches the footer to its loading state. Both paths show
			// the loading dialog inside reqHistoryOrder.
			footerView.loading();
			reqHistoryOrder(current_page, PAGE_SIZE);
		}
	}

}
