/*
 * Repository create, delete, update and lookup calls go straight to the CtlrDataRepositoryManager
 * given at construction. The inner NodeActions fans data, query, block and archive calls out to
 * nodes fetched through DE.deNode(host) or DE.deNodes(). Subclasses supply migration and the
 * nodeActions() factories. Per-repository writes go to each of the repository's nodes and return
 * the last node's reply, while block lookups and counts ask only the first node of the first named
 * repository. Cluster-wide settings go to the node from getDENode(), or to every node when it is
 * null.
 */
package com.calvodex.dataengine.controller.actions;

import com.calvodex.dataengine.commons.datarepository.DRType;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.connector.netcalls.DRNetCalls;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class
CtlrDataRepositoryActions {

    /**
     * Shared with the inner NodeActions, which uses it to turn a repository name into its list of
     * node hosts.
     */
    private CtlrDataRepositoryManager dataRepositoryManager;

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * DE.build() instantiates subclasses reflectively through this signature, so a subclass needs
     * a public constructor taking exactly one CtlrDataRepositoryManager.
     */
    public CtlrDataRepositoryActions(CtlrDataRepositoryManager dataRepositoryManager) {
        this.dataRepositoryManager = dataRepositoryManager;
    }

    public void createDataRepository(JSONObject dataRepoObj) throws Exception {
        dataRepositoryManager.createDataRepository(dataRepoObj);
    }

    public void deleteDataRepository(String dataRepoName) throws Exception {
        dataRepositoryManager.deleteDataRepository(dataRepoName);
    }

    public void updateDataRepository(JSONArray repoList) throws Exception {
        dataRepositoryManager.updateDataRepository(repoList);
    }

    public JSONObject getDRSchemasAsJSON() throws Exception {
        return dataRepositoryManager.getDRSchemasAsJSON();
    }

    public CtlrDataRepository getDataRepository(String repositoryName) {
        return dataRepositoryManager.getDataRepository(repositoryName);
    }

    public CtlrDataRepository getDataRepositoryByLegacyName(String repositoryName) {
        return dataRepositoryManager.getDataRepositoryByLegacyName(repositoryName);
    }

    public CtlrDataRepository getDataRepositoryIfExists(String repositoryName) {
        return dataRepositoryManager.getDataRepositoryIfExists(repositoryName);
    }

    public CtlrDataRepository getDataRepositoryWithPrefixIfExists(String repositoryName) {
        return dataRepositoryManager.getDataRepositoryWithPrefixIfExists(repositoryName);
    }

    public boolean hasDataRepositoryForLegacyTable(String legacyTableName) {
        return dataRepositoryManager.hasDataRepositoryForLegacyTable(legacyTableName);
    }

    public ArrayList<CtlrDataRepository> getDataRepositories() {
        return dataRepositoryManager.getDataRepositories();
    }

    public JSONArray getDataRepositoriesAsJSON() throws Exception {
        return dataRepositoryManager.getDataRepositoriesAsJSON();
    }

    /**
     * Builds one record per AUDIT_LOG repository, carrying repository_name and
     * block_defrost_retention_days, and sends them all in a single updateDataRepository call. With
     * three repositories of which two are AUDIT_LOG and retentionDays 7, the array holds two
     * records, both with 7. With no AUDIT_LOG repository an empty array is still sent.
     */
    public void updateDRArchiveLoadedRetentionDays(int retentionDays) throws Exception {
        ArrayList<CtlrDataRepository> repoList = getDataRepositories();
        JSONArray jArr = new JSONArray();
        for (CtlrDataRepository repo : repoList) {
            if (repo.getRepositoryType() == DRType.AUDIT_LOG) {
                JSONObject recObj = new JSONObject();
                recObj.put("repository_name", repo.getRepositoryName());
                recObj.put("block_defrost_retention_days", retentionDays);
                jArr.put(recObj);
            }
        }
        updateDataRepository(jArr);
    }

    public abstract void migrateLegacyConf() throws Exception;

    public abstract void migrateLegacyData() throws Exception;

    public abstract NodeActions nodeActions() throws Exception;

    public abstract NodeActions nodeActions(DENode deNode) throws Exception;

    /**
     * Inner, non-static class, so each instance reads the enclosing object's
     * dataRepositoryManager; subclasses supply getDENode() and the DRNetCalls methods.
     */
    public abstract class NodeActions implements DRNetCalls {

        /**
         * Sends the same file to every node the repository lists, in order. Each reply overwrites
         * jRes, so the result is the last node's reply, or null when no nodes are listed. An
         * exception from any node stops the loop; calls already made to earlier nodes are not
         * undone.
         */
        public JSONObject addData(CtlrDataRepository dataRepo, String fileAbsName) throws Exception {
            JSONObject jRes = null;
            ArrayList<String> nodes = dataRepo.getNodes();
            for(String node : nodes) {
                jRes = DE.deNode(node).DR().addData(dataRepo, fileAbsName);
            }
            return jRes;
        }

        /**
         * Same fan-out as the file variant, with rows given as a JSON array; returns the last
         * node's reply, or null for an empty node list.
         */
        public JSONObject addData(CtlrDataRepository dataRepo, JSONArray dataArr) throws Exception {
            JSONObject jRes = null;
            ArrayList<String> nodes = dataRepo.getNodes();
            for(String node : nodes) {
                jRes = DE.deNode(node).DR().addData(dataRepo, dataArr);
            }
            return jRes;
        }

        /**
         * Every repository node gets the same file list, creationTime, encoding and splitBy; the
         * last node's reply is returned.
         */
        public JSONObject addMigrationData(CtlrDataRepository dataRepo, JSONArray fileList, long creationTime, String encoding, Character splitBy) throws Exception {
            JSONObject jRes = null;
            ArrayList<String> nodes = dataRepo.getNodes();
            for(String node : nodes) {
                jRes = DE.deNode(node).DR().addMigrationData(dataRepo, fileList, creationTime, encoding, splitBy);
            }
            return jRes;
        }

        public JSONObject validateMigrationData(CtlrDataRepository dataRepo, long creationTime) throws Exception {
            JSONObject jRes = null;
            ArrayList<String> nodes = dataRepo.getNodes();
            for(String node : nodes) {
                jRes = DE.deNode(node).DR().validateMigrationData(dataRepo, creationTime);
            }
            return jRes;
        }

        /**
         * Runs the same query text on each node of the repository; the last node's reply is
         * returned, or null with no nodes.
         */
        public JSONObject deleteData(CtlrDataRepository dataRepo, String queryText) throws Exception {
            JSONObject jRes = null;
            ArrayList<String> nodes = dataRepo.getNodes();
            for(String node : nodes) {
                jRes = DE.deNode(node).DR().deleteData(dataRepo, queryText);
            }
            return jRes;
        }

        /**
         * Routes by the first repository the parsed query references: its node list decides where
         * the query runs, and each of those nodes gets the full DEParams. The returned map is the
         * last node's; with no nodes it stays the empty map made here. An empty repository list
         * makes get(0) throw IndexOutOfBoundsException.
         */
        public HashMap<String, Object> executeSearchQuery(DEParams deParams) throws Exception {
            HashMap<String, Object> respObj = new HashMap();
            DRQuery drQuery = deParams.viw.query.obj;
            ArrayList<CtlrDataRepository> repoList = drQuery.getRefDataRepositoryList();
            ArrayList<String> nodes = repoList.get(0).getNodes();
            for(String node : nodes) {
                respObj = DE.deNode(node).DR().executeSearchQuery(deParams);
            }
            return respObj;
        }

        public JSONObject executeSearchQuery(JSONObject queryObj) throws Exception {
            JSONObject respObj = new JSONObject();
            String drName = null;
            // dr_name_list wins over dr_name, and only its first entry picks the nodes. For
            // {"dr_name_list":["a","b"]} the query goes to the nodes of "a", with the whole
            // object, including "b", sent unchanged.
            if(queryObj.has("dr_name_list")){
                JSONArray drInstances = queryObj.getJSONArray("dr_name_list");
                drName=drInstances.getString(0);
            } else if(queryObj.has("dr_name")){
                drName=queryObj.getString("dr_name");
            } else {
                throw new Exception("Missing mandatory parameter[dr_name_list|dr_name] for executeQuery()");
            }
            ArrayList<String> nodes = dataRepositoryManager.getDataRepository(drName).getNodes();

            for(String node : nodes) {
                respObj = DE.deNode(node).DR().executeSearchQuery(queryObj);
            }
            return respObj;
        }

        /**
         * Same routing as the JSON executeSearchQuery: first name from dr_name_list, else dr_name,
         * else an exception. Returns the last node's reply, or an empty object if the repository
         * has no nodes.
         */
        public JSONObject executeQuery(JSONObject queryObj) throws Exception {
            JSONObject respObj = new JSONObject();
            String drName = null;
            if(queryObj.has("dr_name_list")){
                JSONArray drInstances = queryObj.getJSONArray("dr_name_list");
                drName=drInstances.getString(0);
            } else if(queryObj.has("dr_name")){
                drName=queryObj.getString("dr_name");
            } else {
                throw new Exception("Missing mandatory parameter[dr_name_list|dr_name] for executeQuery()");
            }
            ArrayList<String> nodes = dataRepositoryManager.getDataRepository(drName).getNodes();
            for(String node : nodes) {
                respObj = DE.deNode(node).DR().executeQuery(queryObj);
            }
            return respObj;
        }

        /**
         * With no bound node, every node from DE.deNodes() receives drList and is logged, and the
         * reply kept is the last node's; a bound node gets drList alone.
         */
        public JSONObject updateDR(JSONArray drList) throws Exception {
            JSONObject respObj = new JSONObject();
            if (getDENode() == null) {
                ArrayList<DENode> nodeList = DE.deNodes().nodes();
                for(DENode deNode : nodeList) {
                    respObj = deNode.DR().updateDR(drList);
                    LOGGER.info("UPDATED datarepository to xnode "+deNode.getNodeHost());
                }
            } else {
                respObj = getDENode().DR().updateDR(drList);
                LOGGER.info("UPDATED datarepository to xnode "+getDENode().getNodeHost());
            }
            return respObj;
        }

        /**
         * Null means the actions are not tied to one node; updateDR, archiveOldBlocks,
         * updateArchiveLocation, updateSchedulerInterval, addColumn and updateColumn then target
         * the whole cluster.
         */
        public abstract DENode getDENode();

        /**
         * Wraps the single repository name in a one-element array and uses the array overload.
         */
        public JSONObject fetchDRBlocksMetaInfo(CtlrDataRepository repo, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain) throws Exception {
            return fetchDRBlocksMetaInfo(new JSONArray().put(repo.getRepositoryName()), startDate, endDate, from, range, sortColumn, sortOrder, searchText, isMain);
        }

        /**
         * Only the first node of the first listed repository is asked, and it receives the whole
         * list, so ["a","b"] goes to a's first node. An empty list, or a repository with no nodes,
         * fails on getString(0) or get(0).
         */
        public JSONObject fetchDRBlocksMetaInfo(JSONArray repoList, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain) throws Exception {
            String node = dataRepositoryManager.getDataRepository(repoList.getString(0)).getNodes().get(0);
            return DE.deNode(node).DR().fetchDRBlocksMetaInfo(repoList, startDate, endDate, from, range, sortColumn, sortOrder, searchText, isMain);
        }

        /**
         * Collects repository names in list order and delegates; the long dates are boxed to Long
         * for the JSONArray overload. An empty list makes that overload's getString(0) throw.
         */
        public int fetchDRBlocksCount(List<CtlrDataRepository> list, long startDate, long endDate, boolean isMain, String searchText) throws Exception {
            JSONArray repoList = new JSONArray();
            for (CtlrDataRepository repo : list) {
                repoList.put(repo.getRepositoryName());
            }
            return fetchDRBlocksCount(repoList, startDate, endDate, isMain, searchText);
        }

        public int fetchDRBlocksCount(JSONArray repoList, Long startDate, Long endDate, boolean isMain, String searchText) throws Exception {
            String node = dataRepositoryManager.getDataRepository(repoList.getString(0)).getNodes().get(0);
            return DE.deNode(node).DR().fetchDRBlocksCount(repoList, startDate, endDate, isMain, searchText);
        }

        /**
         * A first entry of "all", in any case, sends the list to the first node in the cluster;
         * otherwise the first node of the first named repository answers for the whole list.
         */
        public JSONObject fetchMainDRBlocksDiskSize(JSONArray drList) throws Exception {
            JSONObject respObj = new JSONObject();
            String repoName = drList.getString(0);
            if (repoName.equalsIgnoreCase("all")) {
                respObj = DE.deNodes().nodes().get(0).DR().fetchMainDRBlocksDiskSize(drList);
            } else {
                String node = dataRepositoryManager.getDataRepository(drList.getString(0)).getNodes().get(0);
                respObj = DE.deNode(node).DR().fetchMainDRBlocksDiskSize(drList);
            }
            return respObj;
        }

        public JSONObject fetchMainDRBlocksDiskSizeOlderThan(JSONArray drList) throws Exception {
            JSONObject respObj = new JSONObject();
            // Here drList holds objects, and the routing name is the first object's dr_name rather
            // than a plain string.
            String repoName = drList.getJSONObject(0).getString("dr_name");
            if (repoName.equalsIgnoreCase("all")) {
                respObj = DE.deNodes().nodes().get(0).DR().fetchMainDRBlocksDiskSizeOlderThan(drList);
            } else {
                String node = dataRepositoryManager.getDataRepository(repoName).getNodes().get(0);
                respObj = DE.deNode(node).DR().fetchMainDRBlocksDiskSizeOlderThan(drList);
            }
            return respObj;
        }

        /**
         * Runs on all nodes or only the bound one; it returns true whenever no node throws, so the
         * result carries no per-node status.
         */
        public boolean archiveOldBlocks() throws Exception {
            if (getDENode() == null) {
                ArrayList<DENode> deNodes = DE.deNodes().nodes();
                for(DENode deNode : deNodes) {
                    deNode.DR().archiveOldBlocks();
                }
            } else {
                getDENode().DR().archiveOldBlocks();
            }
            return true;
        }

        public boolean loadArchiveBlocks(CtlrDataRepository repo, String fileName, boolean canLoad, String availableSize) throws Exception {
            return loadOrUnloadArchiveBlocks(repo, fileName, true, canLoad, availableSize);
        }

        public boolean unloadArchiveBlocks(CtlrDataRepository repo, String fileName) throws Exception {
            return loadOrUnloadArchiveBlocks(repo, fileName, false, false, "");
        }

        /**
         * Does nothing and returns false when repo is null or its state is not "ENABLED"
         * (case-insensitive); otherwise each repository node loads or unloads the file and true is
         * returned. canLoad and availableSize reach the nodes only when loading, so the false and
         * empty values from unloadArchiveBlocks go nowhere.
         */
        private boolean loadOrUnloadArchiveBlocks(CtlrDataRepository repo, String fileName, boolean isLoad, boolean canLoad, String availableSize) throws Exception {
            // The ternary checks for null before reading the state, so a null repo yields false
            // instead of an exception.
            boolean isEnabled = repo == null? false : repo.getRepositoryState().equalsIgnoreCase("ENABLED");
            if (isEnabled) {
                ArrayList<String> nodes = repo.getNodes();
                for (String node : nodes) {
                    if (isLoad) {
                        DE.deNode(node).DR().loadArchiveBlocks(repo, fileName, canLoad, availableSize);
                    } else {
                        DE.deNode(node).DR().unloadArchiveBlocks(repo, fileName);
                    }
                }
            }
            return isEnabled;
        }

        /**
         * Sends the locations, with the clean and isCurrentPathUpdate flags, to all nodes or to
         * the bound one; returns true unless a node throws.
         */
        public boolean updateArchiveLocation(JSONArray locationList, boolean clean, boolean isCurrentPathUpdate) throws Exception {
            LOGGER.info("UPDATING archive locations...");
            if (getDENode() == null) {
                ArrayList<DENode> nodeList = DE.deNodes().nodes();
                for(DENode deNode : nodeList) {
                    deNode.DR().updateArchiveLocation(locationList, clean, isCurrentPathUpdate);
                }
            } else {
                getDENode().DR().updateArchiveLocation(locationList, clean, isCurrentPathUpdate);
            }
            return true;
        }

        /**
         * Routed like fetchMainDRBlocksDiskSize: "all" goes to the cluster's first node, and a
         * named repository goes to its own first node.
         */
        public JSONObject fetchToBeDeletedBlocksMetaInfo(JSONArray drList, long startTime, long endTime, String searchText) throws Exception {
            JSONObject respObj = new JSONObject();
            String repoName = drList.getString(0);
            if (repoName.equalsIgnoreCase("all")) {
                respObj = DE.deNodes().nodes().get(0).DR().fetchToBeDeletedBlocksMetaInfo(drList, startTime, endTime, searchText);
            } else {
                String node = dataRepositoryManager.getDataRepository(drList.getString(0)).getNodes().get(0);
                respObj = DE.deNode(node).DR().fetchToBeDeletedBlocksMetaInfo(drList, startTime, endTime, searchText);
            }
            return respObj;
        }

        /**
         * No "all" case here: the first entry is always looked up as a repository name, and that
         * repository's first node answers.
         */
        public JSONObject fetchArchivePageInfo(JSONArray drList) throws Exception {
            String node = dataRepositoryManager.getDataRepository(drList.getString(0)).getNodes().get(0);
            return DE.deNode(node).DR().fetchArchivePageInfo(drList);
        }

        /**
         * hourOfTheDay is forwarded unchecked to all nodes or to the bound one; returns true
         * unless a node throws.
         */
        public boolean updateSchedulerInterval(int hourOfTheDay) throws Exception {
            LOGGER.info("UPDATING Scheduler Interval...");
            if (getDENode() == null) {
                ArrayList<DENode> nodeList = DE.deNodes().nodes();
                for(DENode deNode : nodeList) {
                    deNode.DR().updateSchedulerInterval(hourOfTheDay);
                }
            } else {
                getDENode().DR().updateSchedulerInterval(hourOfTheDay);
            }
            return true;
        }

        /**
         * Same wrapping as fetchDRBlocksMetaInfo, without the isMain flag.
         */
        public JSONObject fetchDeletedBlocksMetaInfo(CtlrDataRepository repo, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText) throws Exception {
            return fetchDeletedBlocksMetaInfo(new JSONArray().put(repo.getRepositoryName()), startDate, endDate, from, range, sortColumn, sortOrder, searchText);
        }

        /**
         * The first node of the first listed repository answers for the whole list.
         */
        public JSONObject fetchDeletedBlocksMetaInfo(JSONArray repoList, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText) throws Exception {
            String node = dataRepositoryManager.getDataRepository(repoList.getString(0)).getNodes().get(0);
            return DE.deNode(node).DR().fetchDeletedBlocksMetaInfo(repoList, startDate, endDate, from, range, sortColumn, sortOrder, searchText);
        }

        /**
         * With a bound node only that node is asked; otherwise the first cluster node decides the
         * result.
         */
        public boolean addColumn(String columnName, String columnType, String defaultValue, boolean isMain) throws Exception {
            LOGGER.info("Adding column to DataRepository Meta Information... ");
            if (getDENode() == null) {
                ArrayList<DENode> deNodes = DE.deNodes().nodes();
                // Only the first node is asked; the loop returns on its first pass
                for(DENode deNode : deNodes){
                    return deNode.DR().addColumn(columnName, columnType, defaultValue, isMain);
                }
            } else {
                return getDENode().DR().addColumn(columnName, columnType, defaultValue, isMain);
            }
            // Reached only when no node is bound and the cluster node list is empty; the Boolean
            // is unboxed to false.
            return Boolean.FALSE;
        }

        /**
         * Same node choice as addColumn: the bound node, else the first cluster node.
         */
        public boolean updateColumn(String columnName, String value, boolean isMain) throws Exception {
            LOGGER.info("Updating values in DataRepository Meta Information...");
            if (getDENode() == null)
            {
                ArrayList<DENode> deNodes = DE.deNodes().nodes();
                // Only the first node is asked; the loop returns on its first pass
                for(DENode deNode : deNodes){
                    return deNode.DR().updateColumn(columnName, value, isMain);
                }
            } else {
                return getDENode().DR().updateColumn(columnName, value, isMain);
            }
            // Reached only with no bound node and an empty cluster node list.
            return Boolean.FALSE;
        }
    }
}
