package com.calvodex.dataengine.commons.utils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * Helpers for log directory housekeeping.
 */
public class LogsUtil {


    /**
     * Deletes older java_pid dump files in the given directory, keeping only the newest ones.
     *
     * @param logsDir directory holding the dump files; created if missing
     * @param maxFileToKeep number of newest dump files to keep
     */
    public static void checkAndDeleteJavaPID(Path logsDir, Integer maxFileToKeep) {

        ArrayList<File> dumpFiles = new ArrayList<File>();

        File file = logsDir.toFile();
        // Creating the directory makes listFiles return an array rather than null for a missing
        // path; if mkdirs fails, listFiles still returns null and the loop throws.
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        File[] fileList = file.listFiles();

        for (int index = 0, fileList_size = fileList.length; index < fileList_size; index++) {
            // Only plain files named java_pid* count; subdirectories are skipped even if their
            // names match.
            if (!fileList[index].isDirectory() && fileList[index].getName().startsWith("java_pid")) {
                dumpFiles.add(fileList[index]);
            }
        }

        // A negative count deletes nothing; zero deletes all matching files. Unboxing throws if
        // maxFileToKeep is null.
        if (dumpFiles.size() > maxFileToKeep && maxFileToKeep >= 0) {

            // Sorted newest first, so the files from index maxFileToKeep on are the oldest; e.g.
            // keep 2 of 5 deletes the 3 oldest.
            Collections.sort(dumpFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

            for (int index = maxFileToKeep; index < dumpFiles.size(); index++) {
                File heapFile = dumpFiles.get(index);
                // The delete result is ignored; a file that cannot be deleted stays in place
                // without notice.
                heapFile.delete();
            }
        }

    }
}
