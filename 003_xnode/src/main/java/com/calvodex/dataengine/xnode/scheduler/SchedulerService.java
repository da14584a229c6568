/*
 * Runs the node's Quartz schedulers as a managed service with a health state. On start it creates
 * one scheduler for each SchedulerType from that type's properties file, loads its jobs and cron
 * triggers from the matching JSON file, starts it and keeps it in schedulerMap. Stop and close
 * shut down every scheduler in that map and set health to RED. reschedule changes the cron
 * expression of the archive job's trigger while the node runs. Start must run first, or reschedule
 * finds no scheduler and returns false.
 */
package com.calvodex.dataengine.xnode.scheduler;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.commons.utils.HealthState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.CronTriggerImpl;

public class SchedulerService extends DEService {

    private static final Logger LOGGER = LogManager.getLogger("org.quartz");

    private HashMap<SchedulerType, Scheduler> schedulerMap = new HashMap<>();

    protected boolean doStart() throws Exception {

        boolean status = true;

        try {

            schedulerMap = new HashMap<>();

            for (SchedulerType schedulerType : SchedulerType.values()) {

                // Each type gets its own factory built from its own properties file, so each
                // scheduler carries separate settings.
                Scheduler scheduler = new StdSchedulerFactory(schedulerType.confFile().getAbsolutePath()).getScheduler();

                // Stored at once, so stop and close shut it down even when its job list fails to
                // load below.
                schedulerMap.put(schedulerType, scheduler);

                scheduler = buildScheduler(scheduler, schedulerType.jobsFile());

                // Started only after all of its jobs are scheduled, so no trigger fires while the
                // job list is still loading.
                scheduler.start();

            }
            setHealth(HealthState.GREEN);

            return status;

        } catch (Throwable e) {
            setHealth(HealthState.RED);
            status = false;
            LOGGER.error("EXCEPTION : Unable to start SchedulerService service : " + e.getMessage());
            // The health is set to RED and the error is rethrown to the caller; schedulers already
            // created by then stay in the map until stop or close shuts them down.
            throw e;
        }
    }

    protected boolean doStop() {

        String schedulerName = null;

        // Every scheduler is tried even when one fails to shut down. The name is read first so the
        // error log can say which scheduler failed, and the method still returns true and sets
        // health to RED.
        for (Scheduler scheduler : schedulerMap.values()) {

            try {
                schedulerName = scheduler.getSchedulerName();
                scheduler.shutdown();
            } catch (SchedulerException e) {
                LOGGER.error("EXCEPTION : Unable to stop Scheduler - " + schedulerName + ", Err : " + e.getMessage());
                e.printStackTrace();
            }
        }
        setHealth(HealthState.RED);
        LOGGER.info("STOPPING SchedulerService, isStopped : true");
        return true;
    }

    protected boolean doClose() {
        String schedulerName = null;
        for (Scheduler scheduler : schedulerMap.values()) {

            try {
                schedulerName = scheduler.getSchedulerName();
                // Skips any scheduler that stop already shut down, so calling close after stop
                // does not shut it down twice.
                if (!scheduler.isShutdown()) {
                    scheduler.shutdown();
                }
            } catch (SchedulerException e) {
                LOGGER.error("EXCEPTION : Unable to close Scheduler - " + schedulerName + ", Err : " + e.getMessage());
                e.printStackTrace();
            }
        }
        setHealth(HealthState.RED);
        LOGGER.info("CLOSING SchedulerService, isClosed : true");
        return true;
    }

    protected boolean doFail() {
        setHealth(HealthState.RED);
        return true;
    }

    /**
     * Reads the jobs file as UTF-8 JSON. It has an optional boolean deleteJobsAndTriggers (default
     * false) and a required schedule array. Each entry holds a job object (jobClass, name, group)
     * and a trigger object (name, group, and a cron object with cronExpression and
     * misfireInstruction). A missing key, an unknown class, a class that is not a Quartz Job or a
     * bad cron expression throws and aborts the start.
     */
    private static Scheduler buildScheduler(Scheduler scheduler, File jobsFile) throws Exception {

        String jsonString = new String(Files.readAllBytes(Paths.get(jobsFile.getAbsolutePath())), StandardCharsets.UTF_8);

        JSONObject scheduleContentJson = new JSONObject(jsonString);

        // Clearing first lets the file be applied again when the job store already holds jobs or
        // triggers under the same keys, which scheduleJob would otherwise reject.
        if (scheduleContentJson.optBoolean("deleteJobsAndTriggers", false)) {
            deleteAllJobsAndTriggers(scheduler);
        }

        JSONArray scheduleList = scheduleContentJson.getJSONArray("schedule");

        for (int i = 0; i < scheduleList.length(); i++) {

            JSONObject scheduleObject = scheduleList.getJSONObject(i);

            JSONObject job = scheduleObject.getJSONObject("job");

            JobDetail jobDetail = JobBuilder.newJob(Class.forName(job.getString("jobClass")).asSubclass(Job.class)).withIdentity(job.getString("name"), job.getString("group")).build();

            JSONObject triggerDetail = scheduleObject.getJSONObject("trigger");

            JSONObject cronDetail = triggerDetail.getJSONObject("cron");

            CronScheduleBuilder cron = CronScheduleBuilder.cronSchedule(cronDetail.getString("cronExpression"));

            cron = setCronMisFireinstruction(cron, cronDetail.getString("misfireInstruction"));

            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(triggerDetail.getString("name"), triggerDetail.getString("group")).withSchedule(cron).build();

            scheduler.scheduleJob(jobDetail, trigger);
        }

        return scheduler;
    }

    /**
     * Applies only MISFIRE_INSTRUCTION_DO_NOTHING. Any other string is logged, and the builder
     * keeps its default misfire handling.
     */
    private static CronScheduleBuilder setCronMisFireinstruction(CronScheduleBuilder cron, String misfireInstruction) {

        if (misfireInstruction.equals("MISFIRE_INSTRUCTION_DO_NOTHING")) {
            cron = cron.withMisfireHandlingInstructionDoNothing();
        } else {
            LOGGER.info("UnHandled Misfire_Instruction - " + misfireInstruction);
        }
        return cron;
    }

    private static void deleteAllJobsAndTriggers(Scheduler scheduler) throws SchedulerException {
        // Delete all jobs
        for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
            scheduler.deleteJob(jobKey);
            LOGGER.info("DELETED job: " + jobKey);
        }

        // Unschedule all triggers
        for (TriggerKey triggerKey : scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup())) {
            scheduler.unscheduleJob(triggerKey);
            LOGGER.info("DELETED trigger: " + triggerKey);
        }
    }

    /**
     * Replaces the cron expression of ArchiveJobTrigger in the CommonJobs group on the
     * COMMON_ROUTINE scheduler and returns true when that works. A missing scheduler or trigger
     * fails on first use, and an invalid expression makes setCronExpression throw. Either way the
     * exception is caught inside the try and the method returns false.
     */
    public boolean reschedule(String cronExpression) {
        boolean status = true;
        Scheduler scheduler = schedulerMap.get(SchedulerType.COMMON_ROUTINE);
        LOGGER.info("RESCHEDULING SchedulerService and updating cron trigger :: " + cronExpression);
        try {
            TriggerKey triggerKey = new TriggerKey(SchedulerJob.ARCHIVE_JOB.triggerName(), SchedulerJob.ARCHIVE_JOB.jobGroupName());
            CronTriggerImpl trigger = (CronTriggerImpl) scheduler.getTrigger(triggerKey);
            trigger.setCronExpression(cronExpression);
            // rescheduleJob stores the changed trigger under the same key and returns its next
            // fire time.
            Date nextFireTime = scheduler.rescheduleJob(triggerKey, trigger);
            LOGGER.info("RESCHEDULED SchedulerService nextFireTime :: " + nextFireTime);
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        }

        return status;
    }
}
