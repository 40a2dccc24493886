/*
 * Base for the JSON requests: it holds the listener, routes errors to its onServerError and
 * reports itself as a non-UDP request.
 */
package com.valnorix.wisehome.network;

/**
 * 请求实现类
 */
abstract class RequestImpl<T> implements Request {

    static final String CHECKSUM_KEY = "checkSumKey";
    static final String TOKEN_KEY = "tokenKey";
    static final String RESPONSE_KEY = "status";
    final ServerResponseListener<T> mCallback;

    RequestImpl(ServerResponseListener<T> callback) {
        mCallback = callback;
    }

    @Override
    public void onError(Throwable e) {
        mCallback.onServerError(e);
    }

    @Override
    public boolean backgroundThread() {
        // Runs on a background thread only when the callback is a
        // BackgroundServerResponseListener; a plain ServerResponseListener yields false.
        return mCallback instanceof BackgroundServerResponseListener;
    }

    @Override
    public boolean isUdpRequest() {
        return false;
    }
}
