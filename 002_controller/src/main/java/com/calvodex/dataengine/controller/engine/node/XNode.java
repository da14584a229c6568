/*
 * Represents one DataEngine XNode, built from indexed entries in the engine config file, and
 * tracks whether it is healthy. It also owns the node's TCP admin and DR call objects, its Windows
 * service handle and a per-node scheduler for connector tasks. start() probes the node's port,
 * starts the local service or waits for the node as needed, and records a health of GREEN, ORANGE
 * or RED. The health and notifications live in one shared JSON object, and downtime is measured
 * from the first time the node is seen as not GREEN. The update methods write single indexed
 * properties back to the config file and then mirror them into the in-memory settings.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.dataengine.commons.concurrent.CommonThreadFactory;
import com.calvodex.dataengine.commons.connector.ConnectorType;
import com.calvodex.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.commons.utils.WinServiceUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.connector.netcalls.XNodeTcpAdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.XNodeTcpDRNetCalls;
import com.calvodex.dataengine.controller.engine.node.winservice.WinServiceState;
import com.calvodex.dataengine.controller.engine.node.winservice.XNodeWinService;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.ConnectException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;

public class XNode implements DENode {

    private String nodeHost;
    private String location;
    private String serviceName;
    private boolean isLocal;

    /**
     * Holds "de_health" (GREEN, ORANGE or RED) and "de_notifications" (a JSON array).
     * setStateAndNotifications changes this object in place, while a refresh swaps in a new
     * object. A caller that kept an earlier reference will not see values from a later refresh.
     */
    private JSONObject stateAndNotifications;
    private ConnectorType connectorType;
    private int connectorPort;

    private XNodeTcpAdminNetCalls adminNetCalls;
    private XNodeTcpDRNetCalls drNetCalls;

    private XNodeWinService xnodeWinService;
    private XNodeSettings settings;

    //Specifies the index of XNodeSettings in config file
    private int index;

    //Connector thread pool scheduler
    private final ScheduledThreadPoolExecutor connectorScheduler;

    //Time from which the XNode is down
    private long downTimeFrom;

    /**
     * Holds the reason a start attempt did not reach GREEN. It is shown in the dialog or log at
     * the end of start(), and start() resets it to null.
     */
    private String nodeErrMsg = null;

    //To lock the config file
    private final Object confFileLock = new Object();

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * Only build() calls this constructor. It throws IllegalArgumentException when the configured
     * connector type is anything other than TCP, compared without regard to case.
     */
    private XNode (XNodeSettings settings, int index) {
        this.nodeHost = settings.xnode_host.value();
        this.location = settings.xnode_location.value();
        this.serviceName = settings.xnode_service_name.value();
        this.connectorPort = settings.xnode_connector_port.value();

        this.stateAndNotifications = new JSONObject()
                                            .put("de_health", "RED")
                                            .put("de_notifications", new JSONArray());

        // XNode Settings
        this.settings = settings;

        // Only these three literal host names count as local, compared without regard to case. A
        // host such as "::1" or the machine's own name is treated as remote, so start() will not
        // manage its service.
        this.isLocal = nodeHost.equalsIgnoreCase("localhost") ||
                        nodeHost.equalsIgnoreCase("local") || nodeHost.equalsIgnoreCase("127.0.0.1");
        this.xnodeWinService = new XNodeWinService (this);
        this.index = index;

        this.downTimeFrom = 0;

        // The pool size comes from the worker-count setting, and the thread names carry the host
        // so each node's workers can be told apart.
        this.connectorScheduler = new ScheduledThreadPoolExecutor (settings.xnode_connector_worker_count.value(),
                                                                    new CommonThreadFactory("xnode-connector-worker-" + nodeHost));
        // These policies make shutdown drop any delayed or periodic task still waiting. A task
        // that is cancelled is also taken out of the queue at once instead of staying there until
        // its delay runs out.
        this.connectorScheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.connectorScheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        this.connectorScheduler.setRemoveOnCancelPolicy(true);

        if (settings.xnode_connector_type.value().equalsIgnoreCase(ConnectorType.TCP.name())) {
            this.connectorType = ConnectorType.TCP;

            adminNetCalls = new XNodeTcpAdminNetCalls(this);
            drNetCalls = new XNodeTcpDRNetCalls(this);

            logSettings ();
        } else {
            throw new IllegalArgumentException("EXCEPTION : XNode connector type '" + settings.xnode_connector_type.value() + "' not supported!");
        }
    }

    @Override
    public String getNodeHost () { return nodeHost; }

    @Override
    public String getLocation () { return location; }

    @Override
    public String getServiceName () { return serviceName; }

    @Override
    public boolean isLocal () { return isLocal; }

    @Override
    public ConnectorType getConnectorType () { return connectorType; }

    @Override
    public int getConnectorPort () { return connectorPort; }

    @Override
    public XNodeTcpAdminNetCalls admin () { return adminNetCalls; }

    @Override
    public XNodeTcpDRNetCalls DR () { return drNetCalls; }

    @Override
    public XNodeWinService getWinService () { return xnodeWinService; }

    public XNodeSettings getSettings () { return settings; }

    @Override
    public JSONObject getStateAndNotifications () { return stateAndNotifications; }

    /**
     * Fetches the current state from the node over the admin connection. It also updates the
     * downtime, and falls back to RED when the fetch fails.
     */
    @Override
    public JSONObject refreshStateAndNotifications () {
        syncCurrentXNodeStateAndNotification ();
        return stateAndNotifications;
    }

    /**
     * Changes the shared JSON object in place, so any caller holding a reference from
     * getStateAndNotifications sees the new values.
     */
    public void setStateAndNotifications (String newState, JSONArray notifications) {
        stateAndNotifications.remove("de_health");
        stateAndNotifications.put("de_health", newState);

        stateAndNotifications.remove("de_notifications");
        stateAndNotifications.put("de_notifications", notifications);
    }

    /**
     * A missing "de_health" key counts as RED, and the comparison ignores case. For example,
     * checkState("red") is true for a freshly built node.
     */
    public boolean checkState (String state) {
        if (stateAndNotifications.optString("de_health", "RED").equalsIgnoreCase(state))
            return true;
        return false;
    }

    /**
     * The result is left in stateAndNotifications and nodeErrMsg instead of being returned. The
     * method throws only when probing, starting or the compatibility check raises an exception,
     * and it rethrows that exception after recording RED.
     */
    @Override
    public void start () throws Exception {
        setStateAndNotifications ("RED", new JSONArray());
        nodeErrMsg = null;

        try {
            LOGGER.log(Level.INFO, "DE XNode START :: STARTING DataEngine XNode @ {0}... ", getNodeHost());

            int portState = getXNodePortStatus ();
            LOGGER.log(Level.INFO, "DE XNode START :: XNode port state : {0}", portState);

            if (isLocal()) {
                LOGGER.log(Level.INFO, "DE XNode START :: XNode location : local");

                // Port state 0 means the connection was refused, so nothing is listening. The
                // service is started, and the method waits for GREEN only if the service then
                // reports RUNNING.
                if (portState == 0) {
                    LOGGER.log(Level.INFO, "DE XNode START :: XNode is not running! Going to start it...");
                    getWinService().start();

                    if (getWinService().getServiceState() == WinServiceState.RUNNING) {
                        if (retryAndCheckIfXNodeIsUp ())
                            setStateAndNotifications("GREEN", new JSONArray());
                    }

                } else if (portState == 1) {
                    // Port state 1 means something answered on the port but did not reply the way
                    // an XNode does. The node is left RED and the user is asked to free the port.
                    LOGGER.log(Level.INFO, "DE XNode START :: Unknown process is running in the XNode port {0}!!", getConnectorPort());
                    nodeErrMsg = "Unknown process is running in the XNode port " + getConnectorPort() + "!! Kindly stop it and restart the product.";

                } else if (portState == 2) {
                    LOGGER.log(Level.INFO, "DE XNode START :: Already XNode is running and is in expected state!");
                    getWinService().setServiceState(WinServiceState.RUNNING);
                    setStateAndNotifications("GREEN", new JSONArray());
                } else if (portState == 3 || portState == 4) {
                    LOGGER.log(Level.INFO, "DE XNode START :: Already XNode is running, but is not in expected state! Going to wait for expected state.");

                    if (retryAndCheckIfXNodeIsUp ()) {
                        setStateAndNotifications("GREEN", new JSONArray());
                        getWinService().setServiceState(WinServiceState.RUNNING);
                    }
                } else {
                    LOGGER.log(Level.INFO, "DE XNode START :: Can't determine the state of the XNode port {0}", getConnectorPort());
                    nodeErrMsg = "Can't determine the state of the XNode port " + getConnectorPort();
                }
            } else {
                // A remote node is never started from here. The method only waits for it to report
                // GREEN.
                LOGGER.log(Level.INFO, "DE XNode START :: XNode location : remote");

                if (retryAndCheckIfXNodeIsUp ()) {
                    getWinService().setServiceState(WinServiceState.RUNNING);
                    setStateAndNotifications("GREEN", new JSONArray());
                }
            }

            // validate the compatibility of the node
            if (checkState("GREEN")) {
                LOGGER.log(Level.INFO, "DE XNode START :: Checking if XNode is compatible...");
                // Runs only after GREEN is reached. An exception raised here whose message
                // contains "COMPATIBILITY" goes to the catch block without the error dialog.
                DE.admin().isNodeCompatible(this);
            }

            // Keeps any more specific message set above, and otherwise supplies a generic one.
            if ((checkState("RED") || checkState("ORANGE")) && nodeErrMsg == null)
                nodeErrMsg = "DataEngine XNode @ " + getNodeHost() + " is not in expected state!!";

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "DEXNode.start() : {0}", e.getMessage());

            setStateAndNotifications ("RED", new JSONArray());
            nodeErrMsg = "XNode.start() : " + e.getMessage();

            // The dialog is skipped for compatibility failures and when the wrapper runs as a
            // Windows service, where no user would see it.
            if (e.getMessage() != null && !e.getMessage().contains("COMPATIBILITY") &&
                    !WinServiceUtil.isWrapperRunningAsService (getWrapperConfFilePath (System.getProperty("product.home")))) {
                JOptionPane.showMessageDialog(null, "Unable to start DataEngine XNode \n" + nodeErrMsg, "Error", JOptionPane.ERROR_MESSAGE);
            }
            throw e;
        }

        // This report covers non-exception failures, such as a timeout or a busy port. It is
        // skipped when running as a service.
        if (!checkState("GREEN") &&
                !WinServiceUtil.isWrapperRunningAsService (getWrapperConfFilePath (System.getProperty("product.home")))) {
            // Without a display (headless JVM) the message goes to the log instead.
            if (GraphicsEnvironment.isHeadless()) {
                LOGGER.log(Level.SEVERE, "Unable to start DataEngine XNode : {0}", nodeErrMsg);
            } else {
                JOptionPane.showMessageDialog(null, "Unable to start DataEngine XNode \n" + nodeErrMsg, "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        // A start that leaves the node not GREEN begins the downtime clock here, if it is not
        // already running.
        updateDownTime();
        LOGGER.log(Level.INFO, "DE XNode START :: STATE of DataEngine XNode at startup [Host : {0}] [ State : {1}] [ ServiceState : {2}]",
                new Object[]{getNodeHost(), getStateAndNotifications().optString("de_health", "RED"),
                        getWinService().getServiceState()});
    }

    /**
     * Only a local node's Windows service is stopped; a remote XNode keeps running. shutdownNow
     * interrupts running connector tasks, and schedule() calls made after this are rejected by the
     * executor.
     */
    @Override
    public void stop () throws Exception {
        LOGGER.log(Level.INFO, "DE XNode STOP :: STOPPING DataEngine XNode @ {0}... ", getNodeHost());

        if (isLocal())
            getWinService().stop();

        connectorScheduler.shutdownNow();
        LOGGER.log(Level.INFO, "DE XNode STOP :: STOPPED DataEngine XNode @ {0}!", getNodeHost());
    }

    /**
     * Returns milliseconds of continuous downtime. For example, if the node went down at 1000 and
     * the clock now reads 4000, the result is 3000; it is 0 while the node is GREEN.
     */
    @Override
    public long getDownTime () {
        return downTimeFrom == 0 ? 0 : System.currentTimeMillis() - downTimeFrom;
    }

    /**
     * Runs a task once on this node's connector pool after the delay. It fails once stop() has
     * shut the pool down.
     */
    public ScheduledFuture schedule (Runnable task, long delay, TimeUnit unit) {
        return connectorScheduler.schedule(task, delay, unit);
    }

    /**
     * The three update methods share confFileLock, so writes from one XNode do not interleave
     * their load-update-save of the file. The lock belongs to this instance only, so writes from
     * different XNode objects to the same file are not serialized by it.
     */
    public void updateMigrateLegacyConfStatus (String status) throws Exception {
        synchronized (confFileLock) {
            final PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(
                    AdapEnvironment.DE_E_CONF_FILE.value().toAbsolutePath().toString(), false);

            // The key is prefixed with this node's index, for example index 1 gives
            // "1.xnode.dr.migrate_legacy_conf_status".
            propFileHandler.updateProperty(index + "." + "xnode.dr.migrate_legacy_conf_status", status);
            propFileHandler.saveFile();

            // The in-memory setting changes only after saveFile succeeds. If saving throws, the
            // settings keep their old value.
            this.settings.xnode_dr_migrate_legacy_conf_status.set(status);
        }
    }

    public void updateMigrateLegacyDataStatus (String status) throws Exception {
        synchronized (confFileLock) {
            final PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(
                    AdapEnvironment.DE_E_CONF_FILE.value().toAbsolutePath().toString(), false);

            // This uses the same indexed-key pattern as the conf status; the property file is
            // written first and the setting mirrored afterwards.
            propFileHandler.updateProperty(index + "." + "xnode.dr.migrate_legacy_data_status", status);
            propFileHandler.saveFile();

            this.settings.xnode_dr_migrate_legacy_data_status.set(status);
        }
    }

    public void updateConnectorPassword (String password) throws Exception {
        synchronized (confFileLock) {
            final PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(
                    AdapEnvironment.DE_E_CONF_FILE.value().toAbsolutePath().toString(), false);

            // Writes the new password to the config file under this node's indexed key, then
            // updates the in-memory setting.
            propFileHandler.updateProperty(index + "." + "xnode.connector.password", password);
            propFileHandler.saveFile();

            this.settings.xnode_connector_password.set(password);
        }
    }

    /**
     * Every key is read as "<index>.<key>", and a key that is missing falls back to that setting's
     * own default. For example, with index 2 the host comes from "2.xnode.host". The constructor
     * it calls throws when the connector type is not TCP.
     */
    public static XNode build (PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) {
        final XNodeSettings settings = new XNodeSettings();

        settings.xnode_host.set(propFileHandler.getString(index + "." +
                "xnode.host", settings.xnode_host.getDefaultValue()));
        settings.xnode_location.set(propFileHandler.getString(index + "." +
                "xnode.location", settings.xnode_location.getDefaultValue()));
        settings.xnode_service_name.set(propFileHandler.getString(index + "." +
                "xnode.service_name", settings.xnode_service_name.getDefaultValue()));

        settings.xnode_connector_type.set(propFileHandler.getString(index + "." +
                "xnode.connector.type", settings.xnode_connector_type.getDefaultValue()));
        settings.xnode_connector_port.set(propFileHandler.getInt(index + "." +
                "xnode.connector.port", settings.xnode_connector_port.getDefaultValue()));
        settings.xnode_connector_username.set(propFileHandler.getString(index + "." +
                "xnode.connector.username", settings.xnode_connector_username.getDefaultValue()));
        settings.xnode_connector_password.set(propFileHandler.getString(index + "." +
                "xnode.connector.password", settings.xnode_connector_password.getDefaultValue()));
        settings.xnode_connector_worker_count.set(propFileHandler.getInt(index + "." +
                "xnode.connector.worker_count", settings.xnode_connector_worker_count.getDefaultValue()));
        settings.xnode_connector_request_timeout.set(propFileHandler.getInt(index + "." +
                "xnode.connector.request_timeout", settings.xnode_connector_request_timeout.getDefaultValue()));
        settings.xnode_connector_authentication_timeout.set(propFileHandler.getInt(index + "." +
                "xnode.connector.authentication_timeout", settings.xnode_connector_authentication_timeout.getDefaultValue()));
        settings.xnode_connector_tcp_blocking_client.set(propFileHandler.getBoolean(index + "." +
                "xnode.connector.tcp.blocking_client", settings.xnode_connector_tcp_blocking_client.getDefaultValue()));
        settings.xnode_connector_tcp_keep_alive.set(propFileHandler.getBoolean(index + "." +
                "xnode.connector.tcp.keep_alive", settings.xnode_connector_tcp_keep_alive.getDefaultValue()));
        settings.xnode_connector_tcp_no_delay.set(propFileHandler.getBoolean(index + "." +
                "xnode.connector.tcp.no_delay", settings.xnode_connector_tcp_no_delay.getDefaultValue()));
        settings.xnode_connector_tcp_reuse_address.set(propFileHandler.getBoolean(index + "." +
                "xnode.connector.tcp.reuse_address", settings.xnode_connector_tcp_reuse_address.getDefaultValue()));
        settings.xnode_connector_tcp_netty_worker_count.set(propFileHandler.getInt(index + "." +
                "xnode.connector.tcp.netty.worker_count", settings.xnode_connector_tcp_netty_worker_count.getDefaultValue()));
        settings.xnode_connector_tcp_json_decode_size_mb.set(propFileHandler.getInt(index + "." +
                "xnode.connector.tcp.json_decode_size_mb", settings.xnode_connector_tcp_json_decode_size_mb.getDefaultValue()));

        settings.xnode_dr_sync_onstartup.set(propFileHandler.getBoolean(index + "." +
                "xnode.dr.sync_on_startup", settings.xnode_dr_sync_onstartup.getDefaultValue()));
        settings.xnode_dr_migrate_legacy_conf_status.set(propFileHandler.getString(index + "." +
                "xnode.dr.migrate_legacy_conf_status", settings.xnode_dr_migrate_legacy_conf_status.getDefaultValue()));
        settings.xnode_dr_migrate_legacy_data_status.set(propFileHandler.getString(index + "." +
                "xnode.dr.migrate_legacy_data_status", settings.xnode_dr_migrate_legacy_data_status.getDefaultValue()));
        settings.xnode_dr_add_data_thread_count.set(propFileHandler.getInt(index + "." +
                "xnode.dr.add_data_thread_count", settings.xnode_dr_add_data_thread_count.getDefaultValue()));

        return new XNode(settings, index);
    }

    /**
     * Maps the outcome of a single state fetch to a code. GREEN, ORANGE and RED give 2, 3 and 4,
     * and any other health string gives 5. A timeout, request error, forced close or bad JSON
     * gives 1, and "Connection refused" gives 0. Any other exception is rethrown to start().
     */
    private int getXNodePortStatus () throws Exception {
        int portState = 5;

        try {
            String deHealth = admin().fetchNodeState();

            if (deHealth.equalsIgnoreCase("GREEN")) {
                portState = 2;
            } else if (deHealth.equalsIgnoreCase("ORANGE")) {
                portState = 3;
            } else if (deHealth.equalsIgnoreCase("RED")) {
                portState = 4;
            }
        } catch (Exception e) {
            // Matching is done on substrings of the exception message. These cases mean a process
            // holds the port but did not answer like an XNode.
            if (e.getMessage().contains("listener timeout after waiting") ||
                    e.getMessage().contains("timed out after") ||
                    e.getMessage().contains("error while performing request") ||
                    e.getMessage().contains("existing connection was forcibly closed") ||
                    e.getMessage().contains("invalid JSON received")) {
                portState = 1;
            } else if (e.getMessage().contains("Connection refused")) {
                portState = 0;
            } else {
                throw e;
            }
        }

        return portState;
    }

    private void updateDownTime () {
        if (checkState("GREEN")) {
            downTimeFrom = 0;
        } else {
            if (downTimeFrom == 0)
                downTimeFrom = System.currentTimeMillis();
        }
    }

    /**
     * Any failure to fetch replaces the whole object with a new RED one. updateDownTime then runs
     * either way, so a failed refresh starts the downtime clock.
     */
    private void syncCurrentXNodeStateAndNotification () {
        try {
            stateAndNotifications = admin().fetchNodeStateAndNotifications();
        } catch (Exception e) {
            stateAndNotifications = new JSONObject()
                    .put("de_health", "RED")
                    .put("de_notifications", new JSONArray());
            LOGGER.log(Level.SEVERE, "EXCEPTION while getting DataEngine XNode state @ {0} :: {1}",
                    new Object[]{getNodeHost(), e.getMessage()});
            e.printStackTrace();
        }

        updateDownTime();
    }

    /**
     * Makes at most 60 fetches and sleeps one second after each non-GREEN reply or refused
     * connection, so it gives up after roughly a minute plus the request time. Any other exception
     * ends the loop at once and returns false.
     */
    private boolean retryAndCheckIfXNodeIsUp () {
        boolean isStatusExpected = false;

        try {
            //Retry every 1 second for the expected status, max 1 minute
            final int maxRetryCount = 60;
            int retryCount = 0;

            do {
                try {
                    String deHealth = admin().fetchNodeState();
                    isStatusExpected = deHealth.equalsIgnoreCase("GREEN");

                    if (!isStatusExpected)
                        Thread.sleep(1000);
                } catch (ConnectException ce) {
                    LOGGER.log(Level.WARNING, "CONNECT EXCEPTION while getting DataEngine XNode state, retrying again!");
                    Thread.sleep(1000);
                }
            } while (++retryCount < maxRetryCount && !isStatusExpected);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "EXCEPTION while getting DataEngine XNode state @ {0} :: {1}",
                    new Object[]{getNodeHost(), e.getMessage()});
            e.printStackTrace();
        }

        return isStatusExpected;
    }

    /**
     * A null product home falls back to "..". For example, a home of "/opt/de" with a "/"
     * separator gives "/opt/de/conf/wrapper.conf", and a null home gives "../conf/wrapper.conf".
     */
    private String getWrapperConfFilePath (String homeDir) {
        if (homeDir == null) {
            homeDir = "..";
        }
        return homeDir + File.separator + "conf" + File.separator + "wrapper.conf";
    }

    /**
     * Logs every loaded setting except the connector username and password, and is called once
     * from the constructor after the TCP calls are set up.
     */
    public void logSettings () {
        LOGGER.info(" ---------------------------------------------------------------------- ");
        LOGGER.info(" XNode '" + nodeHost + "' Settings :- ");
        LOGGER.info(" ---------------------------------------------------------------------- ");
        LOGGER.info(" # isLocal : " + isLocal);

        LOGGER.info(" # XNODE_HOST : " + settings.xnode_host.value());
        LOGGER.info(" # XNODE_LOCATION : " + settings.xnode_location.value());
        LOGGER.info(" # XNODE_SERVICE_NAME : " + settings.xnode_service_name.value());

        LOGGER.info(" # XNODE_CONNECTOR_TYPE : " + settings.xnode_connector_type.value());
        LOGGER.info(" # XNODE_CONNECTOR_PORT : " + settings.xnode_connector_port.value());
        LOGGER.info(" # XNODE_CONNECTOR_WORKER_COUNT : " + settings.xnode_connector_worker_count.value());
        LOGGER.info(" # XNODE_CONNECTOR_REQUEST_TIMEOUT : " + settings.xnode_connector_request_timeout.value());
        LOGGER.info(" # XNODE_CONNECTOR_AUTHENTICATION_TIMEOUT : " + settings.xnode_connector_authentication_timeout.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_BLOCKING_CLIENT : " + settings.xnode_connector_tcp_blocking_client.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_KEEP_ALIVE : " + settings.xnode_connector_tcp_keep_alive.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_NO_DELAY : " + settings.xnode_connector_tcp_no_delay.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_REUSE_ADDRESS : " + settings.xnode_connector_tcp_reuse_address.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT : " + settings.xnode_connector_tcp_netty_worker_count.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB : " + settings.xnode_connector_tcp_json_decode_size_mb.value());

        LOGGER.info(" # XNODE_DR_SYNC_ONSTARTUP : " + settings.xnode_dr_sync_onstartup.value());
        LOGGER.info(" # XNODE_DR_MIGRATE_LEGACY_CONF_STATUS : " + settings.xnode_dr_migrate_legacy_conf_status.value());
        LOGGER.info(" # XNODE_DR_MIGRATE_LEGACY_DATA_STATUS : " + settings.xnode_dr_migrate_legacy_data_status.value());
        LOGGER.info(" # XNODE_DR_ADD_DATA_THREAD_COUNT : " + settings.xnode_dr_add_data_thread_count.value());
        LOGGER.info(" ---------------------------------------------------------------------- ");
    }
}
