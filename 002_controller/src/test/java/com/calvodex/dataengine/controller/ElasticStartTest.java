/*
 * Runs the Elastic controller's start and stop against a Windows service known to the sc program
 * first on PATH, which reads its services from the file named by SC_STUB_CONF. registerService
 * writes the command from serviceCommand before ElasticTestHome.build, so that start() can launch
 * ElasticsearchStandIn as a process of its own. After start(), the service must be running, the
 * logs template must exist and Logs.blocks must hold one hot block. The finally block stops the
 * controller even when an assertion fails, and the last checks expect the service stopped and its
 * port closed.
 */
package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.controller.engine.ElasticController;
import com.calvodex.dataengine.controller.engine.node.ElasticNode;
import com.calvodex.dataengine.controller.engine.node.winservice.WinServiceState;
import com.calvodex.dataengine.stubs.elasticsearch.ElasticsearchStandIn;

import java.io.File;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With engine "elastic", the controller's start starts the node's service (sc start, through
 * the sc stand-in, which runs the Elasticsearch stand-in), creates the missing index template and
 * the first hot block of the size-rotated repository; stop stops the service.
 */
class ElasticStartTest {

    private static final String SERVICE = "dataengine-elasticsearch-test";

    @TempDir
    Path home;

    /**
     * The service's command line: the Elasticsearch stand-in on the port, with its data under the home.
     */
    private List<String> serviceCommand(int port) throws Exception {
        // The child JVM needs the jar or directory each listed class was loaded from, so that
        // ElasticsearchStandIn can run with Lucene and org.json.
        StringBuilder classPath = new StringBuilder();
        for (Class<?> inJar : new Class<?>[]{ElasticsearchStandIn.class, IndexWriter.class, KeywordAnalyzer.class, QueryParser.class, JSONObject.class}) {
            // Each entry, the last included, is followed by the platform path separator.
            classPath.append(Paths.get(inJar.getProtectionDomain().getCodeSource().getLocation().toURI())).append(File.pathSeparator);
        }
        // java comes from the running JVM's home; the port and a data directory under the
        // temporary home are passed as arguments.
        return Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath.toString(),
                ElasticsearchStandIn.class.getName(), Integer.toString(port), home.resolve("es-data").toString());
    }

    /**
     * Registers the service with the sc stand-in: a "<service name>=<command line>" line in SC_STUB_CONF.
     */
    private void registerService(String name, List<String> command) throws Exception {
        Path scConf = Paths.get(System.getenv("SC_STUB_CONF"));
        Files.createDirectories(scConf.getParent());
        // Each argument is single-quoted after exec, for example name=exec '…/bin/java' '-cp' '…'.
        StringBuilder line = new StringBuilder(name).append("=exec");
        for (String arg : command) {
            line.append(" '").append(arg).append("'");
        }
        // Files.write replaces the file, so this line is the only service registered.
        Files.write(scConf, (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void startCreatesTheTemplateAndTheFirstHotBlockThenStopEndsTheService() throws Exception {
        int port = ElasticTestHome.freePort();
        registerService(SERVICE, serviceCommand(port));
        // service_name ties the node to the service registered above, so start() launches that
        // command.
        ElasticTestHome.build(home, "1.elastic.host=localhost\n1.elastic.connector.rest.port=" + port + "\n1.elastic.service_name=" + SERVICE + "\n");
        assertTrue(DE.controller() instanceof ElasticController);
        ElasticNode node = (ElasticNode) DE.deNode("localhost");

        try {
            DE.controller().start();
            assertEquals(WinServiceState.RUNNING, node.getWinService().getServiceState());
            assertEquals("green", node.admin().fetchNodeState());
            JSONObject template = node.DR().getIndexTemplateList().getJSONObject("logs_template");
            assertEquals("[\"logs_*\"]", template.getJSONArray("index_patterns").toString());
            assertTrue(template.getJSONObject("aliases").has("logs"));
            // Logs.blocks holds a JSON array of the repository's blocks; start() records the
            // single hot block logs_0 there.
            JSONArray blocks = new JSONArray(new String(Files.readAllBytes(home.resolve("conf/datarepository/blocks/Logs.blocks")), StandardCharsets.UTF_8));
            assertEquals(1, blocks.length());
            assertEquals("logs_0", blocks.getJSONObject(0).getString("block_name"));
            assertTrue(blocks.getJSONObject(0).getBoolean("is_hot"));
            // the alias reaches the one index just made: one shard, no document
            JSONObject all = DE.DR().nodeActions().executeQuery(new JSONObject().put("dr_name", "Logs").put("query", "*:*"));
            // The logs alias reaches the one new index: one shard, no documents.
            assertEquals(1, all.getJSONObject("_shards").getInt("total"));
            assertEquals(0, all.getJSONObject("hits").getInt("total"));
        } finally {
            DE.controller().stop();
        }
        // After stop, sc reports the service STOPPED, and the REST port refuses connections.
        assertEquals(WinServiceState.STOPPED, node.getWinService().getServiceState());
        assertThrows(ConnectException.class, () -> node.admin().fetchNodeState());
    }
}
