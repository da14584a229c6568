/*
 * Runs the external 7-Zip program 7za.exe to pack a path into a 7z archive or to extract an
 * archive into a folder. The constructor builds the executable path under the tools.dir system
 * property and stores it in a static field read by zip and unzip. An instance must therefore exist
 * before either method runs, and the last construction sets the path for all instances. Both
 * methods build a command list, log the program's output, turn a nonzero exit code into an
 * exception and return the elapsed milliseconds.
 */
package com.calvodex.dataengine.commons.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SevenZipUtil {
    private static final Logger LOGGER = LogManager.getLogger("XNode");
    /**
     * This field is shared by all instances and stays null until the first constructor call;
     * ProcessBuilder.start throws NullPointerException when a command element is null.
     */
    private static String sevenZipPath;
    public SevenZipUtil() {
        // An os.arch value containing "64", such as "amd64", selects the x86-64 folder; any other
        // value, such as "x86", selects x86.
        if(System.getProperty("os.arch").contains("64")) {
            sevenZipPath = System.getProperty("tools.dir")+ File.separator+"archiver"+File.separator+"windows"+File.separator+"x86-64"+File.separator+"7za.exe";
        }else {
            sevenZipPath = System.getProperty("tools.dir")+ File.separator+"archiver"+File.separator+"windows"+File.separator+"x86"+File.separator+"7za.exe";
        }
    }

    public long zip(String srcPath, String destPath) throws Exception {
        long start = System.currentTimeMillis();
        File srcFile = new File(srcPath);
        File destFile = new File(destPath);
        LOGGER.info("---------------------------------------------------------");
        LOGGER.info("SEVEN-ZIP-UTIL :: Compressing file: "+srcFile);
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add(sevenZipPath);
        // "a" adds files to an archive, -t7z chooses the 7z format and -m0=lzma2 sets LZMA2 as the
        // first compression method; the archive path comes before the source path.
        commandList.add("a");
        commandList.add("-t7z");
        commandList.add("-m0=lzma2");
        // Canonical paths resolve relative inputs against the JVM working directory, so the child
        // process gets absolute paths.
        commandList.add(destFile.getCanonicalPath());
        commandList.add(srcFile.getCanonicalPath());
        Process zipProcess = null;
        BufferedReader inpBuff = null;
        int processExitValue;
        try {
            zipProcess = new ProcessBuilder(commandList).start();// executing the command
            inpBuff = new BufferedReader(new InputStreamReader(zipProcess.getInputStream()));
            String processConsoleOut;
            // Standard output is read to its end before waitFor so the child cannot stall on a
            // full output pipe; the loop stops when the process closes its output.
            while ((processConsoleOut = inpBuff.readLine()) != null) {
                LOGGER.info("SEVEN-ZIP-UTIL :: "+processConsoleOut);
            }
            zipProcess.waitFor();

            processExitValue = zipProcess.exitValue();
            // Every nonzero code throws, with the message picked by value: for example, 2 gives
            // the fatal-error text and 7 falls through to the generic one.
            if (processExitValue != 0) {
                if (processExitValue == 1){
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression aborted prematurely with exit value - "+processExitValue);
                } else if (processExitValue == 2){
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression aborted due to FATAL ERROR, exit value - "+processExitValue);
                }else if (processExitValue == 8){
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression aborted due to out of memory with exit value - "+processExitValue);
                }else if (processExitValue == 255){
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression unexpectedly stopped due to SIGINT, exit value - "+processExitValue);
                }
                else{
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression aborted with exit value - "+processExitValue);
                }
            }
        } finally {
            // Runs both on success and after any exception, closing the reader and destroying the
            // process.
            if (inpBuff!=null){
                inpBuff.close();
            }
            if( zipProcess!=null){
                zipProcess.destroy();
            }
        }
        LOGGER.info("SEVEN-ZIP-UTIL :: Compression completed with value - "+processExitValue);
        // The elapsed time includes starting the process and logging its output; for example, a
        // start of 1000 and an end of 3500 returns 2500.
        return System.currentTimeMillis() - start;
    }

    public long unzip(String srcPath, String destPath) throws Exception {
        long start = System.currentTimeMillis();
        File srcFile = new File(srcPath);
        File destFile = new File(destPath);
        LOGGER.info("---------------------------------------------------------");
        LOGGER.info("SEVEN-ZIP-UTIL :: Decompressing file: "+srcFile);

        ArrayList<String> commandList = new ArrayList<>();
        commandList.add(sevenZipPath);
        // "x" extracts with the stored folder paths, and -y answers yes to every prompt, so
        // existing files are overwritten without waiting for input.
        commandList.add("x");
        commandList.add("-y");
        commandList.add(srcFile.getCanonicalPath());
        // The output folder is joined to -o with no space, the form this 7-Zip switch requires.
        commandList.add("-o" + destFile.getCanonicalPath().trim());
        Process zipProcess = null;
        BufferedReader inpBuff = null;
        int processExitValue;
        try {
            zipProcess = new ProcessBuilder(commandList).start();// executing the command
            inpBuff = new BufferedReader(new InputStreamReader(zipProcess.getInputStream()));
            String processConsoleOut;
            while ((processConsoleOut = inpBuff.readLine()) != null) {
                LOGGER.info("SEVEN-ZIP-UTIL :: "+processConsoleOut);
            }


            zipProcess.waitFor();
            processExitValue = zipProcess.exitValue();
            // Uses the same exit-code-to-exception mapping as zip.
            if (processExitValue != 0) {
                if (processExitValue == 1) {
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression aborted prematurely with exit value - " + processExitValue);
                } else if (processExitValue == 2) {
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression aborted due to FATAL ERROR, exit value - " + processExitValue);
                } else if (processExitValue == 8) {
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression aborted due to out of memory with exit value - " + processExitValue);
                } else if (processExitValue == 255) {
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression unexpectedly stopped due to SIGINT, exit value - " + processExitValue);
                }
                else {
                    throw new Exception("SEVEN-ZIP-UTIL :: Decompression aborted with exit value - " + processExitValue );
                }
            }
        } finally {
            if (inpBuff!=null){
                inpBuff.close();
            }
            if( zipProcess!=null){
                zipProcess.destroy();
            }
        }
        LOGGER.info("SEVEN-ZIP-UTIL :: Decompression Ended with value - "+processExitValue);
        return System.currentTimeMillis() - start;
    }
}
