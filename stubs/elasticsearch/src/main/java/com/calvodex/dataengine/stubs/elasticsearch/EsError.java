// Stand-in for an Elasticsearch 6.8 server, for DataEngine's tests and example host: not Elasticsearch.
package com.calvodex.dataengine.stubs.elasticsearch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An error answer of the Elasticsearch stand-in: the HTTP status and the error type and reason, in
 * the body shape Elasticsearch 6.8 gives them.
 */
final class EsError extends Exception {

    private static final long serialVersionUID = 1L;

    final int status;
    final String type;

    EsError(int status, String type, String reason) {
        super(reason);
        this.status = status;
        this.type = type;
    }

    JSONObject cause() {
        return new JSONObject().put("type", type).put("reason", getMessage());
    }

    /**
     * Unlike Elasticsearch, no extra fields such as index or resource.id are added to the error.
     */
    JSONObject toJSON() {
        JSONObject error = cause().put("root_cause", new JSONArray().put(cause()));
        return new JSONObject().put("error", error).put("status", status);
    }
}
