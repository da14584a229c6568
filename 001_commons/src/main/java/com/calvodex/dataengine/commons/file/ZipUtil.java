package com.calvodex.dataengine.commons.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The encoding field is never read.
 */
public class ZipUtil {
    private String encoding;
    static final int BUFFER = 2048;
    private static final Logger LOGGER = LogManager.getLogger("XNode");

    public ZipUtil(){
        encoding = "UTF-8";
    }

    public ZipUtil(String encoding){
        this.encoding = encoding;
    }

    /**
     * A read or write error is thrown to the caller after the streams are closed.
     */
    public static void zip(String srcDirPath, String zipFileName) throws IOException {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try {
            List<String> filesListInDir = new ArrayList<>();
            File srcDirFile = new File(srcDirPath);
            populateFilesList(srcDirFile, filesListInDir);
            fos = new FileOutputStream(zipFileName);
            zos = new ZipOutputStream(fos);

            for (String filePath : filesListInDir) {

                FileInputStream fis = null;
                try {
                    // zip entry names always use '/', whatever the platform's separator
                    ZipEntry ze = new ZipEntry(filePath.substring(srcDirFile.getAbsolutePath().length() + 1, filePath.length()).replace(File.separatorChar, '/'));
                    zos.putNextEntry(ze);

                    fis = new FileInputStream(filePath);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }

                    zos.closeEntry();
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }

                if (fos != null) {
                    fos.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Recurses into every non-file entry. listFiles returns null for a path that is not a readable
     * directory, which throws NullPointerException here.
     */
    private static void populateFilesList(File dir, List<String> filesListInDir) throws IOException {
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                filesListInDir.add(file.getAbsolutePath());
            } else {
                populateFilesList(file, filesListInDir);
            }
        }
    }

    public static void unZip(String sourceZipPath, String destDirPath) throws Exception {
        File destDir = new File(destDirPath);
        ZipFile zip = null;
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        try {
            zip = new ZipFile(sourceZipPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                String entryName = entry.getName();
                File destFile = new File(destDir, entryName);
                // Rejects entries whose normalized path leaves destDir, such as "../x".
                if (!destFile.toPath().normalize().startsWith(destDir.toPath()))
                    throw new Exception("Entry is outside of the target directory: " + entry.getName());

                if (entry.isDirectory()) {
                    destFile.mkdirs();
                    continue;
                }
                destFile.getParentFile().mkdirs();
                InputStream input = zip.getInputStream(entry);

                // The per-entry stream is closed with the zip file.
                Files.copy(input, destFile.getCanonicalFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Extracts all or selected files from the zipFile to destinationFolder using 7-Zip
     *
     * @param zipFile           zip file to be extracted
     * @param destinationFolder destination folder to extract files; "tmp" is used if null
     * @param includeFileList   patterns of files to include, passed to 7-Zip; ignored if null
     * @param excludeFileList   patterns of files to exclude, passed to 7-Zip; ignored if null
     * @param archivePassword   password of zip file to be extracted
     * @return zipFile extraction exit value
     * @throws IOException          file operation exception
     * @throws InterruptedException if interrupted while waiting for the process
     */
    public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList,
                            List<String> excludeFileList, String archivePassword) throws IOException, InterruptedException {
        LOGGER.info("---------------------------------------------------------");
        LOGGER.info("ZIP-UTIL :: Extract ZipFile - "+ zipFile);
        // Uses the JVM bitness, unlike SevenZipUtil, which checks os.arch. A missing
        // "sun.arch.data.model" makes parseInt throw.
        String bitVersion=(Integer.parseInt(System.getProperty("sun.arch.data.model")) == 64)? "x86-64" : "x86";
        String sevenZipPath = System.getProperty("tools.dir")+ File.separator+"archiver"+File.separator+"windows"+File.separator+bitVersion+File.separator+"7za.exe";
        // Falls back to server.home/tools when tools.dir is unset. The path built above would
        // otherwise contain "null".
        if(System.getProperty("tools.dir") == null) {
            sevenZipPath = System.getProperty("server.home")+File.separator+"tools"+File.separator+"archiver"+File.separator+"windows"+File.separator+bitVersion+File.separator+"7za.exe";
        }
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add(sevenZipPath);
        commandList.add("x");
        commandList.add(zipFile.getCanonicalPath());
        commandList.add("-y");
        // With a null destination, "tmp" resolves against the process working directory.
        commandList.add("-o" + (destinationFolder == null ? "tmp" : destinationFolder.getCanonicalPath()));

        if (includeFileList != null) {
            for (String pattern : includeFileList) {
                commandList.add("-i!" + pattern);
            }
        }
        if (excludeFileList != null) {
            for (String pattern : excludeFileList) {
                commandList.add("-x!" + pattern);
            }
        }
        if (archivePassword != null && archivePassword.trim().length()>0) {
            // The password is wrapped in literal quotes inside a single argument, so 7-Zip
            // receives the quote characters as part of the argument.
            commandList.add("-p\""+archivePassword+'"');
        }
        Process process = null;
        BufferedReader reader = null;
        boolean ok = true;
        int exitCode;
        try {
            process = executeCommand(commandList);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line = null; (line = reader.readLine()) != null; ) {
                LOGGER.info(line);
            }
            process.waitFor();
            exitCode = process.exitValue();
            //If everything goes fine exitCode will be zero
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (process != null) {
                process.destroy();
            }
        }
        LOGGER.info("ZIP-UTIL :: Exiting ZipFile extraction with value - [{}]", exitCode);
        LOGGER.info("---------------------------------------------------------");
        // Nonzero codes are returned, not thrown, so the caller must check the result.
        return exitCode;
    }

    /**
     * Executes the commands passed as parameter
     *
     * @param commandList list of command to executed
     * @return process
     * @throws IOException
     */
    private static Process executeCommand(List<String> commandList) throws IOException {
        ProcessBuilder processBuilder = null;
        StringBuilder sb = new StringBuilder("[");
        for (String string : commandList) {
            // Builds a masked description of the command. Any argument starting with "-p" is
            // hidden.
            if (string.startsWith("-p")) {
                //mask the password in the command description
                string = "-p*****";
            }
            sb.append(string).append(", ");
        }
        sb.append("]");
        processBuilder = new ProcessBuilder(commandList);
        return processBuilder.start();
    }

}
