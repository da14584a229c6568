/*
 * Builds the top-level command of the terminal tree, whose children are help, the data-repository,
 * admin and account command groups, and exit. The final fields are initialized before the
 * constructor body registers them in order in the child map.
 */
package com.calvodex.dataengine.xnode.terminal;

import java.util.LinkedHashMap;

public class RootCmd extends StemTerminalCommand {

    public RootCmd() {
        super("0", "root", "Root TerminalCommand");

        LinkedHashMap<String,TerminalCommand> childCmdList = new LinkedHashMap<>();
        childCmdList.put(help.getCmdName(), help);
        childCmdList.put(dr.getCmdName(), dr);
        childCmdList.put(admin.getCmdName(), admin);
        childCmdList.put(account.getCmdName(), account);
        childCmdList.put(exit.getCmdName(), exit);
        setChildCmdList(childCmdList);
    }

    /**
     * Child ids append a digit to the root id "0", giving "00", "01", "02", "03" and "05".
     */
    public final TerminalCommand help = new LeafTerminalCommand(getCmdId()+"0", "help", "Lists available commands") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            RootCmd.this.processHelp();
        }
    };

    /**
     * DRCmd, AdminCmd and AccountCmd are stem commands with children of their own, so lookups
     * continue below this level.
     */
    public final DRCmd dr = new DRCmd( getCmdId()+"1", "dr", "DataRepository settings");

    public final AdminCmd admin = new AdminCmd( getCmdId()+"2", "admin", "Admin settings");

    public final AccountCmd account = new AccountCmd( getCmdId()+"3", "account", "User session settings");

    public final TerminalCommand exit = new LeafTerminalCommand( getCmdId()+"5", "exit", "Exit the CLI session") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            RootCmd.this.processHelp();
        }
    };

}
