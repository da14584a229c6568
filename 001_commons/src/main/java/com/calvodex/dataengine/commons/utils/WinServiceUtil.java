/*
 * Checks whether a Windows service is running by executing sc query and scanning its output for
 * the word RUNNING. The service name can first be read from a wrapper properties file's
 * wrapper.ntservice.name entry. Failures are printed and turned into a false or null result rather
 * than thrown.
 */
package com.calvodex.dataengine.commons.utils;

import com.calvodex.dataengine.commons.file.PropertiesFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Properties;

public class WinServiceUtil {

    public static boolean isRunningAsService(String serviceName){
        boolean isService = false;
        try {
            String line;
            // service name is passed as a separate argument so it cannot add further arguments
            Process p = Runtime.getRuntime().exec(new String[]{"sc", "query", String.valueOf(serviceName)});
            try (BufferedReader in =
                    new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                while ((line = in.readLine()) != null) {
                    // Any output line containing RUNNING counts, and the first match ends the
                    // scan.
                    if (line.contains("RUNNING")) {
                        isService = true;
                        break;
                    }
                }
            } finally {
                // Runs after the reader has been closed, even if reading throws.
                p.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isService;
    }

    public static boolean isWrapperRunningAsService(String wrapperFilePath){
        boolean isService = false;
        try {
            String serviceName = getServiceNameFromWrapper(wrapperFilePath);
            isService = isRunningAsService(serviceName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isService;
    }

    /**
     * Returns null when the file is absent or lacks the key. isWrapperRunningAsService passes that
     * null on, and String.valueOf turns it into the text "null" as the service name.
     */
    public static String getServiceNameFromWrapper(String wrapperFilePath){
        String serviceName = null;
        try {
            if(new File(wrapperFilePath).exists()) {
                Properties props = PropertiesFileUtil.getProperties(wrapperFilePath);
                serviceName = props.getProperty("wrapper.ntservice.name");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return serviceName;
    }

}
