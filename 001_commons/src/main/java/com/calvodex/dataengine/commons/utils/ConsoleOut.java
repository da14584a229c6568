package com.calvodex.dataengine.commons.utils;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Prints to the process's real standard output, also after System.out has been redirected into the
 * log.
 */
public class ConsoleOut {

    /**
     * Bound straight to the file descriptor, so later System.setOut calls do not affect it.
     * Autoflush only acts on println.
     */
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    private ConsoleOut() {
    }

    public static void print(String msg) {
        OUT.print(msg);
        // print writes no line end, so autoflush does not apply. The flush makes prompts appear at
        // once.
        OUT.flush();
    }

    public static void println(String msg) {
        OUT.println(msg);
    }
}
