package com.valrelia.client.app.network;

/**
 * 网络访问管理接口。
 */
public interface INetworkManager {

    /**
     * 加入队列中执行操作。
     * 
     * @param request 要执行的请求操作。
     */
    void enqueueRequest(final ApiRequest request);

    /**
     * 取消所有请求。
     */
    void cancelAllRequest();
}
