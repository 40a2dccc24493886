/*
 * Request for disconnecting from the server: service and params are both null, and any JSON reply
 * is passed straight to the callback's onServerResponse.
 */
package com.valnorix.wisehome.network;

import org.json.JSONObject;

/**
 * 断开服务器
 */
public class DisConnectServerRequest extends RequestImpl<JSONObject> {
    public DisConnectServerRequest(ServerResponseListener<JSONObject> callback) {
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
