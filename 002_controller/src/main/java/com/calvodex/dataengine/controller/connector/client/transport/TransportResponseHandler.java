package com.calvodex.dataengine.controller.connector.client.transport;

import org.json.JSONObject;

/**
 * Hands the outcome of one request (its reply, or the error that ended it) to the listener its
 * sender waits on.
 */
public class TransportResponseHandler {

    private final SyncTransportResponseListener listener;

    public TransportResponseHandler(SyncTransportResponseListener listener) {
        this.listener = listener;
    }

    /**
     * The listener keeps only the first outcome passed through either method, and the sender's
     * get() returns or throws it.
     */
    public void handleResponse(JSONObject response) {
        listener.onResponse(response);
    }

    public void handleException(Exception e) {
        listener.onFailure(e);
    }
}
