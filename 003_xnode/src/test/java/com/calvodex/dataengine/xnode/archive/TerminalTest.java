/*
 * Tests the node's command-line interface by running the node as a separate JVM on a copied home
 * directory and a free port, writing commands to its standard input and matching what it prints.
 * start() launches the process, and a daemon thread copies everything the process prints into the
 * shared console buffer, which waitFor and command poll. Each test first opens TCP sessions
 * through XNodeTestSupport to create repositories and blocks, then drives the CLI, then checks the
 * printed output and, in the first test, the archive metadata read back over TCP. start() must
 * return before any session is opened, because it is what points XNodeTestSupport.port at the
 * child, and every test stops the child in finally.
 */
package com.calvodex.dataengine.xnode.archive;

import static com.calvodex.dataengine.xnode.archive.ArchiveRepo.OLD_ROWS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Runs the node as the README starts it, a child JVM reading terminal commands from its standard
 * input and printing their output to its standard output.
 */
class TerminalTest {

    /**
     * Written by the reader thread and read by the test thread at the same time; StringBuffer's
     * synchronized methods keep each indexOf consistent. command() clears it, so after that it
     * holds only later output.
     */
    private final StringBuffer console = new StringBuffer();

    private void waitFor(String text) throws InterruptedException {
        // At most 600 polls of 100 ms, about 60 seconds, and it returns as soon as the text
        // appears.
        for (int i = 0; i < 600 && console.indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        // On timeout the failure message carries the whole console, which includes the node's log
        // and stderr.
        assertTrue(console.indexOf(text) >= 0, "no '" + text + "' in:\n" + console);
    }

    /** Starts the node on a copy of the shipped home and a free port, and waits until it has started. */
    private Process start() throws Exception {
        Path home = Files.createTempDirectory("xnode-cmd-home");
        // The node runs on a copy, so the rewritten port and any data it writes never touch the
        // home directory in the working tree.
        FileUtils.copyDirectory(new File("home"), home.toFile());
        int port;
        // Binding port 0 lets the OS pick an unused port; the socket is closed right away so the
        // child can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path conf = home.resolve("conf/dataengine-xnode.conf");
        // The replacement only happens if the config holds exactly "xnode.connector.port=29118";
        // otherwise the file is written back unchanged.
        Files.write(conf, new String(Files.readAllBytes(conf), StandardCharsets.UTF_8)
                .replace("xnode.connector.port=29118", "xnode.connector.port=" + port).getBytes(StandardCharsets.UTF_8));
        // Uses the test's own java binary and classpath. redirectErrorStream merges stderr into
        // stdout, so a single stream carries the output and the reader thread sees both.
        Process node = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dxnode.home=" + home, "-Dlog4j.configurationFile=" + home.resolve("conf/log4j2.xml"),
                "-Dtools.dir=" + Paths.get("../stubs").toAbsolutePath().normalize(),
                "-cp", System.getProperty("java.class.path"), "com.calvodex.dataengine.xnode.bootstrap.DataEngineXNode")
                .redirectErrorStream(true).start();
        // Drains the child's output continuously so the child never blocks on a full pipe.
        Thread reader = new Thread(() -> {
            try (InputStream in = node.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, when the child exits, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    console.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // The exception text goes into the console so a read failure shows up in the next
                // assertion message.
                console.append(e);
            }
        });
        // Daemon, so a thread still reading never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The startup banner means the connector is listening, so the port is published only after
        // this.
        waitFor("STARTED DataEngine-XNode!");
        XNodeTestSupport.port = port;
        return node;
    }

    private static void stop(Process node) throws InterruptedException {
        // destroy asks for a normal termination; only if the child has not exited within 60
        // seconds is it killed with destroyForcibly.
        node.destroy();
        if (!node.waitFor(60, TimeUnit.SECONDS)) {
            node.destroyForcibly();
        }
    }

    @Test
    void runsTheCommandTreeFromStandardInput() throws Exception {
        Process node = start();
        try (OutputStream stdin = node.getOutputStream()) {
            String frozen;
            String cold;
            // Setup runs over TCP before any command is sent. The first cold block's name is kept
            // as frozen because dr_archive_old_blocks moves it to the archive, and a second add
            // then gives a fresh cold block for the main-block commands.
            try (Session session = XNodeTestSupport.session()) {
                ArchiveRepo.create(session, "term", -1);
                ArchiveRepo.add(session, "term", OLD_ROWS);
                frozen = ArchiveRepo.coldBlock(session, "term");
                ArchiveRepo.ok(session.call(new JSONObject().put("action", "dr:/dr_archive_old_blocks")));
                ArchiveRepo.add(session, "term", OLD_ROWS);
                cold = ArchiveRepo.coldBlock(session, "term");
            }
            // Commands run in order. The bare "re-index term" without a block name provokes the
            // usage error that marks the end of the useful output, and the help after exit must
            // never be answered.
            String[] commands = {"help", "dr show", "dr show-detail", "dr main-block check-index term " + cold,
                "dr main-block doc-count-index term " + cold, "dr main-block doc-count-raw term " + cold,
                "dr main-block repair-index term " + cold, "dr main-block re-index term " + cold,
                "dr main-block auto-repair-index term " + cold, "dr archive-block restore-archive-meta",
                "dr archive-block remove-duplicate-archive-entries", "dr main-block re-index term", "exit", "help"};
            // Everything is sent at once, one command per line. The trailing newline ends the last
            // line.
            stdin.write((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            // The usage error is printed by the twelfth command, so all earlier output is already
            // in the console. The sleep leaves time for the exit command's shutdown lines.
            waitFor("\n Wrong Usage!\n\n Syntax:\n\n     DR MAIN-BLOCK RE-INDEX <REPO_NAME> <DR_BLOCK_NAME>\n");
            Thread.sleep(2000);
            String out = console.toString();

            // Rebuilds the help listing exactly as printed: each row starts with newline and tab,
            // then the name padded to 35 columns and the description padded to 50.
            String help = "";
            for (String[] child : new String[][] {{"help", "Lists available commands"}, {"dr", "DataRepository settings"},
                {"admin", "Admin settings"}, {"account", "User session settings"}, {"exit", "Exit the CLI session"}}) {
                help += String.format("\n\t%-35s%-50s", child[0], child[1]);
            }
            // once only: the help after exit is never read
            assertEquals(out.indexOf(help), out.lastIndexOf(help), out);
            // The "dr show" row for repository term: name padded to 25, type to 20, and an empty
            // 50-wide column.
            assertTrue(out.contains(String.format("\n\t%-25s%-20s%-50s", "term", "audit-log", "")), out);
            assertTrue(out.contains(String.format("\n\t%-50s%-50s", "block_main_hot_rotation_size", ": 2"))
                    && out.contains(String.format("\n\t%-50s%-50s", "block_main_retention_days", ": 1")), out);
            assertTrue(out.contains("No problems were detected with this index.") && out.contains("\nStatus : OK\n"), out);
            // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number
            // of occurrences. Two means doc-count-index and doc-count-raw each printed a count of
            // 2 for the cold block.
            assertEquals(2, out.split("\n Count : 2\n", -1).length - 1, out);
            assertTrue(out.contains("\n Repair completed!\n"), out);
            assertTrue(out.contains("RE-INDEX :: Going to re-index block " + cold + " from raw files...")
                    && out.contains("\n Re-indexing completed!\n"), out);
            // The auto-repair summary compares the raw count with the index count before
            // repairing.
            assertTrue(out.contains("\n Raw Count = 2\n\n Index Count = 2\n\n After Repair!"), out);
            // restore-archive-meta names the frozen block's file with its _S2.gz suffix and
            // re-adds the archive entry.
            assertTrue(out.contains("\nFiles = " + frozen + "_S2.gz\n") && out.contains("\nAdded entries archive meta of term\n"), out);
            assertTrue(out.contains("\nSHUTDOWN COMPACT DB completed\n"), out);

            try (Session session = XNodeTestSupport.session()) {
                // A single archive row shows that restoring and then removing duplicates left
                // exactly one entry for the frozen block.
                JSONArray archive = ArchiveRepo.meta(session, "term", false);
                assertEquals(1, archive.length(), archive.toString());
                JSONObject row = archive.getJSONObject(0);
                // Four fields joined into one string, so a mismatch shows them all at once.
                assertEquals(frozen + " FROZEN 10 2", row.getString("block_name") + " " + row.getString("state") + " "
                        + row.getInt("version") + " " + row.getInt("doc_count"));
                assertEquals(1500000000L, row.getLong("range_from"));
                assertEquals(1500000100L, row.getLong("range_to"));
                // The creation time is the numeric part of the block name after "term_".
                assertEquals(Long.parseLong(frozen.substring("term_".length())), row.getLong("creation_time"));
                assertEquals(2, ArchiveRepo.oldHits(session, "term"));
            }
        } finally {
            stop(node);
        }
    }

    /**
     * Clears the console first, so waitFor only matches output written after this command. The
     * expected text must therefore come from this command's own output.
     */
    private void command(OutputStream stdin, String command, String output) throws Exception {
        console.setLength(0);
        stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
        waitFor(output);
    }

    /**
     * repair-index needs no check-index before it; doc-count-index, re-index and check-index of a HOT
     * block leave it taking rows.
     */
    @Test
    void repairsWithoutACheckAndKeepsAHotBlockWritable() throws Exception {
        Process node = start();
        try (OutputStream stdin = node.getOutputStream(); Session session = XNodeTestSupport.session()) {
            ArchiveRepo.create(session, "hot", -1);
            ArchiveRepo.add(session, "hot", OLD_ROWS);
            // repair-index is the first command on this block; nothing has run check-index on it
            // before.
            command(stdin, "dr main-block repair-index hot " + ArchiveRepo.coldBlock(session, "hot"), "\n Repair completed!\n");

            // After each command on the HOT block, a row is added at once to show the block still
            // accepts writes.
            ArchiveRepo.add(session, "hot", new String[][] {{"1500000200", "carol", "login ok"}});
            command(stdin, "dr main-block doc-count-index hot " + hotBlock(session), "\n Count : 1\n");
            ArchiveRepo.add(session, "hot", new String[][] {{"1500000300", "dave", "login ok"}});

            ArchiveRepo.add(session, "hot", new String[][] {{"1500000400", "erin", "login ok"}});
            command(stdin, "dr main-block re-index hot " + hotBlock(session), "\n Re-indexing completed!\n");
            ArchiveRepo.add(session, "hot", new String[][] {{"1500000500", "frank", "login ok"}});
            // Waits only for the status line, whatever its value.
            command(stdin, "dr main-block check-index hot " + hotBlock(session), "\n\nStatus : ");
            ArchiveRepo.add(session, "hot", new String[][] {{"1500000600", "gina", "login ok"}});

            // Seven is the five single-row adds plus OLD_ROWS, so no add was lost around the
            // commands.
            assertEquals(7, ArchiveRepo.oldHits(session, "hot"));
        } finally {
            stop(node);
        }
    }

    /**
     * Read afresh before each command, so the name matches the meta at that moment. Returns the
     * first main block in HOT state, or fails the test if there is none.
     */
    private static String hotBlock(Session session) throws Exception {
        JSONArray main = ArchiveRepo.meta(session, "hot", true);
        for (int i = 0; i < main.length(); i++) {
            if (main.getJSONObject(i).getString("state").equals("HOT")) {
                return main.getJSONObject(i).getString("block_name");
            }
        }
        throw new AssertionError("no HOT block in " + main);
    }
}
