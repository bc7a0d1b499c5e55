/*
 * Sends ApiRequest objects through one Volley queue built from the given context. Each enqueued
 * request is unwrapped to its Volley request, tagged and given the configured timeout before being
 * queued.
 */
package com.valrelia.client.app.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valrelia.client.app.common.app.AppProxyFactory;

public class NetworkManager implements INetworkManager {
    public static final String REQUEST_TAG = "CHOICE_API_REQUEST_TAG";
    private RequestQueue mRequestQueue;

    /**
     * 构造函数。
     * 
     * @param ctx 上下文。
     */
    public NetworkManager(final Context ctx) {

        mRequestQueue = Volley.newRequestQueue(ctx);

    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * 加入队列中执行操作。
     * 
     * @param request 要执行的请求操作。
     */
    public void enqueueRequest(final ApiRequest request) {
        JsonObjectRequest volleyRequest = request.getRequest();
        // Every request carries REQUEST_TAG, so cancelAllRequest finds it.
        volleyRequest.setTag(REQUEST_TAG);
        // The timeout is configured in seconds and converted to milliseconds, so 15 becomes 15000.
        // Zero retries and zero backoff mean a single attempt.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(AppProxyFactory.getProxy().getAppConfig()
                .getHttpTimeout() * 1000, 0, 0.0f));
        mRequestQueue.add(volleyRequest);
    }

    @Override
    public void cancelAllRequest() {
        mRequestQueue.cancelAll(REQUEST_TAG);
    }
}
