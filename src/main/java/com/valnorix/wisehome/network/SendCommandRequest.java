/*
 * Request for one device command. Its parameters are a JSON object holding the address and the
 * command, and the parsed reply goes to the listener unchanged.
 */
package com.valnorix.wisehome.network;

import org.json.JSONObject;

/**
 * 发送命令
 */
public class SendCommandRequest extends RequestImpl<JSONObject> {
	private final String address, command;

	public SendCommandRequest(String address, String command, ServerResponseListener<JSONObject> callback) {
		super(callback);
		this.address = address;
		this.command = command;
	}

	@Override
	public String getService() {
		return null;
	}

	@Override
	public JSONObject getParams() throws Exception {
		// Built fresh on each call; the connection manager signs a copy, not this object.
		return new JSONObject().put("address", address).put("command", command);
	}

	@Override
	public void handleResponse(JSONObject d) {
		mCallback.onServerResponse(d);
	}
}
