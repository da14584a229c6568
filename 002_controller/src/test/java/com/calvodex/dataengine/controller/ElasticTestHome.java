package com.calvodex.dataengine.controller;

import com.calvodex.dataengine.stubs.elasticsearch.ElasticsearchStandIn;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A product home for the Elastic engine, as a host lays it out: conf/dataengine.conf with
 * de.engine=elastic and the given node keys, one repository "Logs" (size rotation, node localhost)
 * in the repository INI file and its schema "logs" (alias "logs"; fields TIME_GENERATED long,
 * USER_NAME keyword, MESSAGE text, in that order).
 */
final class ElasticTestHome {

    static final String SCHEMA = "{\"mappings\":{\"time_field\":\"TIME_GENERATED\",\"field_list\":["
            + "{\"TIME_GENERATED\":{\"type\":\"long\"}},{\"USER_NAME\":{\"type\":\"keyword\"}},{\"MESSAGE\":{\"type\":\"text\"}}]},"
            + "\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":0},\"aliases\":{\"logs\":{}}}";

    static final String REPOSITORY = "[Logs]\nrepository_name = Logs\nrepository_state = ENABLED\nis_legacy = false\n"
            + "schema_name = logs\nblock_prefix = LG\nblock_main_hot_count = 1\nblock_main_hot_refresh_interval = 0\n"
            + "block_main_hot_rotation_type = SIZE\nblock_main_hot_rotation_size = 3000000\nblock_main_retention_days = 150\n"
            + "nodes = localhost\n";

    private ElasticTestHome() {
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static ElasticsearchStandIn startStandIn(int port) throws Exception {
        ElasticsearchStandIn standIn = new ElasticsearchStandIn(port, null);
        standIn.start();
        return standIn;
    }

    /**
     * Writes the home, points product.home at it, and initializes and builds DE with the test host.
     */
    static void build(Path home, String nodeConf) throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        // The node keys are appended after the engine line, so nodeConf must be whole lines, each
        // ending in "\n".
        Files.write(conf.resolve("dataengine.conf"), ("de.engine=elastic\n" + nodeConf).getBytes(StandardCharsets.UTF_8));
        Path schemaDir = Files.createDirectories(conf.resolve("datarepository/schema"));
        Files.write(schemaDir.resolve("logs.json"), SCHEMA.getBytes(StandardCharsets.UTF_8));
        Files.write(conf.resolve("datarepository/datarepositories.conf"), REPOSITORY.getBytes(StandardCharsets.UTF_8));
        // product.home and the plugin classes must be set before DE.initialize() and DE.build(),
        // which build from the home written above.
        System.setProperty("product.home", home.toString());
        TestHost.setPlugins();
        DE.initialize();
        DE.build();
    }
}
