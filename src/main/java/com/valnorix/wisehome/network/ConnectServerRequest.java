/*
 * Request for connecting to the server: it has no service name or parameters, and forwards the
 * server's JSON reply unchanged to the listener given at construction.
 */
package com.valnorix.wisehome.network;

import org.json.JSONObject;

/**
 * 连接服务器
 */
public class ConnectServerRequest extends RequestImpl<JSONObject> {
    public ConnectServerRequest(ServerResponseListener<JSONObject> callback) {
        super(callback);
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public JSONObject getParams() throws Exception {
        return null;
    }

    @Override
    public void handleResponse(JSONObject d) {
        mCallback.onServerResponse(d);
    }
}
