package com.calvodex.dataengine.xnode.terminal;

import java.util.LinkedHashMap;

/**
 * A command group: the token after its own names the child that processes the command.
 */
public abstract class StemTerminalCommand extends TerminalCommand {

    /**
     * Insertion order is the order processHelp lists the children in.
     */
    private LinkedHashMap<String, TerminalCommand> childCmdList = new LinkedHashMap<>();

    public StemTerminalCommand(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
    }

    public void setChildCmdList(LinkedHashMap<String, TerminalCommand> childCmdList) {
        // Replaces the whole map; nothing is merged.
        this.childCmdList = childCmdList;
    }

    /**
     * Child names are lower case; the token is matched in any case, as in the usage texts
     * ("DR MAIN-BLOCK CHECK-INDEX"). A missing or unknown token lists the children.
     */
    @Override
    public void process(String[] cmdStr, int processIndex) throws Exception {
        TerminalCommand childCmd = null;
        // With no token after this command's own, the help listing is printed.
        if ((processIndex + 1) < cmdStr.length) {
            childCmd = childCmdList.get(cmdStr[processIndex + 1].toLowerCase());
        }
        if (childCmd == null) {
            processHelp();
        } else {
            // The handle is passed down before dispatch, so the child prints to the same terminal.
            childCmd.setIOHandle(ioHandle());
            // The child's own token is at processIndex + 1.
            childCmd.process(cmdStr, processIndex + 1);
        }
    }

    public void processHelp() {
        // Name and description columns are padded to 35 and 50 characters.
        ioHandle().print(String.format("\n\t%-35s%-50s", "Command", "Description"));
        ioHandle().print("\n\t" + "-----------------------------------------------------------");
        for (TerminalCommand childCmd : childCmdList.values()) {
            ioHandle().print(String.format("\n\t%-35s%-50s", childCmd.getCmdName(), childCmd.getCmdDesc()));
        }
        ioHandle().print("\n\n");
    }
}
