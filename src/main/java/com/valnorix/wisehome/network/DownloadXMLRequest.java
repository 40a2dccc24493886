/*
 * Request for downloading the XML: unlike the connect requests it supplies an empty JSONObject as
 * params, and it hands the JSON reply straight to the callback.
 */
package com.valnorix.wisehome.network;

import org.json.JSONObject;

/**
 * 下载XML
 */
public class DownloadXMLRequest extends RequestImpl<JSONObject> {
    public DownloadXMLRequest(ServerResponseListener<JSONObject> callback) {
        super(callback);
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public JSONObject getParams() throws Exception {
        return new JSONObject();
    }

    @Override
    public void handleResponse(JSONObject d) {
        mCallback.onServerResponse(d);
    }
}
