package com.calvodex.dataengine.controller.engine.node.winservice;

import com.calvodex.dataengine.controller.engine.node.DENode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts, stops and queries a node's Windows service, by the service name configured for the
 * node, with the "sc" command. getServiceState() returns the state last seen by start()/stop(), or
 * the one set by setServiceState(); it starts as UNKNOWN.
 */
public abstract class DENodeWinService {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    // Polling after "sc start"/"sc stop": every second, at most one minute
    private static final int MAX_POLL_COUNT = 60;
    private static final long POLL_INTERVAL_MS = 1000;

    private final DENode node;
    /**
     * volatile, so a state set on one thread is seen by readers on others.
     */
    private volatile WinServiceState serviceState = WinServiceState.UNKNOWN;

    protected DENodeWinService(DENode node) {
        this.node = node;
    }

    /**
     * Runs "sc start" and waits until the service reports RUNNING, or the wait ends.
     */
    public void start() throws Exception {
        LOGGER.log(Level.INFO, "Starting service ''{0}''...", node.getServiceName());
        runSc("start");
        // A start that times out or fails does not throw; the recorded state is the last one sc
        // reported, or UNKNOWN.
        setServiceState(waitForState(WinServiceState.RUNNING));
        LOGGER.log(Level.INFO, "Service ''{0}'' state : {1}", new Object[]{node.getServiceName(), serviceState});
    }

    /**
     * Runs "sc stop" and waits until the service reports STOPPED, or the wait ends.
     */
    public void stop() throws Exception {
        LOGGER.log(Level.INFO, "Stopping service ''{0}''...", node.getServiceName());
        runSc("stop");
        setServiceState(waitForState(WinServiceState.STOPPED));
        LOGGER.log(Level.INFO, "Service ''{0}'' state : {1}", new Object[]{node.getServiceName(), serviceState});
    }

    public WinServiceState getServiceState() {
        return serviceState;
    }

    public void setServiceState(WinServiceState serviceState) {
        this.serviceState = serviceState;
    }

    /**
     * Polls "sc query" until the expected state is reported. Stops early on UNKNOWN, since a
     * service sc cannot query never reaches it. Returns the last state seen.
     */
    private WinServiceState waitForState(WinServiceState expectedState) throws Exception {
        WinServiceState state = queryState();
        int pollCount = 0;
        // ++pollCount < 60 allows at most 59 sleeps: 60 queries over about 59 seconds, then the
        // last state is returned as is.
        while (state != expectedState && state != WinServiceState.UNKNOWN && ++pollCount < MAX_POLL_COUNT) {
            Thread.sleep(POLL_INTERVAL_MS);
            state = queryState();
        }
        return state;
    }

    /**
     * Reads the STATE line of "sc query", e.g. "STATE : 4  RUNNING".
     */
    private WinServiceState queryState() throws Exception {
        for (String line : runSc("query").split("\\R")) {
            if (line.trim().startsWith("STATE")) {
                String[] tokens = line.trim().split("\\s+");
                // The last token is the name, e.g. "RUNNING"; it must equal a WinServiceState name
                // exactly, case included.
                String stateName = tokens[tokens.length - 1];
                for (WinServiceState state : WinServiceState.values()) {
                    if (state.name().equals(stateName)) {
                        return state;
                    }
                }
                // Only the first STATE line counts; an unknown name yields UNKNOWN, which ends
                // waitForState.
                return WinServiceState.UNKNOWN;
            }
        }
        return WinServiceState.UNKNOWN;
    }

    /**
     * Runs sc with the service name as its own argument, so the name is passed quoted and cannot
     * add arguments. Returns sc's output; sc reports its own failures in that output.
     */
    private String runSc(String command) throws Exception {
        // Merging stderr into stdout gives one stream to drain, so sc cannot block on a full error
        // pipe.
        Process process = new ProcessBuilder("sc", command, node.getServiceName()).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            String line;
            while ((line = in.readLine()) != null) {
                output.append(line).append(System.lineSeparator());
            }
        }
        // Waits only after the output is read to its end; the exit code is not used.
        process.waitFor();
        LOGGER.log(Level.FINE, "sc {0} \"{1}\" : {2}", new Object[]{command, node.getServiceName(), output});
        return output.toString();
    }
}
