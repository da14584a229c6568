/*
 * Runs one scheduled archive pass. It archives old blocks through DataRepositoryManager unless
 * another archive run is active, then unloads old archive blocks, logging start, end and run time.
 * The DisallowConcurrentExecution annotation makes Quartz keep two runs of this job key from
 * overlapping.
 */
package com.calvodex.dataengine.xnode.scheduler.jobs;

import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;

/**
 * The job of SchedulerJob.ARCHIVE_JOB (trigger "ArchiveJobTrigger"): archives the old main blocks
 * of every repository, unless an archive run (e.g. from "dr:/dr_archive_old_blocks") is already
 * going, then unloads the defrosted blocks past their retention.
 */
@DisallowConcurrentExecution
public class ArchiveJob implements Job {
    private static final Logger LOGGER = LogManager.getLogger("Scheduler");

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            JobKey jobKey = context.getJobDetail().getKey();
            long startTime = System.currentTimeMillis();
            LOGGER.info("ArchiveJob STARTED [KEY : "+jobKey+"] [Fire Time : "+context.getFireTime()+"] [Next Fire Time : "+context.getNextFireTime());
            // Skipping the archive step does not skip the unload step below.
            if(!DataRepositoryManager.isArchiveRunning()) {
                DataRepositoryManager.archiveOldBlocks();
            }
            else {
                LOGGER.warn("ArchiveJob :: Skipped archiving, an archive is already running!");
            }
            // Runs whether or not archiving ran in this pass.
            DataRepositoryManager.unloadOldArchiveBlocks();
            // Milliseconds divided by 1000.0 give fractional seconds, so 2500 ms logs 2.5 secs.
            LOGGER.info("ArchiveJob ENDED [RunTime : "+(System.currentTimeMillis() - startTime)/(1000.0)+" secs]");
        } catch(Exception e) {
            LOGGER.error("ArchiveJob ERROR");
            // The stack trace goes through the logger by way of an autoflushing PrintStream rather
            // than to standard error.
            e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
        }
    }
}
