/*
 * Builds a stem command whose only child, help, prints this command's child list.
 */
package com.calvodex.dataengine.xnode.terminal;

import java.util.LinkedHashMap;

/**
 * Terminal stem command for admin settings.
 */
public class AdminCmd extends StemTerminalCommand {

    /**
     * Field initialisers run after super has set the id, so help's id is this command's id plus
     * "0".
     */
    public TerminalCommand help = new LeafTerminalCommand(getCmdId()+"0", "help", "Lists available commands")
    {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception
        {
            AdminCmd.this.processHelp();
        }
    };

    public AdminCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        LinkedHashMap<String, TerminalCommand> childCmdList = new LinkedHashMap<>();
        // Keyed by the lower-case name, since StemTerminalCommand lower-cases the token before
        // lookup.
        childCmdList.put(help.getCmdName(), help);
        setChildCmdList(childCmdList);
    }
}
