/*
 * Lists each scheduler to run, giving its Quartz properties file and its JSON jobs file, both
 * resolved under the scheduler config directory. SchedulerService creates, loads and starts one
 * scheduler for each constant.
 */
package com.calvodex.dataengine.xnode.scheduler;

import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.io.File;

public enum SchedulerType {

    COMMON_ROUTINE {
        @Override
        public File confFile() {
            return Environment.XNODE_SCHEDULER_CONF_DIR.value().resolve("common-routine.conf").toFile();
        }

        @Override
        public File jobsFile() {
            return Environment.XNODE_SCHEDULER_CONF_DIR.value().resolve("common-routine-jobs.json").toFile();
        }
    },
    ;

    public abstract File confFile();

    public abstract File jobsFile();
}
