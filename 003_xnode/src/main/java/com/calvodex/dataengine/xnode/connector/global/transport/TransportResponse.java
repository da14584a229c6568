package com.calvodex.dataengine.xnode.connector.global.transport;

import com.calvodex.dataengine.commons.notify.Notifications;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class TransportResponse.
 */
public abstract class TransportResponse {

	/**
	 * The request id.
	 */
	private final long requestId;

	/**
	 * The action type.
	 */
	private final String actionType;

	private static final Logger LOGGER = LogManager.getLogger("NetTrace");

	/**
	 * Instantiates a new transport response.
	 *
	 * @param requestId the request id
	 * @param actionType the action type
	 */
	protected TransportResponse(long requestId, String actionType) {
		this.requestId = requestId;
		this.actionType = actionType;
	}

	/**
	 * Cast to json.
	 *
	 * @return the JSON object
	 * @throws JSONException the JSON exception
	 */
	public abstract JSONObject castToJSON() throws JSONException;

	/**
	 * Request id.
	 *
	 * @return the long
	 */
	public long requestId() {
		return requestId;
	}

	/**
	 * Action type.
	 *
	 * @return the string
	 */
	public String actionType() {
		return actionType;
	}

	/**
	 * To json.
	 *
	 * @return the JSON object
	 * @throws JSONException the JSON exception
	 */
	public final JSONObject toJSON() throws JSONException {
		// The envelope always carries the request id so the caller can match it to its request;
		// the payload goes under "response".
		JSONObject jResponse = new JSONObject();
		jResponse.put("request_id", requestId);
		// castToJSON is called on every serialization, so for error responses each toString() can
		// raise the notification again.
		jResponse.put("response", castToJSON());
		return jResponse;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Stays null when serialization fails, so callers such as sendResponse may get null
		// instead of JSON text.
		String str=null;
		try {
				str=toJSON().toString();
		} catch(JSONException e){
			e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
		}
		return str;
	}

	/**
	 * Builds the response.
	 *
	 * @param request the request
	 * @param jResponse the j response
	 * @return the transport response
	 * @throws Exception the exception
	 */
	public static TransportResponse buildResponse(TransportRequest request, JSONObject jResponse) throws Exception {
		// The payload object is returned as is on every castToJSON call, so changes made to it
		// afterwards show up in later output.
		return new TransportResponse(request.requestId(), request.actionType()) {
			@Override
			public JSONObject castToJSON() throws JSONException {
				return jResponse;
			}
		};
	}

	/**
	 * Builds the error response.
	 *
	 * @param request the request
	 * @param errorCode the error code
	 * @param errorMsg the error msg
	 * @return the transport response
	 * @throws Exception the exception
	 */
	public static TransportResponse buildErrorResponse(TransportRequest request, int errorCode, String errorMsg) throws Exception {
		return new TransportResponse(request.requestId(), request.actionType()) {
			@Override
			public JSONObject castToJSON() throws JSONException {
				JSONObject jErrResponse = new JSONObject();
				jErrResponse.put("error_code", errorCode);
				jErrResponse.put("error_msg", errorMsg);
				// Notification is a side effect of serialization, not of building the response; it
				// fires once per toJSON call.
				notify(errorMsg);
				return jErrResponse;
			}
			public void notify(String errorMsg) {
				// Matching is by substring of the message text; a null errorMsg throws here and
				// fails serialization.
				if (errorMsg.contains("NoSuchElementException: DataRepository")) {
					Notifications.DR_MISSING_CHECK.showNotification();
				}
			}
		};
	}
}
