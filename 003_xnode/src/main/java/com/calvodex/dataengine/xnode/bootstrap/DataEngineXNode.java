package com.calvodex.dataengine.xnode.bootstrap;

import com.calvodex.dataengine.commons.utils.HealthState;
import com.calvodex.dataengine.xnode.terminal.RootCmd;
import com.calvodex.dataengine.xnode.terminal.TerminalIOHandle;

/**
 * Main class of the XNode. Needs -Dxnode.home=<dir>, and log4j2 configured before start (e.g.
 * -Dlog4j.configurationFile=<home>/conf/log4j2.xml), since XNodeManager redirects System.out and
 * System.err into the log.
 */
public class DataEngineXNode {

    /**
     * Stored by ordinal (xnode.start_type), and Environment tests "start type 0" for CMD, so CMD
     * must stay first.
     */
    public enum StartType {
        CMD
    }

    /**
     * bootstrap returns at once; the node runs on XNodeManager's keep-alive thread. Once the node
     * is up, command lines read from standard input are split on blanks and processed by the
     * terminal command tree until "exit" or the end of the input. The reader is a daemon thread,
     * so it never keeps the JVM alive after a shutdown.
     */
    public static void main(String[] args) throws Exception {
        XNodeManager.bootstrap(StartType.CMD);

        Thread terminalThread = new Thread(() -> {
            TerminalIOHandle ioHandle = new TerminalIOHandle(System.in);
            RootCmd rootCmd = new RootCmd();
            rootCmd.setIOHandle(ioHandle);
            try {
                // No command is read until the node is GREEN. If it never turns GREEN, this loop
                // polls once a second for good.
                while (XNodeManager.getHealth() != HealthState.GREEN) {
                    Thread.sleep(1000);
                }
                String line;
                while ((line = ioHandle.readLine()) != null) {
                    // A blank line yields a single empty word, which goes to the command tree like
                    // any other.
                    String[] cmdStr = line.trim().split("\\s+");
                    // Only the first word is checked, ignoring case, so "EXIT now" also ends the
                    // terminal.
                    if (cmdStr[0].equalsIgnoreCase("exit")) {
                        break;
                    }
                    // A failing command is reported and the loop goes on. Only a failure outside
                    // it, such as in readLine, closes the terminal.
                    try {
                        rootCmd.process(cmdStr, -1);
                    } catch (Exception e) {
                        ioHandle.print("\n ERROR : " + e + "\n\n");
                    }
                }
            } catch (Exception e) {
                ioHandle.print("\n Terminal closed : " + e + "\n");
            }
        }, "terminal");
        terminalThread.setDaemon(true);
        terminalThread.start();
    }
}
