/*
 * Maps each DEService lifecycle step onto the matching static DBManager call and sets health from
 * it, GREEN only after a successful start.
 */
package com.calvodex.dataengine.xnode.database;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.commons.utils.HealthState;

/**
 * Service wrapper around the static DBManager.
 */
public class DBService extends DEService {

    @Override
    protected boolean doStart() throws Exception {
        boolean status = DBManager.start();
        setHealth(status ? HealthState.GREEN : HealthState.RED);
        return status;
    }

    @Override
    protected boolean doStop() throws Exception {
        // Health turns RED before the manager call, so it stays RED even when that call returns
        // false or throws.
        setHealth(HealthState.RED);
        return DBManager.stop();
    }

    @Override
    protected boolean doClose() throws Exception {
        setHealth(HealthState.RED);
        return DBManager.close();
    }

    @Override
    protected boolean doFail() throws Exception {
        setHealth(HealthState.RED);
        return DBManager.fail();
    }
}
