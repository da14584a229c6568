package com.calvodex.dataengine.xnode.terminal;

/**
 * A node of the terminal command tree. A child's id is its parent's id plus one digit. The IO
 * handle is set on the root by the host and handed down to each child as a command is dispatched.
 */
public abstract class TerminalCommand {

    private final String cmdId;

    private final String cmdName;

    private final String cmdDesc;

    /**
     * Null until setIOHandle is called; a command used before dispatch has no handle to print to.
     */
    private TerminalIOHandle ioHandle = null;

    /**
     * cmdName is the token a parent stem matches in lower case; cmdDesc is the text the help
     * listing shows.
     */
    public TerminalCommand(String cmdId, String cmdName, String cmdDesc) {
        this.cmdId = cmdId;
        this.cmdName = cmdName;
        this.cmdDesc = cmdDesc;
    }

    public String getCmdId() {
        return cmdId;
    }

    public String getCmdName() {
        return cmdName;
    }

    public String getCmdDesc() {
        return cmdDesc;
    }

    public TerminalIOHandle ioHandle() {
        return ioHandle;
    }

    public void setIOHandle(TerminalIOHandle ioHandle) {
        this.ioHandle = ioHandle;
    }

    /**
     * cmdStr holds every token of the command line; processIndex is the index of this command's
     * own token (-1 for the root).
     */
    public abstract void process(String[] cmdStr, int processIndex) throws Exception;
}
