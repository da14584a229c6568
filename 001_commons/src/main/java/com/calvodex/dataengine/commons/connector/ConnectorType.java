package com.calvodex.dataengine.commons.connector;

/**
 * How a node is reached: JSON over TCP (XNode) or REST over HTTP (Elasticsearch).
 */
public enum ConnectorType {
    /**
     * Renaming a constant changes what name() gives and valueOf accepts.
     */
    TCP, REST
}
