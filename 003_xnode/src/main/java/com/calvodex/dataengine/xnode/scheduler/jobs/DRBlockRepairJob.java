/*
 * Runs on a Quartz schedule to write-compact the database and then merge cold block segments of
 * every audit-log data repository. It does this only while the node's home directory has more than
 * 500 MB of usable space; otherwise it just logs that the run was skipped.
 */
package com.calvodex.dataengine.xnode.scheduler.jobs;

import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.database.DBManager;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Quartz keeps any JobDataMap changes after each run and never starts a second run of the same job
 * detail while one is still executing.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DRBlockRepairJob implements Job {
    private static final Logger LOGGER = LogManager.getLogger("Scheduler");
    private static final Logger XNODE_LOGGER = LogManager.getLogger("XNode");

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            // 500 * 1024 * 1024 = 524,288,000 bytes, computed in long because of the 500l literal.
            long thresholdSpace = 500l * 1024 * 1024; // bytes
            JobKey jobKey = context.getJobDetail().getKey();
            long startTime = System.currentTimeMillis();
            LOGGER.info("DRBlockRoutineJob STARTED [KEY : "+jobKey+"] [Fire Time : "+context.getFireTime()+"] [Next Fire Time : "+context.getNextFireTime());
            File serverDir = Environment.XNODE_HOME_DIR.value().toFile();
            long freeSpace = serverDir.getUsableSpace();
            // The MB figure uses integer division, so 524,287,999 free bytes logs as 499 MB.
            LOGGER.info("DRBlockRoutineJob :: Free Space : "+freeSpace+" Bytes, "+(freeSpace/(1024*1024))+" MB");
            // The test is strictly greater, so exactly 524,288,000 free bytes still skips the job.
            if(freeSpace > thresholdSpace)
            {
                XNODE_LOGGER.info("Started to WRITE-COMPACT DB...");
                DBManager.writeCompact();
                XNODE_LOGGER.info("Completed WRITE-COMPACT DB!");
                ConcurrentHashMap<String, DataRepository> dataRepositoryMap = DataRepositoryManager.getDataRepositories();
                // Merging runs only after compaction has returned, and only AuditLogDR instances
                // are merged; other repository kinds are passed over.
                for(DataRepository dataRepository : dataRepositoryMap.values())
                {
                    if(dataRepository instanceof AuditLogDR)
                    {
                        ((AuditLogDR) dataRepository).mergeColdBlockSegments();
                    }
                }
            }
            else {
                LOGGER.warn("DRBlockRoutineJob :: Skipped the job due to diskspace constraint!");
            }
            // Elapsed milliseconds are divided by 1000.0, so a 2500 ms run logs as 2.5 secs.
            LOGGER.info("DRBlockRoutineJob ENDED [RunTime : "+(System.currentTimeMillis() - startTime)/(1000.0)+" secs]");
        } catch(Exception e) {
            LOGGER.error("DRBlockRoutineJob ERROR");
            e.printStackTrace();
        }
    }
}
