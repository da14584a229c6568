package com.calvodex.dataengine.xnode.connector.global.transport;

import org.json.JSONObject;

/**
 * One request frame: {"action":"<prefix>/<name>","request_id":<long>, ...params}. The params are
 * read through the JSONObject accessors.
 */
public class TransportRequest extends JSONObject {

    /**
     * Throws JSONException when the frame is not a JSON object, so no request, and no response for
     * it, is built.
     */
    public TransportRequest(String frame) {
        super(frame);
    }

    /**
     * 0 when absent, so an error response can still be built for the frame.
     */
    public long requestId() {
        return optLong("request_id");
    }

    public String actionType() {
        // Null, not empty, when the key is absent.
        return optString("action", null);
    }

    public boolean hasMandatoryParams() {
        return has("request_id") && has("action");
    }

    public JSONObject getRequest() {
        return this;
    }
}
