/*
 * Groups the terminal subcommands that inspect and mend one block of an audit-log data repository,
 * covering the Lucene index, the raw file and the document counts of both. The constructor
 * registers each leaf command in the child map, and each leaf's process forwards to a private
 * handler. Every handler takes the same path: it requires exactly a repository name and a block
 * name after the command word, looks up the repository, and acts only when it is an AuditLogDR.
 * Detail from the repository is written through a byte stream into the terminal writer. The check
 * and auto-repair handlers both store their check result in indexStatus, and auto-repair checks
 * first, repairs using that result, then reconciles the counts.
 */
package com.calvodex.dataengine.xnode.terminal;

import com.calvodex.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;

import org.apache.commons.io.output.WriterOutputStream;
import org.apache.lucene.index.CheckIndex;

public class MainBlockCmd extends StemTerminalCommand {


    public MainBlockCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);

        // LinkedHashMap keeps insertion order, so the children stay in the order they are put
        // here, with help first.
        LinkedHashMap<String,TerminalCommand> childCmdList = new LinkedHashMap<>();

        // The child fields are already non-null here because instance field initializers run after
        // super() returns and before the rest of this constructor body.
        childCmdList.put(help.getCmdName(), help);

        childCmdList.put(check_index.getCmdName(), check_index);
        childCmdList.put(count_index.getCmdName(), count_index);
        childCmdList.put(count_raw.getCmdName(), count_raw);

        childCmdList.put(repair_index.getCmdName(), repair_index);
        childCmdList.put(reindex.getCmdName(), reindex);

        childCmdList.put(auto_repair_index.getCmdName(), auto_repair_index);

        setChildCmdList(childCmdList);
    }

    // Result of this terminal's last index check
    private CheckIndex.Status indexStatus = null;

    /**
     * Child ids are this command's id with one digit appended; a parent id of "12" would give
     * "120" through "126".
     */
    public TerminalCommand help = new LeafTerminalCommand(getCmdId()+"0", "help", "Lists available commands") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            // The qualified this calls the enclosing command's processHelp rather than one
            // belonging to the anonymous leaf.
            MainBlockCmd.this.processHelp();
        }
    };

    public TerminalCommand check_index = new LeafTerminalCommand(getCmdId()+"1", "check-index", "Checks the lucene index") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processCheckIndex(cmdStr, processIndex);
        }
    };

    public TerminalCommand count_index = new LeafTerminalCommand(getCmdId()+"2", "doc-count-index", "Gets the lucene document count") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processCountIndex(cmdStr, processIndex);
        }
    };

    public TerminalCommand count_raw = new LeafTerminalCommand(getCmdId()+"3", "doc-count-raw", "Gets the raw file document count") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processCountRaw(cmdStr, processIndex);
        }
    };

    public TerminalCommand repair_index = new LeafTerminalCommand(getCmdId()+"4", "repair-index", "Tries to repair the lucene index") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processRepairIndex(cmdStr, processIndex);
        }
    };

    public TerminalCommand reindex = new LeafTerminalCommand(getCmdId()+"5", "re-index", "Re-Indexes a block from raw file") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processReindex(cmdStr, processIndex);
        }
    };

    public TerminalCommand auto_repair_index = new LeafTerminalCommand(getCmdId()+"6", "auto-repair-index", "Checks both index and raw files and repair index based on more documents") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processAutoRepairIndex(cmdStr, processIndex);
        }
    };


    /**
     * Runs a Lucene index check on one block, prints its detail to the terminal and keeps the
     * result in indexStatus.
     */
    private void processCheckIndex(String[] cmdStr, int processIndex) throws Exception {
        boolean isValid = true;

        int len = cmdStr.length;

        // Wraps the terminal's character writer as an OutputStream so that PrintStream detail from
        // the repository appears in the same session output.
        OutputStream os = new org.apache.commons.io.output.WriterOutputStream(ioHandle().printWriter());

        ioHandle().print("\n");

        // This requires exactly two tokens after the command word; for
        // ["dr","main-block","check-index","repo1","blk7"] with processIndex 2 and length 5, both
        // sides equal 4, while a missing or extra token prints the usage text.
        if( (processIndex+2) == (len-1) ) {
            String repoName = cmdStr[processIndex+1];
            String blockName = cmdStr[processIndex+2];

                DataRepository dataRepository = DataRepositoryManager.getDataRepository(repoName);
                // instanceof is false for null as well as for other repository types, so a name
                // that finds no repository also gets the unsupported message.
                if (dataRepository instanceof AuditLogDR) {

                    // The returned status replaces any earlier one kept in indexStatus and is then
                    // turned into the one-line summary below.
                    indexStatus = ((AuditLogDR) dataRepository).checkBlockIndex(blockName, new PrintStream(os, true));

                    ioHandle().print("\n\nStatus : "+ createResultsMessage(indexStatus) +"\n\n\n");

                } else {
                    ioHandle().print("\n Command not supported for this repository!\n\n\n");
                }
        } else {
            ioHandle().print("\n Wrong Usage!\n");

            ioHandle().print("\n Syntax:\n");
            ioHandle().print("\n     DR MAIN-BLOCK CHECK-INDEX <REPO_NAME> <DR_BLOCK_NAME>\n\n\n");
            isValid = false;
        }
    }

    private void processCountIndex(String[] cmdStr, int processIndex) throws Exception {
        processCount(cmdStr, processIndex, "index");
    }

    private void processCountRaw(String[] cmdStr, int processIndex) throws Exception {
        processCount(cmdStr, processIndex, "raw");
    }

    /**
     * Shared by both count commands; type selects which store of the block is counted.
     */
    private void processCount(String[] cmdStr, int processIndex, String type) throws Exception {
        boolean isValid = true;

        int len = cmdStr.length;

        OutputStream os = new org.apache.commons.io.output.WriterOutputStream(ioHandle().printWriter());

        ioHandle().print("\n");

        if( (processIndex+2) == (len-1) ) {
            String repoName = cmdStr[processIndex+1];
            String blockName = cmdStr[processIndex+2];

                DataRepository dataRepository = DataRepositoryManager.getDataRepository(repoName);
                if (dataRepository instanceof AuditLogDR) {

                    int count;
                    // Compared case-insensitively, and any value other than "raw" falls through to
                    // the index count.
                    if(type.equalsIgnoreCase("raw")) {
                        count = ((AuditLogDR) dataRepository).getRawDocCount(blockName);
                    } else {
                        count = ((AuditLogDR) dataRepository).getIndexDocCount(blockName);
                    }

                    ioHandle().print("\n Count : " + count + "\n\n\n");

                } else {
                    ioHandle().print("\n Command not supported for this repository!\n\n\n");
                }
        } else {
            ioHandle().print("\n Wrong Usage!\n");

            ioHandle().print("\n Syntax:\n");
            ioHandle().print("\n     DR MAIN-BLOCK DOC-COUNT-RAW/DOC-COUNT-INDEX <REPO_NAME> <DR_BLOCK_NAME>\n\n\n");
            isValid = false;
        }
    }

    /**
     * Repairs the block using the status of a check of the same block, run here first.
     */
    private void processRepairIndex(String[] cmdStr, int processIndex) throws Exception {
        boolean isValid = true;

        int len = cmdStr.length;

        OutputStream os = new org.apache.commons.io.output.WriterOutputStream(ioHandle().printWriter());

        ioHandle().print("\n");

        if( (processIndex+2) == (len-1) ) {
            String repoName = cmdStr[processIndex+1];
            String blockName = cmdStr[processIndex+2];

                DataRepository dataRepository = DataRepositoryManager.getDataRepository(repoName);
                if (dataRepository instanceof AuditLogDR) {

                    ((AuditLogDR)dataRepository).repairBlockIndex(blockName,new PrintStream(os), ((AuditLogDR) dataRepository).checkBlockIndex(blockName, null));

                    // Printed only after repairBlockIndex returns; an exception from it propagates
                    // out of process and skips this message.
                    ioHandle().print("\n Repair completed!\n\n\n");

                } else {
                    ioHandle().print("\n Command not supported for this repository!\n\n\n");
                }
        } else {
            ioHandle().print("\n Wrong Usage!\n");

            ioHandle().print("\n Syntax:\n");
            ioHandle().print("\n     DR MAIN-BLOCK REPAIR-INDEX <REPO_NAME> <DR_BLOCK_NAME>\n\n\n");
            isValid = false;
        }
    }

    private void processReindex(String[] cmdStr, int processIndex) throws Exception {
        boolean isValid = true;

        int len = cmdStr.length;

        OutputStream os = new org.apache.commons.io.output.WriterOutputStream(ioHandle().printWriter());

        ioHandle().print("\n");

        if( (processIndex+2) == (len-1) ) {
            String repoName = cmdStr[processIndex+1];
            String blockName = cmdStr[processIndex+2];

                DataRepository dataRepository = DataRepositoryManager.getDataRepository(repoName);
                if (dataRepository instanceof AuditLogDR) {

                    ((AuditLogDR)dataRepository).reindexBlockFromRawFile(blockName,new PrintStream(os));

                    ioHandle().print("\n Re-indexing completed!\n\n\n");

                } else {
                    ioHandle().print("\n Command not supported for this repository!\n\n\n");
                }
        } else {
            ioHandle().print("\n Wrong Usage!\n");

            ioHandle().print("\n Syntax:\n");
            ioHandle().print("\n     DR MAIN-BLOCK RE-INDEX <REPO_NAME> <DR_BLOCK_NAME>\n\n\n");
            isValid = false;
        }
    }

    /**
     * Reduces a check status to one line, testing null, then clean, then toolOutOfDate, so the
     * first match wins and later flags are ignored.
     */
    private String createResultsMessage(CheckIndex.Status status) {
        String msg = "";

        if (status == null) {
            msg = "?";
        } else if (status.clean) {
            msg = "OK";
        } else if (status.toolOutOfDate) {
            msg = "ERROR: Can't check - tool out-of-date";
        } else {

            // Details are appended only when set; with no missing segments, 2 bad segments and 150
            // lost documents the result is "BAD: numBadSegments=2 totLoseDocCount=150", and with
            // none set it is just "BAD:".
            StringBuilder sb = new StringBuilder("BAD:");

            if (status.missingSegments) {
                sb.append(" Missing segments.");
            }
            if(status.numBadSegments > 0) {
                sb.append(" numBadSegments=");
                sb.append(status.numBadSegments);
            }
            if(status.totLoseDocCount > 0) {
                sb.append(" totLoseDocCount=");
                sb.append(status.totLoseDocCount);
            }
            msg = sb.toString();
        }
        return msg;
    }

    /**
     * Runs a check, repairs the index only when documents are reported lost, then brings the raw
     * file and the index to the same document count.
     */
    private void processAutoRepairIndex(String[] cmdStr, int processIndex) throws Exception {
        int len = cmdStr.length;

        OutputStream os = new org.apache.commons.io.output.WriterOutputStream(ioHandle().printWriter());

        ioHandle().print("\n");

        if( (processIndex+2) == (len-1) ) {
            String repoName = cmdStr[processIndex+1];
            String blockName = cmdStr[processIndex+2];

                DataRepository dataRepository = DataRepositoryManager.getDataRepository(repoName);
                if (dataRepository instanceof AuditLogDR) {

                    boolean compareCount = false;

                    // This also refreshes indexStatus, the status the repair below applies.
                    indexStatus = ((AuditLogDR) dataRepository).checkBlockIndex(blockName, new PrintStream(os, true));

                    ioHandle().print("\n\nStatus : "+ createResultsMessage(indexStatus) +"\n\n\n");

                    // A null status stops here after the "?" summary, with no repair and no count
                    // comparison.
                    if(indexStatus != null) {
                        if (indexStatus.clean) {
                            compareCount = true;
                        } else {
                            // An out-of-date tool leaves the block untouched, and an unclean index
                            // with no lost documents also skips both repair and count comparison.
                            if (indexStatus.toolOutOfDate) {
                                /* Do nothing */
                            } else if (indexStatus.totLoseDocCount > 0) {
                                ioHandle().print("\n Going to Repair Index\n\n\n");
                                ((AuditLogDR) dataRepository).repairBlockIndex(blockName, new PrintStream(os), indexStatus);
                                ioHandle().print("\n Repair completed!\n\n\n");

                                // Repair can drop documents, so the counts are compared afterwards
                                // to restore whatever the other store still holds.
                                compareCount = true;
                            }
                        }

                        if (compareCount) {
                            int rawCount = ((AuditLogDR) dataRepository).getRawDocCount(blockName);
                            ioHandle().print("\n Raw Count = " + rawCount + "\n");

                            int indexCount = ((AuditLogDR) dataRepository).getIndexDocCount(blockName);
                            ioHandle().print("\n Index Count = " + indexCount + "\n");

                            // The larger side is taken as the source: raw 120 and index 100
                            // reindexes from the raw file, index 130 and raw 120 rewrites the raw
                            // file from the index, and equal counts change nothing.
                            if (rawCount > indexCount) {
                                ((AuditLogDR) dataRepository).reindexBlockFromRawFile(blockName, new PrintStream(os));
                                ioHandle().print("\n Re-indexing completed!\n\n\n");
                            } else if (indexCount > rawCount) {
                                ((AuditLogDR) dataRepository).rewriteRawFileFromIndexBlock(blockName, new PrintStream(os));
                                ioHandle().print("\n Re-Write Raw File completed!\n\n\n");
                            }

                            // Counts are read again so the terminal shows the state left by the
                            // reconciliation above.
                            ioHandle().print("\n After Repair!\n\n\n");

                            rawCount = ((AuditLogDR) dataRepository).getRawDocCount(blockName);
                            ioHandle().print("\n Raw Count = " + rawCount + "\n");

                            indexCount = ((AuditLogDR) dataRepository).getIndexDocCount(blockName);
                            ioHandle().print("\n Index Count = " + indexCount + "\n");
                        }
                    }
                } else {
                    ioHandle().print("\n Command not supported for this repository!\n\n\n");
                }
        } else {
            ioHandle().print("\n Wrong Usage!\n");

            ioHandle().print("\n Syntax:\n");
            ioHandle().print("\n     DR MAIN-BLOCK AUTO-REPAIR-INDEX <REPO_NAME> <DR_BLOCK_NAME>\n\n\n");
        }
    }

}
