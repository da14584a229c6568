package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.dataengine.commons.utils.Setting;

/**
 * Holds the Elastic node configuration keys and their typed settings; key strings are the
 * property names read from configuration, prefixed there with the node index (e.g.
 * "1.elastic.host").
 */
public class ElasticNodeSettings {

	public static final String ELASTIC_HOST_KEY = "elastic.host";

	public static final String ELASTIC_LOCATION_KEY = "elastic.location";

	public static final String ELASTIC_SERVICE_NAME_KEY = "elastic.service_name";

	// Connector property constants
	public static final String ELASTIC_CONNECTOR_TYPE_KEY = "elastic.connector.type";

	public static final String ELASTIC_CONNECTOR_REST_PORT_KEY = "elastic.connector.rest.port";

	// Elastic DR
	public static final String ELASTIC_DR_SYNC_ONSTARTUP_KEY = "elastic.dr.sync.on_startup";

	public final Setting<String> elastic_host = Setting
			.stringSetOnceSetting(ELASTIC_HOST_KEY, "localhost");

	public final Setting<String> elastic_location = Setting
			.stringSetOnceSetting(ELASTIC_LOCATION_KEY, "native");

	/**
	 * Default is the service id that Elasticsearch's own Windows service installer uses.
	 */
	public final Setting<String> elastic_service_name = Setting
			.stringSetOnceSetting(ELASTIC_SERVICE_NAME_KEY, "elasticsearch-service-x64");

	public final Setting<String> elastic_connector_type = Setting
			.stringSetOnceSetting(ELASTIC_CONNECTOR_TYPE_KEY, "rest");

	/**
	 * 9200 is Elasticsearch's default HTTP port.
	 */
	public final Setting<Integer> elastic_connector_rest_port = Setting
			.intSetOnceSetting(ELASTIC_CONNECTOR_REST_PORT_KEY, 9200);

	public final Setting<Boolean> elastic_dr_sync_onstartup = Setting
			.boolSetOnceSetting(ELASTIC_DR_SYNC_ONSTARTUP_KEY, true);
}
