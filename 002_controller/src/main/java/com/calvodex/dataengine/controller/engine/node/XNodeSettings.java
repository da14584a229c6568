/*
 * Declares the property keys and typed Setting objects for an XNode: its host, location and
 * service name, the connector's type, credentials, port, worker counts, timeouts and TCP options,
 * and the data-repository flags. Each Setting pairs one key constant with a default value. Each
 * field uses either a set-once factory or a plain one from the shared Setting utility.
 * initDefaultSettings writes defaults back into a subset of these fields, so calling it after
 * construction returns only that subset to its defaults.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.dataengine.commons.utils.Setting;

public class XNodeSettings {

	/**
	 * The key constants are public, and each one is passed as the key of exactly one Setting field
	 * below, twenty keys for twenty fields.
	 */
	public static final String XNODE_HOST_KEY = "xnode.host";

	public static final String XNODE_LOCATION_KEY = "xnode.location";

	public static final String XNODE_SERVICE_NAME_KEY = "xnode.service_name";

	// Connector property constants
	public static final String XNODE_CONNECTOR_TYPE_KEY = "xnode.connector.type";

	public static final String XNODE_CONNECTOR_PORT_KEY = "xnode.connector.port";

	public static final String XNODE_CONNECTOR_USERNAME_KEY = "xnode.connector.username";

	public static final String XNODE_CONNECTOR_PASSWORD_KEY = "xnode.connector.password";

	public static final String XNODE_CONNECTOR_WORKER_COUNT_KEY = "xnode.connector.worker_count";

	public static final String XNODE_CONNECTOR_REQUEST_TIMEOUT_KEY = "xnode.connector.request_timeout";

	public static final String XNODE_CONNECTOR_AUTHENTICATION_TIMEOUT_KEY = "xnode.connector.authentication_timeout";

	public static final String XNODE_CONNECTOR_TCP_BLOCKING_CLIENT_KEY = "xnode.connector.tcp.blocking_client";

	public static final String XNODE_CONNECTOR_TCP_NO_DELAY_KEY = "xnode.connector.tcp.no_delay";

	public static final String XNODE_CONNECTOR_TCP_KEEP_ALIVE_KEY = "xnode.connector.tcp.keep_alive";

	public static final String XNODE_CONNECTOR_TCP_REUSE_ADDRESS_KEY = "xnode.connector.tcp.reuse_address";

	public static final String XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB_KEY = "xnode.connector.tcp.json_decode_size_mb";

	public static final String XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT_KEY = "xnode.connector.tcp.netty.worker_count";

	// XNode DR start
	public static final String XNODE_DR_SYNC_ONSTARTUP_KEY = "xnode.dr.sync_on_startup";

	public static final String XNODE_DR_MIGRATE_LEGACY_CONF_STATUS_KEY = "xnode.dr.migrate_legacy_conf_status";

	public static final String XNODE_DR_MIGRATE_LEGACY_DATA_STATUS_KEY = "xnode.dr.migrate_legacy_data_status";

	public static final String XNODE_DR_ADD_DATA_THREAD_COUNT_KEY = "xnode.dr.add_data_thread_count";
	// XNode DR end

	// XNode settings start
	public final Setting<String> xnode_host = Setting
			.stringSetOnceSetting(XNODE_HOST_KEY, "localhost");

	/**
	 * Defaults are evaluated when the instance is constructed, not when a value is first read.
	 */
	public final Setting<String> xnode_location = Setting
			.stringSetOnceSetting(XNODE_LOCATION_KEY, "native");

	public final Setting<String> xnode_service_name = Setting
			.stringSetOnceSetting(XNODE_SERVICE_NAME_KEY, "CalvoDex ADAudit Plus - DataEngine XNode");

	public final Setting<String> xnode_connector_type = Setting
			.stringSetOnceSetting(XNODE_CONNECTOR_TYPE_KEY, "tcp");

	/**
	 * Username and password default to null, so readers must handle the case where no credential
	 * is configured. They are built with the plain factory, while host, port and the other
	 * connector fields use the set-once one.
	 */
	public final Setting<String> xnode_connector_username = Setting
			.stringSetting(XNODE_CONNECTOR_USERNAME_KEY, null);

	public final Setting<String> xnode_connector_password = Setting
			.stringSetting(XNODE_CONNECTOR_PASSWORD_KEY, null);

	public final Setting<Integer> xnode_connector_port = Setting
			.intSetOnceSetting(XNODE_CONNECTOR_PORT_KEY, 29118);

	/**
	 * The default scales with the processor count seen at construction; on 8 available processors
	 * it is 8 * 2 = 16 workers.
	 */
	public final Setting<Integer> xnode_connector_worker_count = Setting
			.intSetOnceSetting(XNODE_CONNECTOR_WORKER_COUNT_KEY, Runtime.getRuntime().availableProcessors() * 2);

	/**
	 * The request-timeout default is the product 60*60*1000 = 3,600,000, in the same unit the
	 * connector reads it, against 10000 for authentication below.
	 */
	public final Setting<Integer> xnode_connector_request_timeout = Setting
			.intSetOnceSetting(XNODE_CONNECTOR_REQUEST_TIMEOUT_KEY, 60*60*1000);

	public final Setting<Integer> xnode_connector_authentication_timeout = Setting
			.intSetOnceSetting(XNODE_CONNECTOR_AUTHENTICATION_TIMEOUT_KEY, 10000);

	public final Setting<Boolean> xnode_connector_tcp_blocking_client = Setting
			.boolSetOnceSetting(XNODE_CONNECTOR_TCP_BLOCKING_CLIENT_KEY, false);

	public final Setting<Boolean> xnode_connector_tcp_keep_alive = Setting
			.boolSetOnceSetting(XNODE_CONNECTOR_TCP_KEEP_ALIVE_KEY, true);

	public final Setting<Boolean> xnode_connector_tcp_no_delay = Setting
			.boolSetOnceSetting(XNODE_CONNECTOR_TCP_NO_DELAY_KEY, true);

	public final Setting<Boolean> xnode_connector_tcp_reuse_address = Setting
			.boolSetOnceSetting(XNODE_CONNECTOR_TCP_REUSE_ADDRESS_KEY, false);

	public final Setting<Integer> xnode_connector_tcp_json_decode_size_mb = Setting
			.intSetOnceSetting(XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB_KEY, 10);

	/**
	 * The Netty worker default follows the same rule as the connector worker count, so both start
	 * equal.
	 */
	public final Setting<Integer> xnode_connector_tcp_netty_worker_count = Setting
			.intSetOnceSetting(XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT_KEY, Runtime.getRuntime().availableProcessors() * 2);
	// XNode settings end

	// XNode DR start
	public final Setting<Boolean> xnode_dr_sync_onstartup = Setting
			.boolSetOnceSetting(XNODE_DR_SYNC_ONSTARTUP_KEY, true);

	/**
	 * Both legacy-migration status fields default to "success" and use the plain factory. Of the
	 * two, initDefaultSettings restores only the conf status.
	 */
	public final Setting<String> xnode_dr_migrate_legacy_conf_status = Setting
			.stringSetting(XNODE_DR_MIGRATE_LEGACY_CONF_STATUS_KEY, "success");

	public final Setting<String> xnode_dr_migrate_legacy_data_status = Setting
			.stringSetting(XNODE_DR_MIGRATE_LEGACY_DATA_STATUS_KEY, "success");

	/**
	 * The DR add-data thread count is a fixed default of 2 and does not scale with processors.
	 */
	public final Setting<Integer> xnode_dr_add_data_thread_count = Setting
			.intSetOnceSetting(XNODE_DR_ADD_DATA_THREAD_COUNT_KEY, 2);
	// XNode DR end

	public void initDefaultSettings() {
		// Both worker counts are recomputed from the processor count at call time rather than read
		// back with getDefaultValue. They differ from the field default only if the available
		// processors changed since construction.
		xnode_connector_worker_count.set(Runtime.getRuntime().availableProcessors() * 2);
		// The remaining calls restore the recorded defaults. Host, location, service name,
		// connector type, credentials, port, timeouts, JSON decode size, data-migration status and
		// DR thread count keep their current values.
		xnode_connector_tcp_blocking_client.set(xnode_connector_tcp_blocking_client.getDefaultValue());
		xnode_connector_tcp_keep_alive.set(xnode_connector_tcp_keep_alive.getDefaultValue());
		xnode_connector_tcp_no_delay.set(xnode_connector_tcp_no_delay.getDefaultValue());
		xnode_connector_tcp_reuse_address.set(xnode_connector_tcp_reuse_address.getDefaultValue());
		xnode_connector_tcp_netty_worker_count.set(Runtime.getRuntime().availableProcessors() * 2);
		xnode_dr_sync_onstartup.set(xnode_dr_sync_onstartup.getDefaultValue());
		xnode_dr_migrate_legacy_conf_status.set(xnode_dr_migrate_legacy_conf_status.getDefaultValue());
	}


}
