/*
 * Defines the lifecycle a store backend must offer: startup, normal and compacting shutdown,
 * connection supply, and the two shutdown-state flags.
 */
package com.calvodex.dataengine.xnode.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBAdapter {
    boolean initialize() throws SQLException;
    boolean shutdown() throws SQLException;
    boolean shutdownCompact() throws Exception;
    Connection getConnection() throws SQLException;
    boolean isShuttingDown();
    boolean isCompactShuttingDown();
}
