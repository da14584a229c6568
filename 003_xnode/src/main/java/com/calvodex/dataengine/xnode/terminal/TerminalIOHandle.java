package com.calvodex.dataengine.xnode.terminal;

import com.calvodex.dataengine.commons.utils.ConsoleOut;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * The terminal session's input and output: command lines are read from the given stream, and
 * all output goes to the console through ConsoleOut (System.out is redirected into the log).
 */
public class TerminalIOHandle {

    private final BufferedReader reader;

    /**
     * Writes straight through to the console, with no buffering of its own.
     */
    private final PrintWriter printWriter = new PrintWriter(new Writer() {
        // Each write hands its characters to ConsoleOut as one String at once, with nothing held
        // back in between.
        @Override
        public void write(char[] cbuf, int off, int len) {
            ConsoleOut.print(new String(cbuf, off, len));
        }

        // Nothing is held back, so there is nothing to flush.
        @Override
        public void flush() {
        }

        // Closing does nothing, so closing printWriter() leaves ConsoleOut usable for print().
        @Override
        public void close() {
        }
    });

    public TerminalIOHandle(InputStream in) {
        // Without a named charset, InputStreamReader decodes the input with the platform default
        // charset.
        this.reader = new BufferedReader(new InputStreamReader(in));
    }

    /**
     * Null at the end of the input.
     */
    public String readLine() throws IOException {
        return reader.readLine();
    }

    public void print(String text) {
        ConsoleOut.print(text);
    }

    public PrintWriter printWriter() {
        return printWriter;
    }
}
