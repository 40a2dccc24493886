package com.valnorix.wisehome.network;

/**
 * 处理请求回调
 */
public interface ServerResponseListener<T> {
    /**
     * 请求服务器的返回
     */
    void onServerResponse(T response);

    /**
     * 错误处理
     */
    void onServerError(Throwable e);
}
