package com.calvodex.dataengine.controller.engine.node.winservice;

/**
 * State of a node's Windows service, as "sc query" names it in its STATE line. UNKNOWN stands for
 * any other state, and for a service sc cannot query (e.g. not installed).
 */
public enum WinServiceState {
    /**
     * Keep these names identical to the STATE words sc prints.
     */
    STOPPED,
    START_PENDING,
    STOP_PENDING,
    RUNNING,
    UNKNOWN
}
