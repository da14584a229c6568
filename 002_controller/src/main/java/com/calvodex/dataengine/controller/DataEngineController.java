package com.calvodex.dataengine.controller;

import com.calvodex.dataengine.controller.engine.node.DENodes;

import org.json.JSONObject;

/**
 * Base of the engine controllers (XNodeController, ElasticController) that DE.build() creates. It
 * keeps the last state and notifications object the engine reported; null until one is set.
 */
public abstract class DataEngineController {

    /**
     * volatile, so a value set on one thread is seen by getters on other threads without locking.
     */
    private volatile JSONObject stateAndNotifications = null;

    protected DataEngineController() {
    }

    public abstract void create() throws Exception;

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract void destroy() throws Exception;

    public abstract JSONObject refreshStateAndNotifications();

    public abstract DENodes deNodes();

    public JSONObject getStateAndNotifications() {
        return stateAndNotifications;
    }

    /**
     * Replaces the whole object; callers that already got the previous one keep it.
     */
    protected void setStateAndNotifications(JSONObject stateAndNotifications) {
        this.stateAndNotifications = stateAndNotifications;
    }
}
