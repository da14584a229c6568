/*
 * Runs an HSQLDB file database as the node's store and guards it with whole-directory backups
 * under the home directory's dbBackup folder. Construction first backs up an existing database, or
 * restores the newest backup if that fails, and only then builds a data source on the store path.
 * Each backup is copied to a temporary _db_ folder, verified, copied to a db_<millis> folder and
 * pruned by age; the same backup runs before every SHUTDOWN COMPACT. Two static volatile flags
 * report to the manager whether a normal or compacting shutdown is in progress, and connection
 * errors that look like corruption trigger a restore and retry.
 */
package com.calvodex.dataengine.xnode.database;

import com.calvodex.dataengine.commons.utils.ConsoleOut;
import com.calvodex.dataengine.xnode.bootstrap.BootstrapSettings;
import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hsqldb.jdbc.JDBCDataSource;
import org.joda.time.format.DateTimeFormat;

public class HsqlDBAdapter implements DBAdapter {

    private static final String FILE_URL_PREFIX = "jdbc:hsqldb:file:";
    private String confDBUrl;
    private JDBCDataSource dataSource;
    /**
     * Static, so every instance and the manager see the same shutdown state; volatile, so polling
     * threads see updates without locking.
     */
    private static volatile boolean isShuttingDown = false, isCompactShuttingDown = false;
    private String dbPath = Environment.XNODE_DB_DIR.value().toString();
    /**
     * Folder of the store files, ending in a separator; the .lck and .script files are resolved
     * against it.
     */
    private String storePath = dbPath+File.separator+Environment.XNODE_DB_STORE_DBNAME.value()+File.separator;
    /**
     * Number of days a verified db_ backup folder survives limitBackup.
     */
    private int backupRetentionDays = Environment.XNODE_DB_STORE_BACKUP_RETENTION.value();
    private static final Logger LOGGER = LogManager.getLogger("XNode");

    /**
     * Throws when an existing database can be neither backed up nor restored; a missing database
     * directory counts as a fresh start and skips both steps.
     */
    public HsqlDBAdapter() throws Exception {
        boolean status = false;
        try {
            if (new File(dbPath).isDirectory()) {
                // backupAndCheckDB either returns true or throws, so status stays false only when
                // the backup ended in an exception.
                status = backupAndCheckDB();
            } else {
                status = true;
            }
        } catch (Exception ex) {
            LOGGER.error("DB STARTUP : corrupted in startUp, Trying to Restore DB from backup");
        }
        if (!status) {
            try {
                if (restoreDBBackup()) {
                    LOGGER.error("DB STARTUP : Restore Success.");
                } else {
                    LOGGER.error("DB STARTUP : Restore Failed.");
                    throw new Exception("DB Restore Failed in StartUp");
                }
            } catch (Exception ex) {
                LOGGER.error("DB STARTUP : Restore Failed.");
                ex.printStackTrace();
                throw new Exception("DB Restore Failed in StartUp");
            }
        }
        // write_delay=false makes each commit reach the log file at once; shutdown=false keeps the
        // database open after the last connection closes, so only an explicit SHUTDOWN closes it.
        confDBUrl =
                FILE_URL_PREFIX + Environment.XNODE_DB_DIR.value()+File.separator+
                        Environment.XNODE_DB_STORE_DBNAME.value()+File.separator+ ";hsqldb.write_delay=false;shutdown=false";

        dataSource = new JDBCDataSource();
        dataSource.setDatabase(confDBUrl);
    }

    @Override
    public boolean initialize() throws SQLException {
        return true;
    }

    @Override
    public boolean shutdown() throws SQLException {
        // The flag is set before the statement runs, so DBManager starts refusing connections even
        // if SHUTDOWN then fails.
        isShuttingDown = true;
        try (Connection con = dataSource.getConnection();
             Statement statement = con.createStatement()) {
            statement.execute("SHUTDOWN");
        }
        return true;
    }
    
    /**
     * Returns true whenever it returns normally; a failed backup surfaces as the exception from
     * backupAndCheckDB, while a failed SHUTDOWN COMPACT calls notifyAndRestart instead of
     * rethrowing.
     */
    @Override
    public boolean shutdownCompact() throws Exception {
        try {
            isCompactShuttingDown = true;
            LOGGER.info("DB COMPACT SHUTDOWN : Started !");
            // The backup runs first, so the newest db_ folder holds the state from just before
            // compaction.
            if (backupAndCheckDB()) {
                try (Connection con = dataSource.getConnection();
                     Statement statement = con.createStatement()) {
                    statement.execute("SHUTDOWN COMPACT");
                    LOGGER.info("DB COMPACT SHUTDOWN : Successful !");
                } catch (Exception ex) {
                    isCompactShuttingDown = false;
                    LOGGER.error("DB COMPACT SHUTDOWN : Failure !");
                    ex.printStackTrace();
                    notifyAndRestart();
                }
            } else {
                LOGGER.error("DB COMPACT SHUTDOWN : Backup Failed !");
            }
            return true;
        } finally {
            // Cleared on every path, so callers polling in DBManager are released whether
            // compaction succeeded, failed or the backup threw.
            isCompactShuttingDown = false;
        }
    }

    /**
     * Retries depend on the error text. Duplicate-unique-key or bad-header messages restore the
     * newest backup and retry for as long as restores succeed. Lock failures retry while the
     * counter stays above zero: successive failures leave it at 3, 2, 1 and 0, the .lck file is
     * deleted after the third, and the fourth failure is rethrown. Any other SQLException is
     * rethrown at once.
     */
    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = null;
        int retryLockErrCount = 4;
        boolean retry = false;
        do {
            try{
                connection = dataSource.getConnection();
                retry = false;
            } catch (SQLException e){
                // The count logged is the value before this failure is subtracted.
                LOGGER.info("EXCEPTION while connecting to database! Retrying "+retryLockErrCount+" more times!");
                e.printStackTrace();
                retry = false;
                retryLockErrCount--;
                if(e.getMessage().contains("integrity constraint violation: unique constraint") ||  e.getMessage().contains("Header not allowed or too long")){
                    try {
                        retry = restoreDBBackup();
                        // Sets the repair-on-startup setting in Environment to false once a
                        // restore has run here.
                        Environment.updateDBRepairOnStartup(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        retry = false;
                    }
                } else if(e.getMessage().contains("Database lock acquisition failure")){
                    // The lock file is removed only on the third failure, when one attempt
                    // remains, so the last try can open the store.
                    if(retryLockErrCount == 1) {
                        try {
                            LOGGER.info("Going to delete .lck file and check...");
                            Files.delete(Paths.get(storePath+File.separator+".lck"));
                            LOGGER.info("Deleted .lck file!");
                        } catch (IOException ex1) {
                            ex1.printStackTrace();
                        }
                    }
                    retry = retryLockErrCount > 0;
                }
                LOGGER.info("Retry for DB Connection : "+retry);
                // With no retry left the error goes to the caller instead of a null connection.
                if(!retry) {
                    throw e;
                }
            }
        } while(retry);

        return connection;
    }

    @Override
    public boolean isShuttingDown() {
        return isShuttingDown;
    }

    @Override
    public boolean isCompactShuttingDown() {
        return isCompactShuttingDown;
    }

    /**
     * Rewrites the store's .script file, dropping table INSERT rows that are malformed or whose
     * key already appears in the matching .meta file. The database directory is first copied to a
     * timestamped folder under home/backup, and the rewrite is skipped if that copy fails
     * verification. Returns false only when an exception is thrown.
     */
    private boolean repairScriptError() {
        boolean repaired = true;
        LOGGER.info("DB REPAIR : Going to repair DB");
        try{
            String backupPath = Environment.XNODE_HOME_DIR.value() + File.separator + "backup" + File.separator + "db_" + DateTimeFormat.forPattern("dd-MM-yyyy_HH-mm-ss").print(System.currentTimeMillis());
            HashMap<String,HashMap<String,Integer>> map = new HashMap<>();
            HashMap<String,Integer> tableColCountMap = new HashMap<>();
            // Expected field counts per table suffix; a table maps by the text from its last
            // underscore, so X_MAIN gives _MAIN.
            tableColCountMap.put("_MAIN",14);
            tableColCountMap.put("_ARCHIVE",14);
            String lineStartStr = "block_id";
            backupDB(backupPath);
            if(!isBackupSuccess(backupPath)){
                LOGGER.error("DB REPAIR : Backup DB failed!");
            } else {
                File storeDir = new File(storePath);
                for(File dbFile : storeDir.listFiles()){
                    if(dbFile.isFile() && dbFile.getName().endsWith(".meta")) {
                        HashMap<String,Integer> fileMap = new HashMap<>();
                        String fileName = dbFile.getName().replace(".meta","").toUpperCase();
                        String fileType = fileName.substring(fileName.lastIndexOf("_"));
                        try (BufferedReader reader = new BufferedReader(new FileReader(dbFile))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Header lines of a .meta file begin with block_id and carry no
                                // row.
                                if(line.startsWith(lineStartStr)){
                                    continue;
                                }
                                // The -1 limit keeps trailing empty fields so the count matches
                                // the column count; only lines with exactly 14 fields record their
                                // second field as a key.
                                String[] tokens = line.split("\t",-1);
                                int tokensLen = tokens.length;
                                if(tableColCountMap.get(fileType) == tokensLen) {
                                    fileMap.put(tokens[1],tokensLen);
                                } else {
                                    LOGGER.warn("DB REPAIR : INVALID LINE '"+dbFile.getName()+"' :: "+line);
                                }
                            }
                        }
                        map.put(fileName,fileMap);
                    }
                }
                LOGGER.info("DB REPAIR : Fetched table info");

                File orgScriptFile = new File(storePath + ".script");
                File newScriptFile = new File(storePath + ".script_new");
                try (BufferedReader reader = new BufferedReader(new FileReader(orgScriptFile));
                     BufferedWriter writer = new BufferedWriter(new FileWriter(newScriptFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines that are not INSERTs, and INSERTs into BLOCKS, pass through
                        // unchanged.
                        if(line.startsWith("INSERT") && !line.startsWith("INSERT INTO BLOCKS")) {
                            String[] lineTokens = line.split(" VALUES");
                            if ((lineTokens.length < 2) || !(lineTokens[1].startsWith("(") && lineTokens[1].endsWith(")"))) {
                                LOGGER.warn("DB REPAIR : INVALID LINE in SCRIPT :: " + line);
                            } else {
                                String fileName = lineTokens[0].replace("INSERT INTO ","");
                                String fileType = fileName.substring(fileName.lastIndexOf("_"));
                                String[] valueTokens = lineTokens[1].split(",",-1);
                                // Example: INSERT INTO X_MAIN VALUES(1,'k9',...) with at least 14
                                // comma-separated values is kept unless k9 is already a key from
                                // X_MAIN.meta, in which case it is skipped; with fewer values it
                                // is logged as invalid and dropped.
                                if(valueTokens.length >= tableColCountMap.get(fileType) && (!map.containsKey(fileName) || !map.get(fileName).containsKey((valueTokens[1].replace("'",""))))) {
                                    writer.write(line+"\r\n");
                                } else if(valueTokens.length < tableColCountMap.get(fileType)) {
                                    LOGGER.warn("DB REPAIR : INVALID LINE in SCRIPT '"+fileName+"' :: "+line);
                                } else {
                                    LOGGER.warn("DB REPAIR : SKIPPING from script '"+fileName+"' :: "+line);
                                }
                            }
                        } else {
                            writer.write(line+"\r\n");
                        }
                    }
                }
                // The rename runs only after the original is gone, so a failed delete leaves the
                // original script beside .script_new.
                LOGGER.info("DB REPAIR : Deleting original script file, status : "+orgScriptFile.delete());
                if(!orgScriptFile.exists()) {
                    LOGGER.info("DB REPAIR : Renaming new script file, status : "+newScriptFile.renameTo(orgScriptFile));
                }
            }
        } catch (Exception e) {
            LOGGER.error("DB REPAIR : Exception occurred while repairing DB");
            e.printStackTrace();
            repaired = false;
        }
        return repaired;
    }

    /**
     * A backup passes only if its total size equals the live directory's and neither its .script
     * nor its .script.new holds an INSERT into a table other than BLOCKS.
     */
    private boolean isBackupSuccess(String backupPath) {
        if (!sizeCheck(backupPath)) {
            LOGGER.info("DB BACKUP : !! Size check Failed !!");
            return false;
        } else if (!scriptCheck(backupPath, ".script")) {
            LOGGER.info("DB BACKUP : !! Script check Failed !!");
            return false;
        } else if (!scriptCheck(backupPath, ".script.new")) {
            LOGGER.info("DB BACKUP : !! Script new check Failed !!");
            return false;
        } else return true;
    }

    private void backupDB(String backupPath) throws IOException {
            LOGGER.info("DB BACKUP : Backing DB to : " + backupPath);
            if(new File(dbPath).isDirectory()) {
                // Copies the whole database directory, so the backup folder mirrors dbPath and a
                // restore can copy it straight back.
                FileUtils.copyDirectory(new File(dbPath), new File(backupPath));
            }
    }

    private boolean sizeCheck(String backupPath) {
        long origSize = FileUtils.sizeOfDirectory(new File(dbPath));
        long backupSize = FileUtils.sizeOfDirectory(new File(backupPath));
        LOGGER.info("DB BACKUP : Original DB Size : " + origSize);
        LOGGER.info("DB BACKUP : Backup DB Size : " + backupSize);
        // Compares byte totals of all files in both trees; a live file that changes size between
        // copy and check makes them differ and fails the attempt.
        return origSize == backupSize;
    }

    private boolean scriptCheck(String backupPath,String fileName) {
        //table script corruption check code start
        File scriptFile = new File(backupPath+File.separator+"store"+File.separator+fileName);
        // A backup with no .script.new passes this check.
        if(!scriptFile.exists() && fileName.equalsIgnoreCase(".script.new")){
            return true;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(scriptFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Any INSERT outside the BLOCKS table counts as corruption of the script.
                if(line.startsWith("INSERT") && !line.startsWith("INSERT INTO BLOCKS")){
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //table script corruption check code End

        return true;
    }

    // deletes expired backups and leftover temporary backup copies
    private void limitBackup() throws IOException {
        ArrayList<File> dumpFiles = new ArrayList<>();
        String backupPath = Environment.XNODE_HOME_DIR.value() + File.separator + "dbBackup";
        File backupFolder = new File(backupPath);
        if (!backupFolder.isDirectory()) {
            return;
        }
        File[] fileList = backupFolder.listFiles();
        int n = fileList.length;

        // Cutoff in epoch millis; with 7 retention days it is now minus 604,800,000 ms.
        long date = System.currentTimeMillis() - (backupRetentionDays * 24 * 60 * 60 * 1000L);

        for (int i = 0; i < n; i++) {
            if (fileList[i].isDirectory()) {
                if (fileList[i].getName().startsWith("db_")) {
                    // The text after the first underscore is the creation time in millis, as
                    // written by backupAndCheckDB.
                    long createdTime = Long.parseLong(fileList[i].getName().split("_")[1]);
                    if (createdTime < date) {
                        dumpFiles.add(fileList[i]);
                    }
                } else if (fileList[i].getName().startsWith("_db_")) {
                    // Leftover "_db_" copies from a backup that did not finish are always
                    // removed.
                    dumpFiles.add(fileList[i]);
                }
            }
        }

        for (int i = 0; i < dumpFiles.size(); i++) {
            File file = dumpFiles.get(i);
            FileUtils.deleteDirectory(file);
        }

    }

    /**
     * Tries up to three times with the same temporary path, deleting each failed copy; after three
     * failures it throws instead of returning false. Errors while pruning old backups are only
     * logged and do not fail the backup.
     */
    private boolean backupAndCheckDB() throws Exception {

        long curTime = System.currentTimeMillis();
        String backupPath = Environment.XNODE_HOME_DIR.value() + File.separator + "dbBackup"  + File.separator+ "_db_" + curTime;
        boolean backupSuccess = false;
        int retry = 0;
        while (!backupSuccess && retry < 3) {
            backupDB(backupPath);
            if (isBackupSuccess(backupPath)) {
                // The verified copy is copied to the db_ name and the temporary folder deleted, so
                // only fully checked backups carry the db_ prefix that restoreDBBackup and
                // limitBackup look for.
                String alteredPath = Environment.XNODE_HOME_DIR.value() + File.separator + "dbBackup" + File.separator + "db_" + curTime;
                FileUtils.copyDirectory(new File(backupPath),new File(alteredPath));
                FileUtils.deleteDirectory(new File(backupPath));
                LOGGER.info("DB BACKUP : Backup successful "+ alteredPath);
                backupSuccess = true;
            } else {
                FileUtils.deleteDirectory(new File(backupPath));
                retry++;
                LOGGER.info("DB BACKUP : Backup DB Failed for " + retry + " time");
            }
        }

        if (!backupSuccess) {
            throw new Exception("Backup DB Failed size of original and backup DB's aren't equal!!!!");
        }
        try {
            limitBackup();
        } catch (Exception ex) {
            LOGGER.info("Unable to delete old backup files!!!");
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Returns false when no db_ folder exists; otherwise it replaces the live database directory
     * with the newest backup and returns true.
     */
    private boolean restoreDBBackup() throws IOException {
        ArrayList<File> dumpFiles = new ArrayList<>();
        String backupPath = Environment.XNODE_HOME_DIR.value() + File.separator + "dbBackup";
        File backupFolder = new File(backupPath);

        File[] fileList = backupFolder.listFiles();
        int n = fileList.length;

        for (int i = 0; i < n; i++) {
            if (fileList[i].isDirectory()) {
                if (fileList[i].getName().startsWith("db_")) {
                    dumpFiles.add(fileList[i]);
                }
            }
        }
        if (dumpFiles.size() == 0) {
            return false;
        }
        // Files compare by path text, so for time stamps with the same number of digits the
        // largest, and newest, sorts first.
        Collections.sort(dumpFiles, Comparator.reverseOrder());
        String backupFile = String.valueOf(dumpFiles.get(0));
        LOGGER.info("DB RESTORE : Going to restore db from "+ backupFile);

        try {
            // A failed delete is only logged; the copy then writes over whatever remains.
            FileUtils.deleteDirectory(new File(dbPath));
        } catch (Exception ex) {
            LOGGER.info("DB RESTORE : Exception in deleting db - " + ex.getMessage());
            ex.printStackTrace();
        }
        FileUtils.copyDirectory(new File(String.valueOf(dumpFiles.get(0))), new File(dbPath));
        LOGGER.info("DB RESTORE : Restore db Completed !");
        return true;
    }

    /**
     * Calls Environment.updateDERestartStatus as many times as the daily restart threshold, then
     * prints SHUTDOWN-COMPACT-FAILED to the console; any exception is printed and not rethrown.
     */
    private void notifyAndRestart() {
        try {
            int i = 0;
            while(i < BootstrapSettings.XNODE_DE_RESTART_DAILY_RESTART_THRESHOLD.value()) {
                Environment.updateDERestartStatus();
                i++;
            }
            ConsoleOut.println("SHUTDOWN-COMPACT-FAILED");
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }
}
