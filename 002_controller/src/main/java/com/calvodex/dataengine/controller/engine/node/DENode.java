package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.dataengine.commons.connector.ConnectorType;
import com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.DRNetCalls;
import com.calvodex.dataengine.controller.engine.node.winservice.DENodeWinService;

import org.json.JSONObject;

/**
 * DataEngine Node interface which contains Node's info
 */
public interface DENode {

    // DataEngine Node State
    public static final String STATE_GREEN = "GREEN";
    /**
     * Used when only some nodes of a cluster are running.
     */
    public static final String STATE_ORANGE = "ORANGE";
    /**
     * Used when no node is running.
     */
    public static final String STATE_RED = "RED";


    /**
     * Start DataEngine Node
     */
    public void start() throws Exception;

    /**
     * Stop DataEngine Node
     */
    public void stop() throws Exception;

    /**
     * Get DataEngine Node Host
     * @return Host
     */
    public String getNodeHost();

    /**
     * Get DataEngine Node Location
     * @return Location
     */
    public String getLocation();

    /**
     * Get DataEngine Node Service Name
     * @return Service Name
     */
    public String getServiceName();

    /**
     * Check if DataEngine Node is local.
     * @return true/false
     */
    public boolean isLocal();

    /**
     * Get DataEngine Node Connector Type
     * @return Connector Type
     */
    public ConnectorType getConnectorType();

    /**
     * Get DataEngine Node Connector Port
     * @return Connector Port
     */
    public int getConnectorPort();

    /**
     * Get AdminNetCalls to perform Admin operations on DataEngine Node
     * @return Admin NetCalls
     */
    public AdminNetCalls admin();


    /**
     * Get DRNetCalls to perform DR operations on DataEngine Node
     * @return DR NetCalls
     */
    public DRNetCalls DR();


    /**
     * Get DataEngine Service handler of DataEngine Node
     * @return Service handler
     */
    public DENodeWinService getWinService();


    /**
     * Get Status Obj of DataEngine Node
     * @return Status Obj
     */
    public JSONObject getStateAndNotifications();


    /**
     * Refresh Status Obj of DataEngine Node
     * @return Status Obj
     */
    public JSONObject refreshStateAndNotifications();


    /**
     * Returns the total downtime for resources against the data engine node
     * @return Down time
     */
    public long getDownTime();
}
