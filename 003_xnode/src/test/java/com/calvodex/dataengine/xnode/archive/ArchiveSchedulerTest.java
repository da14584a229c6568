/*
 * Drives the node's Quartz scheduler, looked up by name, to check how the routine jobs are
 * scheduled and run. dr_archive_scheduler_sync with interval 5 must move the ArchiveJobTrigger
 * hour from 2 to 5, both in common-routine-jobs.json and in the live trigger. runOnce then fires
 * DRBlockRepairJob and ArchiveJob on demand and waits for each to finish. The repair job must
 * write the first backup under dbBackup and leave the COLD block and its rows in place. The
 * archive job must then freeze that block.
 */
package com.calvodex.dataengine.xnode.archive;

import static com.calvodex.dataengine.xnode.archive.ArchiveRepo.OLD_ROWS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

class ArchiveSchedulerTest {

    /** The node's Quartz scheduler, named in conf/scheduler/common-routine.conf. */
    private static Scheduler scheduler() {
        // lookup gives null when no scheduler has that name, so every caller would then throw
        // NullPointerException.
        return SchedulerRepository.getInstance().lookup("XNodeCommonRoutine");
    }

    /** Fires the job once through the scheduler and waits until it has run. */
    private static void runOnce(String jobName) throws Exception {
        JobKey key = new JobKey(jobName, "CommonJobs");
        CountDownLatch done = new CountDownLatch(1);
        // The listener matches only this job's key, so other jobs finishing cannot release the
        // latch. It is added before triggerJob so the run cannot complete unseen.
        scheduler().getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                // Listener names must be unique in the scheduler, so each job gets its own.
                return "test-" + jobName;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
                // Quartz calls this after the job ran, also when the job threw, so a failing job
                // releases the latch too.
                done.countDown();
            }
        }, KeyMatcher.keyEquals(key));
        scheduler().triggerJob(key);
        // The job has up to 60 seconds to finish.
        assertTrue(done.await(60, TimeUnit.SECONDS), jobName + " did not run");
    }

    private static String archiveCron() throws Exception {
        File jobs = XNodeTestSupport.home.resolve("conf/scheduler/common-routine-jobs.json").toFile();
        // Each schedule entry carries a trigger object with a name and a cron expression.
        JSONArray schedule = new JSONObject(new String(Files.readAllBytes(jobs.toPath()), StandardCharsets.UTF_8)).getJSONArray("schedule");
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject trigger = schedule.getJSONObject(i).getJSONObject("trigger");
            if (trigger.getString("name").equals("ArchiveJobTrigger")) {
                return trigger.getJSONObject("cron").getString("cronExpression");
            }
        }
        throw new AssertionError("no ArchiveJobTrigger in " + schedule);
    }

    @Test
    void reschedulesTheArchiveJobAndRunsBothJobsThroughTheScheduler() throws Exception {
        XNodeTestSupport.startNode();
        try (Session session = XNodeTestSupport.session()) {
            // Quartz cron fields are second, minute, hour, day of month, month, day of week and
            // year, so this fires daily at 02:00.
            assertEquals("0 0 2 ? * * *", archiveCron());
            ArchiveRepo.ok(session.call(new JSONObject().put("action", "dr:/dr_archive_scheduler_sync").put("dr_archive_scheduler_interval", 5)));
            // The interval value 5 shows up as the hour field of the rewritten expression.
            assertEquals("0 0 5 ? * * *", archiveCron());
            CronTrigger trigger = (CronTrigger) scheduler().getTrigger(new TriggerKey("ArchiveJobTrigger", "CommonJobs"));
            // The live trigger must match the file, so the new schedule takes effect without a
            // restart.
            assertEquals("0 0 5 ? * * *", trigger.getCronExpression());

            ArchiveRepo.create(session, "routine", -1);
            ArchiveRepo.add(session, "routine", OLD_ROWS);
            String block = ArchiveRepo.coldBlock(session, "routine");

            // the node started on a fresh home, so the compaction's backup is the first one
            File backups = XNodeTestSupport.home.resolve("dbBackup").toFile();
            assertFalse(backups.exists());
            runOnce("DRBlockRepairJob");
            // Exactly one entry must appear, and its name must start with db_.
            assertEquals(1, backups.list().length);
            assertTrue(backups.list()[0].startsWith("db_"));
            // The repair run keeps the same COLD block and both rows searchable.
            assertEquals(block, ArchiveRepo.coldBlock(session, "routine"));
            assertEquals(2, ArchiveRepo.oldHits(session, "routine"));

            runOnce("ArchiveJob");
            JSONObject frozen = ArchiveRepo.meta(session, "routine", false).getJSONObject(0);
            // Row 0 of the archive table must be the block the main table held as COLD, now
            // FROZEN.
            assertEquals(block + " FROZEN", frozen.getString("block_name") + " " + frozen.getString("state"));
            assertEquals(0, ArchiveRepo.oldHits(session, "routine"));
        }
    }
}
