/*
 * Static facade over one store adapter, chosen from configuration when the class loads; callers
 * start, stop or compact the store and borrow connections through it. Connection requests and
 * stops poll once per second while a compacting shutdown runs. Once a normal shutdown has begun,
 * connection requests get null instead of a connection.
 */
package com.calvodex.dataengine.xnode.database;

import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBManager {

    private static DBAdapter dbAdapter;
    private static final Logger LOGGER = LogManager.getLogger("XNode");

    static {
        // Only the value hsqldb, in any letter case, is accepted. Any other value, or a failure
        // inside the adapter constructor such as a failed restore, becomes an
        // ExceptionInInitializerError, which leaves the class unusable.
        try {
            String xnodeStoreDbAdapter = Environment.XNODE_DB_STORE_DBADAPTER.value();
            if (xnodeStoreDbAdapter.equalsIgnoreCase("hsqldb")) {
                dbAdapter = new HsqlDBAdapter();
            } else {
                throw new Exception("DB Adapter '"+ xnodeStoreDbAdapter +"'not supported!");
            }
        } catch(Exception ex){
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static boolean start() throws SQLException {
        return dbAdapter.initialize();
    }

    /**
     * Polls every second until any compact shutdown has finished, then runs the adapter's normal
     * shutdown, which also marks it as shutting down so later connection requests get null.
     */
    public static boolean stop() throws SQLException {
        while(dbAdapter.isCompactShuttingDown()){
            try {
                Thread.sleep(1000);
            } catch(Exception ex){
                LOGGER.error("EXCEPTION :: Requesting store connection during DB compact shutdown request!");
                ex.printStackTrace();
            }
        }
        return dbAdapter.shutdown();
    }

    public static boolean close() throws SQLException {
        return true;
    }

    /**
     * Same wait-then-shutdown sequence as stop.
     */
    public static boolean fail() throws SQLException {
        while(dbAdapter.isCompactShuttingDown()){
            try {
                Thread.sleep(1000);
            } catch(Exception ex){
                LOGGER.error("EXCEPTION :: Requesting store connection during DB compact shutdown request!");
                ex.printStackTrace();
            }
        }
        return dbAdapter.shutdown();
    }

    /**
     * Compaction is only requested from the HSQLDB adapter, and it is refused with a logged error
     * once a normal shutdown has begun.
     */
    public static void writeCompact() throws Exception {
        if (dbAdapter instanceof HsqlDBAdapter) {
            if(dbAdapter.isShuttingDown()){
                LOGGER.error("EXCEPTION :: Requesting store connection after DB shutdown request!");
            } else {
                dbAdapter.shutdownCompact();
            }
        }
    }
    
    /**
     * After shutdown begins this returns null rather than throwing; during a compact shutdown the
     * caller blocks, checking once a second.
     */
    public static Connection getStoreConnection() throws SQLException {
        if(dbAdapter.isShuttingDown()){
            LOGGER.error("EXCEPTION :: Requesting store connection after DB shutdown request!");
            return null;
        } else {
            while(dbAdapter.isCompactShuttingDown()){
                try {
                    Thread.sleep(1000);
                } catch(Exception ex){
                    LOGGER.error("EXCEPTION :: Requesting store connection during DB compact shutdown request!");
                    ex.printStackTrace();
                }
            }
            return dbAdapter.getConnection();
        }
    }
}
