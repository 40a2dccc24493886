/*
 * Contract every network request implements: service name, JSON parameters, response and error
 * handling, and thread and transport flags.
 */
package com.valnorix.wisehome.network;

import org.json.JSONObject;

public interface Request {
    String getService();

    JSONObject getParams() throws Exception;

    void handleResponse(JSONObject response);

    void onError(Throwable e);

    boolean backgroundThread();

    boolean isUdpRequest();
}
