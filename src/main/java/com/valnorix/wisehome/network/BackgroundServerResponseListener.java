package com.valnorix.wisehome.network;

/**
 * 处理后台线程的请求回调
 */
public interface BackgroundServerResponseListener<T> extends ServerResponseListener<T> {

}
