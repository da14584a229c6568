/*
 * Holds the node's connector settings: listening mode and port, login credentials, whether remote
 * requests are accepted, and the TCP socket and Netty worker options. Each setting is a conf key
 * with a typed default.
 */
package com.calvodex.dataengine.xnode.connector;

import com.calvodex.dataengine.commons.connector.ConnectorType;
import com.calvodex.dataengine.commons.utils.Setting;

/**
 * Keys and defaults for the xnode connector settings. All are set once at startup except the
 * password, which can be replaced at runtime (Environment.updateConnectorPassword).
 */
public interface ConnectorSettings
{
    /**
     * The default mode is TCP.
     */
    Setting<ConnectorType> XNODE_CONNECTOR_MODE_1 = Setting.connectorTypeSetOnceSetting("xnode.connector.mode_1", ConnectorType.TCP);

    /**
     * The default port is 29118; LiveNode.xnodeHome rewrites exactly this key in the shipped conf
     * to a free port.
     */
    Setting<Integer> XNODE_CONNECTOR_PORT = Setting.intSetOnceSetting("xnode.connector.port", 29118);
    /**
     * Both credentials default to null, so a conf that does not set them leaves them null.
     */
    Setting<String> XNODE_CONNECTOR_USERNAME = Setting.stringSetOnceSetting("xnode.connector.username", null);
    Setting<String> XNODE_CONNECTOR_PASSWORD = Setting.stringSetting("xnode.connector.password", null);
    /**
     * Off by default unless the conf enables it.
     */
    Setting<Boolean> XNODE_CONNECTOR_ACCEPT_REMOTE_REQUEST = Setting.boolSetOnceSetting("xnode.connector.accept_remote_request", false);

    Setting<Boolean> XNODE_CONNECTOR_TCP_KEEP_ALIVE = Setting.boolSetOnceSetting("xnode.connector.tcp.keep_alive", true);
    Setting<Boolean> XNODE_CONNECTOR_TCP_NO_DELAY = Setting.boolSetOnceSetting("xnode.connector.tcp.no_delay", true);
    Setting<Boolean> XNODE_CONNECTOR_TCP_BLOCKING_SERVER = Setting.boolSetOnceSetting("xnode.connector.tcp.blocking_server", false);
    Setting<Boolean> XNODE_CONNECTOR_TCP_REUSE_ADDRESS = Setting.boolSetOnceSetting("xnode.connector.tcp.reuse_address", false);
    /**
     * Milliseconds.
     */
    Setting<Integer> XNODE_CONNECTOR_TCP_CONNECT_TIMEOUT = Setting.intSetOnceSetting("xnode.connector.tcp.connect_timeout", 30000);
    /**
     * The default depends on the machine: 8 available processors give 16 workers, and the value is
     * computed once when the interface is initialised.
     */
    Setting<Integer> XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT = Setting.intSetOnceSetting("xnode.connector.tcp.netty.worker_count", Runtime.getRuntime().availableProcessors() * 2);
    /**
     * Largest JSON frame accepted, in MiB.
     */
    Setting<Integer> XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB = Setting.intSetOnceSetting("xnode.connector.tcp.json_decode_size_mb", 10);
}
