/*
 * Fetches the rider's notices and shows them as drawer rows. initView and any outside caller go
 * through refreshMessage, which shows a spinner and enqueues one notice query. Success builds the
 * rows and then asks MessageManager to update the unread count; failure shows the error. Each call
 * starts a new request and rebuilds the whole list.
 */
package com.valrelia.client.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.beans.Notice;
import com.valrelia.client.app.beans.array.NoticeList;
import com.valrelia.client.app.common.app.AppProxyFactory;
import com.valrelia.client.app.manager.MessageManager;
import com.valrelia.client.app.network.ApiObjectRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.network.api.RequestFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rider's notices, newest first, those not read before marked. Listing them reads them on the
 * server, so the unread count is asked again afterwards.
 */
public class MessageFragment extends BaseFragment {

	private View mView;
	private ListView mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.drawer_list);
		setTitle("我的消息");
		return mView;
	}

	@Override
	protected void initView() {
		mList = (ListView) mView.findViewById(R.id.drawer_list);
		refreshMessage();
	}

	/** Lists the notices again, as when a new one has been pushed. */
	public void refreshMessage() {
		showWaiting();
		ApiObjectRequest<NoticeList> request = RequestFactory.system.createQueryNoticeListRequest(0,
				100);
		request.setListener(new ApiRequest.ApiRequestListener<NoticeList>() {
			@Override
			public void onRequestSuccess(NoticeList response) {
				hideWaiting();
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				// A null list is treated as empty, so the empty view shows "暂无消息".
				if (response.noticeList != null) {
					for (Notice notice : response.noticeList) {
						// Example: an unread notice gives (title, "未读", content, a newline, then
						// the time); a read notice leaves the value blank.
						rows.add(DrawerList.row(notice.getTitle(), notice.isRead() ? "" : "未读",
								notice.getContent() + "\n" + notice.getCreateTime()));
					}
				}
				DrawerList.show(mList, rows, mEmptyView, "暂无消息");
				// Runs only after a successful listing; after an error the count is not asked for
				// again.
				MessageManager.getInstance().updateUnreadMessageCount();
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
