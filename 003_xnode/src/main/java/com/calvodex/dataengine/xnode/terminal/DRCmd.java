/*
 * Builds the terminal command group for data repositories, registering help, show and show-detail
 * leaves plus the main-block and archive-block sub-groups in a child map keyed by name. show
 * prints one fixed-width table row per repository registered with DataRepositoryManager.
 * show-detail prints a titled key/value block of each repository's settings.
 */
package com.calvodex.dataengine.xnode.terminal;

import com.calvodex.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DRCmd extends StemTerminalCommand {
    
    /**
     * Child ids are this command's id plus one digit from 0 to 4, and sub-groups append another
     * digit for their own leaves: for an id of "3", archive_block is "34" and its help leaf "340".
     */
    public TerminalCommand help = new LeafTerminalCommand(getCmdId()+"0", "help", "Lists available commands")
    {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception 
        {
            DRCmd.this.processHelp();
        }
    };
    
    public TerminalCommand show = new LeafTerminalCommand(getCmdId()+"1", "show", "Shows the available DataRepositories")
    {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception 
        {
            processShow(cmdStr, processIndex);
        }
    };
    
    public TerminalCommand show_detail = new LeafTerminalCommand(getCmdId()+"2", "show-detail", "Shows the detailed available DataRepositories")
    {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception 
        {
            processShowDetail(cmdStr, processIndex);
        }
    };
    
    /**
     * Both sub-groups are final fields built during field initialization, so they exist before the
     * constructor body registers them.
     */
    public final MainBlockCmd main_block = new MainBlockCmd(getCmdId()+"3", "main-block", "Main block commands");
    
    public final ArchiveBlockCmd archive_block = new ArchiveBlockCmd(getCmdId()+"4", "archive-block", "Archive block commands");

    /**
     * Keys are command names, and the LinkedHashMap keeps the order help, show, show-detail,
     * main-block, archive-block.
     */
    public DRCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        LinkedHashMap<String, TerminalCommand> childCmdList = new LinkedHashMap();
        childCmdList.put(help.getCmdName(), help);
        childCmdList.put(show.getCmdName(), show);
        childCmdList.put(show_detail.getCmdName(), show_detail);
        childCmdList.put(main_block.getCmdName(), main_block);
        childCmdList.put(archive_block.getCmdName(), archive_block);
        setChildCmdList(childCmdList);
    }

    private void processShow(String[] cmdStr, int processIndex) throws IOException 
    {
        // Each field pads to a minimum width and is never cut, so a repository name longer than 25
        // characters pushes the Type and Description columns to the right.
        ioHandle().print(String.format("\n\t%-25s%-20s%-50s", "DataRepository", "Type", "Description"));
        ioHandle().print("\n\t" + "-----------------------------------------------------------");
        ConcurrentHashMap<String, DataRepository> dataRepositoryMap = DataRepositoryManager.getDataRepositories();
        // Rows follow ConcurrentHashMap iteration order, which is neither sorted nor the order of
        // registration; an empty map prints only the header.
        for(DataRepository dataRepository : dataRepositoryMap.values())
        {
            ioHandle().print(String.format("\n\t%-25s%-20s%-50s", dataRepository.repositoryName(), dataRepository.repositoryType(), dataRepository.description()));
        }
        ioHandle().print("\n\n");
    }
    
    private void processShowDetail(String[] cmdStr, int processIndex) throws IOException 
    {
        ioHandle().print("\n");
        ConcurrentHashMap<String, DataRepository> dataRepositoryMap = DataRepositoryManager.getDataRepositories();
        for(DataRepository dataRepository : dataRepositoryMap.values())
        {
            ioHandle().print("\n\t--------------------------------------------------------------------");
            ioHandle().print("\n\tDATA REPOSITORY - "+dataRepository.repositoryName());
            ioHandle().print("\n\t--------------------------------------------------------------------");
            // Keys are left-justified in 50 columns and each value carries a ": " prefix, so the
            // colons line up in one column.
            ioHandle().print(String.format("\n\t%-50s%-50s", "repository_state", ": " + dataRepository.repositoryState()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "repository_type", ": "+dataRepository.repositoryType())); 
            ioHandle().print(String.format("\n\t%-50s%-50s", "description", ": "+dataRepository.description()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "container_name", ": "+dataRepository.containerName()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "is_legacy", ": "+dataRepository.isLegacy()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "schema_name", ": "+dataRepository.schema().getSchemaName()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "store_raw_data", ": "+dataRepository.storeRawData()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "contains_duplicate", ": "+dataRepository.containsDuplicate()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_prefix", ": "+dataRepository.blockPrefix()));
            // Values are joined by string concatenation, so an accessor returning null prints as
            // "null" rather than failing.
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_count", ": "+dataRepository.hotBlockCount()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_refresh_interval", ": "+dataRepository.hotBlockRefreshInterval()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_rotation_type", ": "+dataRepository.hotBlockRotationType()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_rotation_size", ": "+dataRepository.hotBlockRotationSize()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_rotation_period", ": "+dataRepository.hotBlockRotationPeriod()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_retention_days", ": "+dataRepository.mainBlockRetentionDays()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_frozen_retention_days", ": "+dataRepository.frozenBlockRetentionDays()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_defrost_retention_days", ": "+dataRepository.defrostBlockRetentionDays()));
            ioHandle().print("\n");
        }
        ioHandle().print("\n\n");
    }
}
