package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.dataengine.commons.datarepository.DRSchema;
import com.calvodex.dataengine.commons.datarepository.DRType;
import com.calvodex.dataengine.commons.datarepository.ElasticDRConfFile;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.engine.node.ElasticNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A data repository held by an Elasticsearch cluster. Its indices ("blocks") are named after the
 * schema's index alias and get their settings, mappings and alias from an index template,
 * "&lt;alias&gt;_template", matching "&lt;alias&gt;_*". The blocks created by the controller are
 * listed in a block info file, conf/datarepository/blocks/&lt;repository&gt;.blocks, as a JSON array.
 */
public class ElasticCtlrDataRepository extends CtlrDataRepository {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    private final DRBlockRotationType hotBlockRotationType;
    private final File blockInfoFile;
    /**
     * Per-object lock: it orders block info file reads and writes only among calls on this
     * instance.
     */
    private final Object blockInfoLock = new Object();

    /**
     * The Elastic conf has no repository_type key, so a repository without one counts as GENERIC.
     * An absent rotation type means SIZE, as on the xnode.
     */
    public ElasticCtlrDataRepository(ElasticDRConfFile.DataRepositoryBean bean, DRSchema schema) {
        super(bean.repositoryName(), bean.repositoryState(),
                DRType.get(bean.repositoryType()) == null ? DRType.GENERIC : DRType.get(bean.repositoryType()),
                bean.legacyTableName(), bean.blockPrefix(), bean.nodes(), schema);
        String rotationType = bean.blockMainHotRotationType();
        // valueOf needs an exact, case-sensitive constant name; any other value throws
        // IllegalArgumentException and fails construction.
        this.hotBlockRotationType = (rotationType == null || rotationType.isEmpty()) ? DRBlockRotationType.SIZE : DRBlockRotationType.valueOf(rotationType);
        // The blocks folder sits beside the repository conf file; the file name keeps the
        // repository name's case, unlike the manager's map key.
        this.blockInfoFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().getParent().resolve("blocks").resolve(bean.repositoryName() + ".blocks").toFile();
    }

    public String getIndexAlias() {
        return getSchema().getElasticIndexAlias();
    }

    public String getElasticIndexTemplateName() {
        return getIndexAlias() + "_template";
    }

    /**
     * Body of PUT /_template/{name}: the schema's settings, mappings and aliases for every index
     * named "&lt;alias&gt;_*".
     */
    public JSONObject getElasticIndexTemplateContent() {
        JSONObject template = new JSONObject();
        // Blocks get these settings only if named "<alias>_..."; e.g. alias "logs" gives pattern
        // "logs_*".
        template.put("index_patterns", new JSONArray().put(getIndexAlias() + "_*"));
        template.put("settings", getSchema().getElasticIndexSettingsObj());
        template.put("mappings", getSchema().getElasticFieldMappingObj());
        template.put("aliases", getSchema().getElasticAliasesObj());
        return template;
    }

    public DRBlockRotationType getHotBlockRotationType() {
        return hotBlockRotationType;
    }

    /**
     * Starts an empty block info file, replacing any earlier one.
     */
    public void initBlockInfoFile() throws Exception {
        synchronized (blockInfoLock) {
            blockInfoFile.getParentFile().mkdirs();
            // Drops every listed block from the file; no index is deleted here.
            writeBlockInfo(new JSONArray());
            LOGGER.info("Block info file initialized : " + blockInfoFile.getAbsolutePath());
        }
    }

    /**
     * Creates the index on the repository's first node and adds it to the block info file.
     */
    public void createBlock(String blockName, long startTime, long endTime, long docCount, String blockState, boolean isHot) throws Exception {
        synchronized (blockInfoLock) {
            ((ElasticNode) DE.deNode(getNodes().get(0))).DR().createIndex(blockName);

            JSONArray blocks = readBlockInfo();
            blocks.put(new JSONObject()
                    .put("block_name", blockName)
                    .put("start_time", startTime)
                    .put("end_time", endTime)
                    .put("doc_count", docCount)
                    .put("block_state", blockState)
                    .put("is_hot", isHot));
            writeBlockInfo(blocks);
            LOGGER.info("Block '" + blockName + "' created for DataRepository '" + getRepositoryName() + "'");
        }
    }

    /**
     * The hot blocks plus the blocks whose time range overlaps fromTime..toTime. Without any block
     * listed, the index alias stands for all of the repository's indices.
     */
    @Override
    public String getElasticIndexListStr(long fromTime, long toTime, AtomicInteger totalIndices) throws Exception {
        JSONArray blocks;
        synchronized (blockInfoLock) {
            // Only the read is locked; the list below is built from that snapshot.
            blocks = readBlockInfo();
        }
        StringBuilder indexListStr = new StringBuilder();
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            // Both ends inclusive: a block 100..200 matches a query 200..300, as 100 <= 300 and
            // 200 >= 200. Hot blocks match any range.
            if (block.getBoolean("is_hot") || (block.getLong("start_time") <= toTime && block.getLong("end_time") >= fromTime)) {
                if (indexListStr.length() > 0) {
                    indexListStr.append(" OR ");
                }
                indexListStr.append(block.getString("block_name"));
                totalIndices.incrementAndGet();
            }
        }
        // Tests the listed blocks, not the matches: with blocks listed but none matching, the
        // result is empty and totalIndices unchanged.
        if (blocks.length() == 0) {
            indexListStr.append(getIndexAlias());
            totalIndices.incrementAndGet();
        }
        return indexListStr.toString();
    }

    private JSONArray readBlockInfo() throws Exception {
        // A missing file reads as no blocks, which sends queries to the alias.
        if (!blockInfoFile.exists()) {
            return new JSONArray();
        }
        return new JSONArray(new String(Files.readAllBytes(blockInfoFile.toPath()), StandardCharsets.UTF_8));
    }

    private void writeBlockInfo(JSONArray blocks) throws Exception {
        blockInfoFile.getParentFile().mkdirs();
        // Indented JSON; Files.write truncates and rewrites the file in place.
        Files.write(blockInfoFile.toPath(), blocks.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
