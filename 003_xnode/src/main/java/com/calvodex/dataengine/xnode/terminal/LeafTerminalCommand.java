package com.calvodex.dataengine.xnode.terminal;

/**
 * A command that does the work itself; the tokens after its own are its arguments.
 */
public abstract class LeafTerminalCommand extends TerminalCommand {

    /**
     * Subclasses implement process and read their arguments from cmdStr after processIndex.
     */
    public LeafTerminalCommand(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
    }
}
