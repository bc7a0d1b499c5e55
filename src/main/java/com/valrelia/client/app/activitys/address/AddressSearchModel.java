/*
 * Runs a keyword search through the server's address suggestion request and reports the outcome to
 * one listener. search replaces any held request with a new one and enqueues it. The response is
 * parsed into Address objects only when its code is 2000, and any other code or a network error
 * becomes onSearchFailed. With no listener set, both outcomes are dropped.
 */
package com.valrelia.client.app.activitys.address;

import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJApiError;
import com.valrelia.client.app.network.EDJError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressSearchModel {
    private ApiJsonRequest mSearchRequest;
    private AddressSearchModelListener mListener;

    public AddressSearchModelListener getListener() {
        return mListener;
    }

    public void setListener(AddressSearchModelListener listener) {
        mListener = listener;
    }

    public void search(String kw) {
        // Cancelling first means at most one search request is held, and the new request replaces
        // it.
        cancel();

        mSearchRequest = RequestFactory.createAddressSuggestRequest(kw);
        mSearchRequest.setListener(new ApiRequest.ApiRequestListener<JSONObject>() {
            @Override
            public void onRequestSuccess(JSONObject response, int errorCode, String errorMessage) {
                if (errorCode == 2000) {
                    onSearchCompleted(response);
                } else {
                    // The server's code and message are wrapped in an EDJApiError, so both kinds
                    // of failure reach the listener through the same callback.
                    EDJApiError edjApiError = new EDJApiError(errorCode, errorMessage);
                    notifySearchError(edjApiError);
                }
            }

            @Override
            public void onRequestError(EDJError error) {
                notifySearchError(error);
            }
        });

        KKAppProxy.getProxy().getNetworkManager().enqueueRequest(mSearchRequest);
    }

    public void cancel() {
        if (mSearchRequest != null) {
            mSearchRequest.cancel();
            // Clearing the field makes repeated cancel calls do nothing.
            mSearchRequest = null;
        }
    }

    private void onSearchCompleted(JSONObject response) {
        ArrayList<Address> addressList = new ArrayList<Address>();

        // A response without suggestionList yields an empty list rather than null, so listeners
        // always receive a list.
        JSONArray data = response.optJSONArray("suggestionList");
        if (data != null) {
            for (int idx = 0; idx < data.length(); idx++) {
                // Each entry is handed to the Address string constructor as its JSON text.
                addressList.add(new Address(data.optJSONObject(idx).toString()));
            }
        }

        notifySearchCompleted(addressList);
    }

    private void notifySearchError(EDJError error) {
        if (getListener() != null) {
            getListener().onSearchFailed(error);
        }
    }

    private void notifySearchCompleted(List<Address> addressList) {
        if (getListener() != null) {
            getListener().onSearchCompleted(addressList);
        }
    }

    public interface AddressSearchModelListener {
        public void onSearchCompleted(List<Address> addressList);
        public void onSearchFailed(EDJError error);
    }
}
