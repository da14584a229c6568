/*
 * Adds a terminal command group that rebuilds or tidies the archive metadata of every data
 * repository. restore-archive-meta clears each repository's archive meta and scans the archive
 * locations for its .gz and, for legacy repositories, .zip archives. It reads each archive to get
 * the time range and row count, marks blocks that also have a .7z S1 archive, and writes the
 * rebuilt list back. remove-duplicate-archive-entries asks each repository to drop duplicate
 * entries and then write-compacts the database once. Both read the repository map afresh on every
 * call and report progress through ioHandle().
 */
package com.calvodex.dataengine.xnode.terminal;

import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.file.GuessEncoding;
import com.calvodex.dataengine.commons.file.GzipUtil;
import com.calvodex.dataengine.commons.file.ZipUtil;
import com.calvodex.dataengine.xnode.database.DBManager;
import com.calvodex.dataengine.xnode.datarepository.DRBlock;
import com.calvodex.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveBlockCmd extends StemTerminalCommand {

    /**
     * Field initializers run after the superclass constructor, and each child id is getCmdId()
     * with one digit appended: for an id of "34" the leaves get "340", "341" and "342".
     */
    public TerminalCommand help = new LeafTerminalCommand(getCmdId()+"0", "help", "Lists available commands")
    {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception 
        {
            ArchiveBlockCmd.this.processHelp();
        }
    };
    
    public TerminalCommand restore_archive_meta = new LeafTerminalCommand(getCmdId()+"1", "restore-archive-meta", "Restores archive.meta of all category based on available archive files")
    {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception 
        {
            processRestoreArchiveMeta(cmdStr, processIndex);
        }
    };
    
    public TerminalCommand remove_duplicate_archive_entries = new LeafTerminalCommand(getCmdId()+"2", "remove-duplicate-archive-entries", "Remove duplicate archive entries from archive.meta")
    {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception 
        {
            processRemoveDuplicateArchiveEntries(cmdStr, processIndex);
        }
    };
    
    /**
     * The leaf fields are already initialized when this body runs, so they can be registered here;
     * the LinkedHashMap keys them by command name and keeps insertion order.
     */
    public ArchiveBlockCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        LinkedHashMap<String, TerminalCommand> childCmdList = new LinkedHashMap();
        childCmdList.put(help.getCmdName(), help);
        childCmdList.put(restore_archive_meta.getCmdName(), restore_archive_meta);
        childCmdList.put(remove_duplicate_archive_entries.getCmdName(), remove_duplicate_archive_entries);
        setChildCmdList(childCmdList);
    }

    /**
     * Each repository is rebuilt on its own. A failure in cleaning or in adding entries is printed
     * and the loop moves on to the next repository.
     */
    private void processRestoreArchiveMeta(String[] cmdStr, int processIndex)
    {
        ConcurrentHashMap<String, DataRepository> dataRepos = DataRepositoryManager.getDataRepositories();
        for(DataRepository dataRepo : dataRepos.values()) {
            /**
             * 1. remove all archive.meta from all category
             */
            ioHandle().print("\nGoing to clean archive meta of "+dataRepo.repositoryName());
            try {
                dataRepo.cleanArchiveMeta();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            ioHandle().print("\nCleaned archive meta of "+dataRepo.repositoryName());
            ArrayList<DRIndexField> indexFields = dataRepo.getIndexFields();
            // TIME_GENERATED is matched case-insensitively; if no index field has that name,
            // column 0 is used as the time column.
            int timeGeneratedIndex = 0;
            for(int i=0; i<indexFields.size(); i++) {
                if(indexFields.get(i).getFieldName().equalsIgnoreCase("TIME_GENERATED"))
                {
                    timeGeneratedIndex = i;
                    break;
                }
            }
            ArrayList<File> deArchiveFiles = listDEArchiveFiles(dataRepo);
            /**
             * 2. go through all archive files and insert the data into a JSONArray
             */
            JSONArray blockList = new JSONArray();
            for(File file: deArchiveFiles) {
                ioHandle().print("\nFiles = "+file.getName());
                // Each .gz or .zip archive appends one block entry, in listing order.
                blockList.put(buildBlockObject(file, dataRepo, timeGeneratedIndex, indexFields.size()));
            }
            /**
             * 2.1 for all S1 archives, update version and cold_size of the corresponding block in blockList.
             *     Note : S1 archives without a matching block in blockList are not added.
             */
            ArrayList<File> deS1ArchiveFiles = listDES1ArchiveFiles(dataRepo);
            for(File file : deS1ArchiveFiles) {
                ioHandle().print("\nFiles = "+file.getName());
                // This pass must come after every base block is in blockList, because it only
                // updates entries that already exist there.
                blockList = buildS1BlockObject(file, blockList);
            }
            /**
             * now go through blockList and add entries for each json object found in blockList
             */
            ioHandle().print("\nGoing to Add entries archive meta of "+dataRepo.repositoryName());
            try {
                // blockList is passed on even when it is empty because no archives were found.
                dataRepo.addEntriesToArchiveMeta(blockList);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            ioHandle().print("\nAdded entries archive meta of "+dataRepo.repositoryName()+"\n");
        }
        ioHandle().print("\n");
    }
    
    /**
     * Duplicates are removed repository by repository, with each failure printed without stopping
     * the loop. The database is then write-compacted once after all repositories.
     */
    private void processRemoveDuplicateArchiveEntries(String[] cmdStr, int processIndex)
    {
        ConcurrentHashMap<String, DataRepository> dataRepos = DataRepositoryManager.getDataRepositories();
        for(DataRepository dataRepo : dataRepos.values()) {
            ioHandle().print("\nGoing to remove duplicate archive entries of "+dataRepo.repositoryName());
            try {
                dataRepo.removeDuplicateEntries();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            ioHandle().print("\nRemove duplicate archive entries of "+dataRepo.repositoryName());
        }
        ioHandle().print("\nGoing to SHUTDOWN COMPACT DB");
        try {
            DBManager.writeCompact();
            ioHandle().print("\nSHUTDOWN COMPACT DB completed");
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        ioHandle().print("\n");
    }
    
    /**
     * Builds a block entry from the archive's name and contents. For "events_12345_S2.gz",
     * block_name is "events_12345" (the text before the first dot with "_S2" removed) and
     * creation_time is "12345" (the text after the first underscore). Any name not ending in .zip
     * is read as tab-separated gzip with VERSION_DE_V1, and .zip is read as legacy CSV with
     * VERSION_LEGACY_V1. The range and doc_count are copied as strings, and raw_size is the
     * archive file's length.
     */
    private JSONObject buildBlockObject(File file, DataRepository dataRepo, int timeGeneratedIndex, int fieldListSize) {
        JSONObject result = new JSONObject();
        /**
         * First we have to read the file, find min/max, doc count
         * 1. construct block_name from Archive file name
         * 2. version
         * 3. datarepository_name
         * 4. creation_time
         * 5. state (FROZEN)
         * 6. status (-)
         * 7. range_from
         * 8. range_to
         * 9. doc_count
         * 10. raw_size in bytes
         */
        String fileName = file.getName();
        String blockName = fileName.substring(0, fileName.indexOf("."));
        blockName = blockName.replace("_S2", "");
        result.put("block_name", blockName);
        int version;
        JSONObject fileProps;
        if(!fileName.endsWith(".zip")) {
            version = DRBlock.VERSION_DE_V1;
            fileProps = readGZFile(file, timeGeneratedIndex);
        }
        else {
            version = DRBlock.VERSION_LEGACY_V1;
            fileProps = readZipFile(file, timeGeneratedIndex, fieldListSize);
        }
        result.put("version", version);
        result.put("datarepository_name", dataRepo.repositoryName());
        result.put("creation_time", blockName.substring(blockName.indexOf("_")+1));
        result.put("state", "FROZEN");
        result.put("status", "-");
        result.put("range_from", fileProps.optString("range_from"));
        result.put("range_to", fileProps.optString("range_to"));
        result.put("doc_count", fileProps.optString("doc_count"));
        result.put("raw_size", FileUtils.sizeOf(file));
        return result;
    }
    
    /**
     * Strips the extension and "_S1" from the .7z name, so "events_12345_S1.7z" matches block
     * "events_12345", ignoring case. Only the first match gets VERSION_DE_S1 and cold_size set to
     * the .7z length, and no match leaves blockList as it was. The same array is changed in place
     * and returned.
     */
    private JSONArray buildS1BlockObject(File file, JSONArray blockList) {
        String fileName = file.getName();
        String blockName = fileName.substring(0, fileName.indexOf("."));
        for(int i=0; i< blockList.length(); i++) {
            if(blockList.getJSONObject(i).getString("block_name").equalsIgnoreCase(blockName.replace("_S1", ""))) {
                blockList.getJSONObject(i).put("version", DRBlock.VERSION_DE_S1);
                long size = FileUtils.sizeOf(file);
                blockList.getJSONObject(i).put("cold_size", size);
                break;
            }
        }
        return blockList;
    }
    
    /**
     * Scans every tab-separated row, tracking the minimum and maximum of the time column and
     * counting rows. An empty file returns range_from Long.MAX_VALUE, range_to Long.MIN_VALUE and
     * doc_count 0. If a row throws, the exception is printed and the totals gathered so far are
     * returned.
     */
    private JSONObject readGZFile(File file, int timeGeneratedIndex) {
        JSONObject fileProps = new JSONObject();
        GzipUtil.GzipCsvReadHandle reader = null;
        Long totalLines = 0l;
        Long minTime = Long.MAX_VALUE;
        Long maxTime = Long.MIN_VALUE;
        try
        {
            reader = new GzipUtil().getGzipCsvReadHandle(file.getAbsolutePath(), '\t');
            String[] line;
            while((line=reader.readNext()) != null) {
                Long tempTime = Long.parseLong(line[timeGeneratedIndex]);
                if(minTime > tempTime) {
                    minTime = tempTime;
                }
                if(maxTime < tempTime) {
                    maxTime = tempTime;
                }
                totalLines += 1;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(reader != null)
                {
                    reader.close();
                }
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        fileProps.put("range_from", minTime);
        fileProps.put("range_to", maxTime);
        fileProps.put("doc_count", totalLines);
        return fileProps;
    }
    
    /**
     * Extracts the zip beside itself and expects a .csv with the same base name. A UTF-16LE guess
     * switches to UTF_16 with the "|**|" separator without looking at content. Otherwise the first
     * line decides: "|**|" if present, tab if present, else comma with MySQL-style quoting. The
     * extracted .csv is deleted in finally, whether or not reading succeeded.
     */
    private JSONObject readZipFile(File file, int timeGeneratedIndex, int fieldListSize)
    {
        JSONObject fileProps = new JSONObject();
        Charset encoding = StandardCharsets.UTF_8;
        Long totalLines = 0l;
        Long minTime = Long.MAX_VALUE;
        Long maxTime = Long.MIN_VALUE;
        String line, splitBy = "\t", absFileName = file.getAbsolutePath();
        Boolean isMySqlDb = false;
        BufferedReader br = null;

        try 
        {
            ZipUtil.unZip(file, file.getParentFile(), null, null, null);
            encoding = GuessEncoding.getArchiveFileEncoding( new File(absFileName.replace(".zip", ".csv")) );
            if(encoding.toString().equals("UTF-16LE")) {
                encoding = StandardCharsets.UTF_16;
                // The separator is a regex for String.split, hence the escaped pipes and
                // asterisks.
                splitBy = "\\|\\*\\*\\|";
            }
            else {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(absFileName.replace(".zip", ".csv")), encoding));
                String firstLine = br.readLine();
                if(firstLine.contains("|**|"))
                {
                    splitBy = "\\|\\*\\*\\|";
                }
                else if(!firstLine.contains("\t"))
                {
                    splitBy = ",";
                    isMySqlDb = true;
                }
                // The probe reader is closed and the file reopened below, so the first line is
                // also counted as data.
                br.close();
            }
            br = new BufferedReader(new InputStreamReader(new FileInputStream(absFileName.replace(".zip", ".csv")), encoding));
            while ((line = br.readLine()) != null)
            {
                String[] columns = splitLine(line, splitBy, fieldListSize, isMySqlDb);
                // splitLine fills a missing column with "-", which Long.parseLong rejects; that
                // ends the scan with the totals gathered up to that row.
                Long tempTime = Long.parseLong(columns[timeGeneratedIndex]);
                if(minTime > tempTime) 
                {
                    minTime = tempTime;
                }
                if(maxTime < tempTime) 
                {
                    maxTime = tempTime;
                }
                totalLines += 1;
            }

        }
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
        finally {
            try 
            {
                if(br != null) 
                {
                    br.close();
                }
            }
            catch(Exception e) 
            {
                e.printStackTrace();
            }
            // delete the created file after obtaining details
            new File(absFileName.replace(".zip", ".csv")).delete();
        }
        fileProps.put("range_from", minTime);
        fileProps.put("range_to", maxTime);
        fileProps.put("doc_count", totalLines);
        return fileProps;
    }
    
    /**
     * Splits one MySQL-style export line into at most totalCols values, and slots past the last
     * field stay null. Trace for 1,"a,b",\N with 3 columns: "1" runs to the first comma, "a,b"
     * lies between the quotes, and \N becomes "", giving ["1", "a,b", ""].
     */
    private String[] splitMySqlLine(String line, int totalCols) {
        String[] splitStr = new String[totalCols];
        int len = line.length();
        int commaBeginIndex = 0;
        int commaEndIndex = 0;
        int splitStrIndex = 0;
        while((commaEndIndex < len && splitStrIndex < totalCols))
        {
            Boolean isQuoteChk = false;
            // In a quoted value, scanning stops at the first quote not escaped by a single
            // backslash; a quote after a doubled backslash still ends the value.
            if(line.charAt(commaBeginIndex) == '"')
            {
                commaBeginIndex += 1;
                commaEndIndex = commaBeginIndex;
                // getting values which was enclosed inside quotes
                while((commaEndIndex < len) && (line.charAt(commaEndIndex) != '"' || 
                        (line.charAt(commaEndIndex-1) == '\\' && commaEndIndex-2 >= 0 && line.charAt(commaEndIndex-2) != '\\'))) {commaEndIndex += 1;}
                isQuoteChk = true;
            }
            else
            {
                commaEndIndex = line.indexOf(',', commaBeginIndex);
            }
            // indexOf gives -1 for the last unquoted value, which then runs to the end of the
            // line.
            if(commaEndIndex == -1)
            {
                commaEndIndex = len;
            }
            String colVal = line.substring(commaBeginIndex, commaEndIndex);
            // Doubled backslashes collapse to one, and \N, the MySQL export null marker, becomes
            // an empty string.
            colVal = colVal.replace("\\\\", "\\");
            if(colVal.equals("\\N"))
            {
                colVal = "";
            }
            splitStr[splitStrIndex++] = colVal;
            // Skips two characters after a quoted value (the closing quote and the comma) and one
            // after an unquoted value (the comma).
            commaBeginIndex = commaEndIndex + (isQuoteChk ? 2 : 1);
            commaEndIndex = commaBeginIndex;
        }
        return splitStr;
    }
    
    /**
     * Always returns exactly totalCols values: extra columns are dropped, and missing, null or
     * empty ones become "-". For example, "a\t\tb" with 4 columns splits to ["a", "", "b"] and
     * returns ["a", "-", "b", "-"].
     */
    private String[] splitLine(String line, String splitBy, int totalCols, boolean isMySql)
    {
        String[] rColStr = new String[totalCols];
        String[] aColStr;
        if(isMySql)
        {
            aColStr = splitMySqlLine(line, totalCols);
        }
        else
        {
            // The -1 limit keeps trailing empty fields that String.split would otherwise drop.
            aColStr = line.split(splitBy, -1);
        }
        int actualColLen = aColStr.length;
        int indexLen = totalCols;
        if(actualColLen < totalCols)
        {
            indexLen = actualColLen;
        }
        for(int i=0; i<indexLen; i++)
        {
            if(aColStr[i] == null || aColStr[i].isEmpty())
            {
                rColStr[i] = "-";
            }
            else
            {
                rColStr[i] = aColStr[i];
            }
        }
        for(int i=actualColLen; i<totalCols; i++)
        {
            rColStr[i] = "-";
        }
        return rColStr;
    }
    
    /**
     * Legacy repositories also take .zip files from each location's root, matched on the legacy
     * table name. Every repository takes .gz files from its frozen directory. Results from all
     * locations are concatenated in location order.
     */
    private ArrayList<File> listDEArchiveFiles(DataRepository dataRepo)
    {
        ArrayList<String> locationList = DataRepositoryManager.getArchiveLocations();
        String legacyLocation;
        String deArchiveLocation;
        ArrayList<File> result = new ArrayList();
        for(String archiveLocation : locationList)
        {
            legacyLocation = archiveLocation;
            /**
             * archives of a repository are kept under
             * archiveLocation/containerName/repositoryName/frozen
             */
            deArchiveLocation = archiveLocation + File.separator + dataRepo.containerName() + File.separator + dataRepo.repositoryName() + File.separator + "frozen";
            if(dataRepo.isLegacy())
            {
                /**
                 * legacy zip archives lie directly in archiveLocation and are named after the legacy table.
                 */
                result.addAll(listFiles(legacyLocation, ".zip", dataRepo.legacyTableName()));
            }
            result.addAll(listFiles(deArchiveLocation, ".gz", dataRepo.repositoryName()));
        }
        return result; 
    }
    
    /**
     * Uses the same frozen directories as listDEArchiveFiles, but collects .7z files.
     */
    private ArrayList<File> listDES1ArchiveFiles(DataRepository dataRepo) {
        ArrayList<String> locationList = DataRepositoryManager.getArchiveLocations();
        String deArchiveLocation;
        ArrayList<File> result = new ArrayList();
        for(String archiveLocation : locationList)
        {
            deArchiveLocation = archiveLocation + File.separator + dataRepo.containerName() + File.separator + dataRepo.repositoryName() + File.separator + "frozen";
            result.addAll(listFiles(deArchiveLocation, ".7z", dataRepo.repositoryName()));
        }
        return result; 
    }
    
    /**
     * Keeps files whose name ends with the extension and whose text before the first underscore
     * equals tableName, ignoring case, so "Events_12345.gz" matches "events". A folder that does
     * not exist gives an empty list, and subfolders are not searched.
     */
    private ArrayList<File> listFiles(String location, String extension, String tableName)
    {
        File folder = new File(location);
        String tempTableName;
        ArrayList<File> result = new ArrayList();
        if(!folder.exists())
        {
            return result;
        }
        for(File file : folder.listFiles())
        {
            String fileName = file.getName();
            if(fileName.endsWith(extension))
            {
                tempTableName = fileName.substring(0, fileName.indexOf("_"));
                if(tempTableName.equalsIgnoreCase(tableName))
                {
                    result.add(file);
                }
            }
        }
        return result;
    }
    
}
