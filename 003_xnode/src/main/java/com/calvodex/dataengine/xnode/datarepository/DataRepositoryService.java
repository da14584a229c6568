/*
 * Maps the DEService lifecycle onto the static DataRepositoryManager: start initialises it and
 * sets GREEN or RED from the result, while stop, close and fail each set RED first and then call
 * the manager, so health is RED even when that call fails or throws.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.commons.utils.HealthState;

/**
 * Service wrapper around the static DataRepositoryManager. It sits in the manager's package
 * because initDataRepositoryManager is protected.
 */
public class DataRepositoryService extends DEService {

    @Override
    protected boolean doStart() throws Exception {
        boolean status = DataRepositoryManager.initDataRepositoryManager();
        setHealth(status ? HealthState.GREEN : HealthState.RED);
        return status;
    }

    @Override
    protected boolean doStop() throws Exception {
        setHealth(HealthState.RED);
        return DataRepositoryManager.stopDataRepositories();
    }

    @Override
    protected boolean doClose() throws Exception {
        setHealth(HealthState.RED);
        return DataRepositoryManager.closeDataRepositories();
    }

    @Override
    protected boolean doFail() throws Exception {
        // Fail takes the stop path and does not close, so the repositories are stopped but left
        // open.
        setHealth(HealthState.RED);
        return DataRepositoryManager.stopDataRepositories();
    }
}
