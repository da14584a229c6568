/*
 * Supplies the Quartz trigger name and job group for each known job, from which callers build a
 * TriggerKey. These names must match a trigger entry in the scheduler jobs file for a lookup to
 * find the trigger.
 */
package com.calvodex.dataengine.xnode.scheduler;

public enum SchedulerJob {

    ARCHIVE_JOB {
        @Override
        public String triggerName() {
            return "ArchiveJobTrigger";
        }

        @Override
        public String jobGroupName() {
            return "CommonJobs";
        }
    },
    DRBLOCKREPAIR_JOB {
        @Override
        public String triggerName() {
            return "DRBlockRepairJobTrigger";
        }

        @Override
        public String jobGroupName() {
            return "CommonJobs";
        }
    },
    ;

    public abstract String triggerName();

    public abstract String jobGroupName();
}
