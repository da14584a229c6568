package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.dataengine.commons.utils.HealthState;
import com.calvodex.dataengine.xnode.bootstrap.DataEngineXNode;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The set-up of the tests on a live node: a real XNode started in this JVM (surefire forks one JVM per test class) from a
 * copy of the shipped XNode home on a free loopback port, and a product home (node conf, repository INI with
 * one audit-log repository on the local node, its schema) built into the controller with the test host plugins.
 */
public final class LiveNode {

    public static final String USERNAME = "xnode";
    public static final String PASSWORD = "Sample-Pass-0001";
    public static final String REPO = "AuditLogs";
    public static final String SCHEMA = "{\"mappings\":{\"range_field\":\"TIME_GENERATED\",\"field_list\":["
            + "{\"TIME_GENERATED\":{\"type\":\"Long\",\"docs_val\":true}},{\"USER_NAME\":{\"type\":\"String\",\"docs_val\":true}},"
            + "{\"ACTION\":{\"type\":\"String\",\"docs_val\":true}},{\"SIZE\":{\"type\":\"Long\",\"docs_val\":true}}]}}";
    /** TIME_GENERATED (s), USER_NAME, ACTION, SIZE */
    public static final String ROWS = "1700000000\talice\tlogon\t10\n1700000100\tbob\tlogon\t20\n"
            + "1700003600\talice\tlogoff\t30\n1700090000\tcarol\tlogon\t40\n";

    /**
     * Set by startNode(); nodeConf callers read it afterwards, so startNode() must run first.
     */
    public static int port;
    /**
     * Created on the first buildController() of this JVM. Later calls reuse it and rewrite only
     * conf/dataengine.conf.
     */
    public static Path productHome;

    private LiveNode() {
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A temporary copy of the shipped XNode home, listening on the given port. */
    public static Path xnodeHome(int nodePort) throws Exception {
        Path home = Files.createTempDirectory("xnode-home");
        // Resolved against the working directory, so the tests must run from a sibling module
        // directory of 003_xnode.
        FileUtils.copyDirectory(Paths.get("../003_xnode/home").toFile(), home.toFile());
        Path conf = home.resolve("conf/dataengine-xnode.conf");
        String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
        // Only an exact "xnode.connector.port=29118" line is replaced. If the shipped conf
        // differs, the node keeps its own port and the controller cannot reach it.
        Files.write(conf, text.replace("xnode.connector.port=29118", "xnode.connector.port=" + nodePort).getBytes(StandardCharsets.UTF_8));
        return home;
    }

    /** Starts the XNode of this JVM and waits for GREEN. */
    public static void startNode() throws Exception {
        port = freePort();
        Path home = xnodeHome(port);
        // Both properties must be set before bootstrap. The node reads its home from the first,
        // and log4j2 must be configured before System.out and System.err are redirected.
        System.setProperty("xnode.home", home.toString());
        System.setProperty("log4j.configurationFile", home.resolve("conf/log4j2.xml").toString());
        XNodeManager.bootstrap(DataEngineXNode.StartType.CMD);
        // 600 polls of 100 ms: up to 60 s for the node to turn GREEN.
        for (int i = 0; i < 600 && XNodeManager.getHealth() != HealthState.GREEN; i++) {
            Thread.sleep(100);
        }
        assertEquals(HealthState.GREEN, XNodeManager.getHealth(), "node did not start, see " + home.resolve("logs"));
    }

    /** The conf of one node: index, host, port, the node's credentials and a service name. */
    public static String nodeConf(int index, String host, int nodePort, String serviceName) {
        // For example, nodeConf(1, "localhost", 4000, "S") starts with
        // "1.xnode.host=localhost\n1.xnode.connector.port=4000\n".
        String p = index + ".xnode.";
        return p + "host=" + host + "\n" + p + "connector.port=" + nodePort + "\n" + p + "connector.username=" + USERNAME + "\n"
                + p + "connector.password=" + PASSWORD + "\n" + p + "service_name=" + serviceName + "\n";
    }

    /** Writes the product home (the node conf given, one repository and its schema), then DE.initialize() and DE.build(). */
    public static void buildController(String nodeConf) throws Exception {
        if (productHome == null) {
            productHome = Files.createTempDirectory("product-home");
            // getParent() of conf/datarepository/schema gives conf/datarepository, where the INI
            // file goes.
            Path drDir = Files.createDirectories(productHome.resolve("conf/datarepository/schema")).getParent();
            Files.write(drDir.resolve("schema/auditlog.json"), SCHEMA.getBytes(StandardCharsets.UTF_8));
            Files.write(drDir.resolve("datarepositories.conf"), ("[" + REPO + "]\nrepository_name = " + REPO + "\nrepository_state = ENABLED\n"
                    + "repository_type = audit-log\ncontainer_name = " + REPO + "\nschema_name = auditlog\nblock_prefix = AL\nxnodes = localhost\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Files.write(productHome.resolve("conf/dataengine.conf"), nodeConf.getBytes(StandardCharsets.UTF_8));
        System.setProperty("product.home", productHome.toString());
        TestHost.setPlugins();
        DE.initialize();
        DE.build();
    }

    /** The XNode of this JVM, and the controller started against it (GREEN, repositories synced). */
    public static void startAll() throws Exception {
        startNode();
        startController(nodeConf(1, "localhost", port, "DataEngine XNode Test"));
    }

    /** Builds the controller with the node conf given and starts it: GREEN, repositories synced. */
    public static void startController(String nodeConf) throws Exception {
        buildController(nodeConf);
        DE.controller().start();
        // The controller is GREEN only once it has reached its nodes and synced the repositories.
        assertEquals("GREEN", DE.controller().getStateAndNotifications().getString("de_health"));
    }

    /** Creates a repository of the test schema on the given node, and syncs the registry to the nodes. */
    public static void createRepository(String name, String type, String prefix, String host) throws Exception {
        // Every repository created here uses the auditlog schema written by buildController.
        DE.DR().createDataRepository(new JSONObject().put("repository_name", name).put("repository_state", "ENABLED").put("repository_type", type)
                .put("container_name", name).put("schema_name", "auditlog").put("block_prefix", prefix).put("xnodes", new JSONArray().put(host)));
        // createDataRepository only writes the conf file. The explicit sync puts the new
        // repository on the nodes.
        DE.DR().nodeActions().syncDR(DE.DR().getDataRepositoriesAsJSON());
    }

    /** The hits of a query on the hot blocks of a repository, through executeQuery(JSONObject). */
    public static int hits(String repo, String query) throws Exception {
        // size limits the hits returned; total_hits counts every match.
        return DE.DR().nodeActions().executeQuery(new JSONObject().put("action", "dr:/dr_search").put("query", query)
                .put("dr_name_list", new JSONArray().put(repo)).put("offset", 0).put("size", 10)).getInt("total_hits");
    }

    /** Writes the TSV rows to a file. */
    public static Path tsv(String rows) throws Exception {
        Path file = Files.createTempFile("rows", ".tsv");
        Files.write(file, rows.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
