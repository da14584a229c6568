/*
 * Serves admin transport requests by matching the action type against five fixed prefixes and
 * passing each match to its own handler; unmatched actions get an error response with code 1. The
 * handlers report node health with active notifications, version and installation path, update the
 * archive zip password, trigger a node shutdown, and report archive state with deleted-block
 * metadata. Every handler except shutdown builds a JSON object and wraps it with
 * TransportResponse.buildResponse; shutdown returns null.
 */
package com.calvodex.dataengine.xnode.connector.global.actionhandlers;

import com.calvodex.dataengine.commons.notify.Notifications;
import com.calvodex.dataengine.xnode.Version;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdminRequestHandler extends TransportRequestHandler {
    private static final Logger LOGGER = LogManager.getLogger("NetTrace");

    @Override
    public TransportResponse processRequest(TransportRequest request) throws Exception {
        // Prefix matching lets action types carry extra text after the path; none of the five
        // prefixes is a prefix of another, so the check order does not change which handler runs.
        if(request.actionType().startsWith("admin:/health")) {
            return processHealthRequest(request);
        } else if(request.actionType().startsWith("admin:/xnode_info")) {
            return processXNodeInfoRequest(request);
        } else if(request.actionType().startsWith("admin:/update_security_settings")) {
            return processUpdateSecuritySettingsRequest(request);
        } else if(request.actionType().startsWith("admin:/shutdown")) {
            return processShutdownRequest(request);
        } else if(request.actionType().startsWith("admin:/archive_info")) {
            return processArchiveInfoRequest(request);
        }
        return TransportResponse.buildErrorResponse(request, 1, "Requested ADMIN operation not supported!");
    }

    private TransportResponse processHealthRequest(TransportRequest request) throws Exception {
        LOGGER.info("HEALTH_AT REQUEST received :: " + request.getRequest());
        // Without the de_health key the request is answered with error code 1 rather than a health
        // response.
        if(request.has("de_health")) {
            JSONObject jComputedResp = new JSONObject();
            jComputedResp.put("de_health", XNodeManager.getHealth());
            JSONArray notifications = new JSONArray();
            Environment.checkRestartStatusLimit();
            // Each Notifications constant whose check() is true is added by its toString;
            // de_notifications is left out of the response when none apply.
            for(Notifications notification: Notifications.values()) {
                if(notification.check()) {
                    notifications.put(notification.toString());
                }
            }
            if(notifications.length() > 0) {
                jComputedResp.put("de_notifications", notifications);
                for(int i=0; i<notifications.length();i++) {
                    LOGGER.info("Notification " + i + " = " + notifications.get(i));
                }
            }
            LOGGER.info("Response = " + jComputedResp);
            return TransportResponse.buildResponse(request, jComputedResp);
        }
        return TransportResponse.buildErrorResponse(request, 1, "Requested ADMIN-HEALTH action not supported!");
    }

    private TransportResponse processXNodeInfoRequest(TransportRequest request) throws Exception {
        LOGGER.info("XNODE_INFO_AT REQUEST received :: " + request.getRequest());
        JSONObject jComputedResp = new JSONObject();
        jComputedResp.put("xnode_version", Version.LATEST.toString());
        // Normalizing without an end separator and then making the path absolute gives a path with
        // no trailing slash.
        jComputedResp.put("xnode_installation_path", Paths.get(FilenameUtils.normalizeNoEndSeparator(Environment.XNODE_HOME_DIR.value().toFile().getAbsolutePath())).toAbsolutePath().toString());
        return TransportResponse.buildResponse(request, jComputedResp);
    }

    private TransportResponse processUpdateSecuritySettingsRequest(TransportRequest request) throws Exception{
        LOGGER.info("UPDATE_SECURITY_SETTINGS_AT REQUEST received");
        JSONObject jResponse = new JSONObject();
        if(request.has("archive_zip_pwd")) {
            Environment.updateDRArchiveZipPassword(request.getString("archive_zip_pwd"));
            // error_code is 0 only when the key is present and the update returned without
            // throwing. Both outcomes use a normal response, not buildErrorResponse.
            jResponse.put("error_code", 0);
        } else {
            jResponse.put("error_code", 1);
        }
        return TransportResponse.buildResponse(request, jResponse);
    }

    private TransportResponse processShutdownRequest(TransportRequest request) throws Exception {
        LOGGER.info("SHUTDOWN_AT REQUEST received");
        // Runs synchronously on the request's thread, stopping and closing every service,
        // transport included, before this returns null.
        XNodeManager.shutdown();
        return null;
    }

    private TransportResponse processArchiveInfoRequest(TransportRequest request) throws Exception {
        JSONObject jComputedResp = new JSONObject();
        LOGGER.info("ARCHIVE_AT REQUEST received");
        boolean isArchiveRunning = DataRepositoryManager.isArchiveRunning();
        jComputedResp.put("is_archive_running", isArchiveRunning);
        // Deleted blocks are fetched only while no archive is running; the result may be null, so
        // it is checked before being added.
        if(!isArchiveRunning) {
            JSONArray deletedBlocks = new JSONArray();
            deletedBlocks = DataRepositoryManager.fetchDeletedBlocksMeta(deletedBlocks);
            if(deletedBlocks != null && deletedBlocks.length() > 0) {
                jComputedResp.put("de_deleted_blocks", deletedBlocks);
                LOGGER.info("DELETED Blocks: " + deletedBlocks);
            }
        }
        LOGGER.info("Response = " + jComputedResp);
        return TransportResponse.buildResponse(request, jComputedResp);
    }
}
