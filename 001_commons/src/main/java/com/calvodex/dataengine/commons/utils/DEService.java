package com.calvodex.dataengine.commons.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lifecycle of a service: start, stop and close call the subclass's doStart, doStop and doClose and
 * report false instead of throwing; a failed start also calls doFail. The health is kept here and
 * set by the subclass.
 */
public abstract class DEService {

    private static final Logger LOGGER = LogManager.getLogger("XNode");

    /**
     * Starts RED and changes only through setHealth. It is volatile, so health() called from other
     * threads sees the latest value.
     */
    private volatile HealthState health = HealthState.RED;

    protected DEService() {
    }

    public boolean start() {
        boolean status = false;
        try {
            status = doStart();
        } catch (Throwable e) {
            LOGGER.error("EXCEPTION : Unable to start " + getClass().getSimpleName() + " : " + e, e);
        }
        // doFail runs both when doStart returns false and when it throws. A failure inside doFail
        // is only logged.
        if (!status) {
            try {
                doFail();
            } catch (Throwable e) {
                LOGGER.error("EXCEPTION : " + getClass().getSimpleName() + " failure handling : " + e, e);
            }
        }
        return status;
    }

    public boolean stop() {
        try {
            // Unlike start, a failed stop or close does not call doFail.
            return doStop();
        } catch (Throwable e) {
            LOGGER.error("EXCEPTION : Unable to stop " + getClass().getSimpleName() + " : " + e, e);
            return false;
        }
    }

    public boolean close() {
        try {
            return doClose();
        } catch (Throwable e) {
            LOGGER.error("EXCEPTION : Unable to close " + getClass().getSimpleName() + " : " + e, e);
            return false;
        }
    }

    public HealthState health() {
        return health;
    }

    protected void setHealth(HealthState health) {
        this.health = health;
    }

    protected abstract boolean doStart() throws Exception;

    protected abstract boolean doStop() throws Exception;

    protected abstract boolean doClose() throws Exception;

    protected abstract boolean doFail() throws Exception;
}
