/*
 * Keeps the list of archive locations in an INI file, one section per location named
 * ARCHIVE_LOCATION_<n> with path, blocks_count, size and state keys. Static factories open the
 * file, creating it if it is absent. They then keep its sections, replace them with JSON entries
 * or the default location, or merge in only new paths. Instance methods add, remove and re-mark
 * sections and save the file after each change. States are current, obsolete or undefined, and
 * getCurrentArchiveLocationSection repairs the file when no section or several sections are
 * current. ArchiveLocation is the in-memory form of one section and converts to and from sections
 * and JSON.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveLocationsConfFile {

    /**
     * Resolved once, when the class loads, from the node environment.
     */
    private static final File CONF_FILE = Environment.XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.value().toFile();

    private static final String KEY_PREFIX = "ARCHIVE_LOCATION_";

    public static final String CURRENT_STATE = "current";
    public static final String OBSOLETE_STATE = "obsolete";
    public static final String UNDEFINED_STATE = "undefined";

    private INIConfiguration config;
    private FileHandler confFileHandler;

    private static final Logger LOGGER = LogManager.getLogger("DataRepository");

    /**
     * The file is created if absent before loading. setFile after load makes every later save()
     * write back to this same file.
     */
    private ArchiveLocationsConfFile(File confFile) throws Exception {
        confFile.getParentFile().mkdirs();
        confFile.createNewFile();
        this.config = new INIConfiguration();
        this.confFileHandler = new FileHandler(this.config);
        this.confFileHandler.load(confFile);
        this.confFileHandler.setFile(confFile);
    }

    public static ArchiveLocationsConfFile load() throws Exception {
    	/*
    	 * Creates the conf file and its parent directories if absent;
    	 * an existing conf file is loaded unchanged.
    	 */
    	CONF_FILE.getParentFile().mkdirs();
        CONF_FILE.createNewFile();
        return new ArchiveLocationsConfFile(CONF_FILE);
    }

    /**
     * Replaces all sections with the array's locations, numbered from ARCHIVE_LOCATION_1 in array
     * order. The file is saved empty first and each add saves again, so a failure midway leaves
     * only the locations added so far.
     */
    public static ArchiveLocationsConfFile load(JSONArray json) throws Exception {
        ArchiveLocationsConfFile archiveLocationsConfFile = new ArchiveLocationsConfFile(CONF_FILE);

        archiveLocationsConfFile.config.clear();
        archiveLocationsConfFile.confFileHandler.save();

        int arrLen = json.length();
        for (int i = 0; i < arrLen; i++) {
        	archiveLocationsConfFile.add(ArchiveLocationsConfFile.ArchiveLocation.load(json.getJSONObject(i)));
        }

        archiveLocationsConfFile.confFileHandler.save();

        return archiveLocationsConfFile;
    }

    /**
     * Same as the JSON replacement, but the file ends up with the single default location, marked
     * current.
     */
    public static ArchiveLocationsConfFile loadDefaultLocation() throws Exception {
        ArchiveLocationsConfFile archiveLocationsConfFile = new ArchiveLocationsConfFile(CONF_FILE);

        archiveLocationsConfFile.config.clear();
        archiveLocationsConfFile.confFileHandler.save();

        archiveLocationsConfFile.add(ArchiveLocationsConfFile.ArchiveLocation.loadDefault());

        archiveLocationsConfFile.confFileHandler.save();

        return archiveLocationsConfFile;
    }

    /**
     * Existing sections stay untouched, and only entries whose normalized path matches no section
     * are added. The sections are re-read for every entry, so a path repeated in the array is
     * added once. New entries keep the JSON state, or undefined when it is absent.
     */
    public static ArchiveLocationsConfFile cleanAndAddAll(JSONArray json) throws Exception {
        ArchiveLocationsConfFile archiveLocationsConfFile = new ArchiveLocationsConfFile(CONF_FILE);

        int arrLen = json.length();
        for (int i = 0; i < arrLen; i++) {
            boolean isNew = true;
            for (String archiveLocation : archiveLocationsConfFile.config.getSections()) {
                if (FilenameUtils.equalsNormalizedOnSystem(archiveLocationsConfFile.config.getSection(archiveLocation).getString("path"), FilenameUtils.normalizeNoEndSeparator(((JSONObject)json.get(i)).getString("path")))) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
            	archiveLocationsConfFile.add(ArchiveLocationsConfFile.ArchiveLocation.load(((JSONObject)json.get(i))));
            }
        }

        archiveLocationsConfFile.confFileHandler.save();

        return archiveLocationsConfFile;
    }

    public void add(ArchiveLocation archiveLocationBean) throws Exception {
        // The key number starts at the section count plus one and moves on past any key in use,
        // since remove leaves gaps in the numbering.
        int keyNumber = config.getSections().size() + 1;
        // With sections _1 and _3 the count is 2, so the search starts at 3, which is taken, and
        // the new key is _4.
        while (config.getSections().contains(KEY_PREFIX + keyNumber)) {
            keyNumber++;
        }
        String newKey = KEY_PREFIX + keyNumber;
        // Setting properties on the returned section writes the location under the new key.
        archiveLocationBean.fillSection(config.getSection(newKey));
        confFileHandler.save();
    }

    /**
     * Every section whose path does not match becomes obsolete. If none matches, all become
     * obsolete and the location is appended with its own state, so it is current only if its state
     * says so.
     */
    public void changeCurrentArchiveLocationTo(ArchiveLocation archiveLocation) throws Exception {
        boolean foundPath = false;
        for (String arcLocation : config.getSections()) {
            SubnodeConfiguration subnodeConf = config.getSection(arcLocation);
            if (FilenameUtils.equalsNormalizedOnSystem(subnodeConf.getString("path"), archiveLocation.path())) {
                subnodeConf.setProperty("state", CURRENT_STATE);
                foundPath = true;
            } else {
                subnodeConf.setProperty("state", OBSOLETE_STATE);
            }
        }
        confFileHandler.save();

        if (!foundPath) {
            add(archiveLocation);
        }
    }

    /**
     * Only the first matching section is removed; the sections after it keep their names, so the
     * numbering may have a gap.
     */
    public void remove(String archiveLocation) throws Exception {
        for (String arcLocation : config.getSections()) {
        	SubnodeConfiguration subnodeConf = config.getSection(arcLocation);
            // Paths are compared after normalization, so "a/b/" and "a/b" match.
            if (FilenameUtils.equalsNormalizedOnSystem(subnodeConf.getString("path"), archiveLocation)) {
            	subnodeConf.clear();
                confFileHandler.save();
                break;
            }
        }
    }

    /**
     * Paths are returned in section order, as stored, without normalization.
     */
    public ArrayList<String> getArchiveLocations() {
        ArrayList<String> archiveLocationList = new ArrayList<String>();
        for (String arcLocation : config.getSections()) {
            archiveLocationList.add(config.getSection(arcLocation).getString("path"));
        }
        return archiveLocationList;
    }

    /**
     * This can mark sections and save the file as a side effect. It returns null when no section
     * is current and no stored path exists on disk.
     */
    public String getCurrentArchiveLocation() throws IOException, ConfigurationException {
        SubnodeConfiguration currentArchivePathSection = getCurrentArchiveLocationSection();
        return currentArchivePathSection == null ? null : currentArchivePathSection.getString("path");
    }

    public void updateCurrentArchiveLocationBlockCount(int blockCount) throws IOException, ConfigurationException {
        SubnodeConfiguration currentArchivePathSection = getCurrentArchiveLocationSection();
        if (currentArchivePathSection != null) {
        	// A missing blocks_count counts as 0, so adding 2 to a stored 5 gives 7. Nothing is
        	// written when no section is current.
        	currentArchivePathSection.setProperty("blocks_count", currentArchivePathSection.getInt("blocks_count", 0) + blockCount);
            confFileHandler.save();
        }
    }

    private SubnodeConfiguration getCurrentArchiveLocationSection() throws ConfigurationException {
        SubnodeConfiguration currentArchivePathSection = null;
        ArrayList<String> archiveLocationList = new ArrayList<String>(config.getSections());
        ArrayList<Integer> curArchLocations = new ArrayList<Integer>();

        // gathering current archive locations
        for (int i = 0; i < archiveLocationList.size(); i++) {
            SubnodeConfiguration tempConf = config.getSection(archiveLocationList.get(i));
            // Only the value "current", in any case, counts. When several sections match, the last
            // one is kept as the provisional result.
            if (tempConf.getString("state").equalsIgnoreCase("current")) {
                curArchLocations.add(i);
                currentArchivePathSection = tempConf;
            }
        }

        // if no current archive location, then get the latest valid path and set it as current
        if (curArchLocations.size() == 0) {
            // Searches from the last section backward. The first one whose path exists on disk
            // becomes current and is saved. If no path exists, nothing changes and null is
            // returned.
            for (int i = archiveLocationList.size() - 1; i >= 0; i--) {
                SubnodeConfiguration tempConf = config.getSection(archiveLocationList.get(i));
                if (new File(tempConf.getString("path")).exists()) {
                    tempConf.setProperty("state", "current");
                    confFileHandler.save();
                    currentArchivePathSection = tempConf;
                    break;
                }
            }
        }
        //if more than one current archive location, then get the latest valid path and set the others as obsolete
        else if (curArchLocations.size() > 1) {
            boolean foundCurrent = false;
            // Walks the current sections from last to first. The last one whose path exists stays
            // current and all earlier ones become obsolete. Later ones whose paths are missing
            // keep current. For example, with _1 to _3 all current and only _3's path missing, _2
            // is chosen, _1 becomes obsolete and _3 stays current.
            for (int i = (curArchLocations.size() - 1); i >= 0; i--) {
                SubnodeConfiguration tempConf = config.getSection(archiveLocationList.get(curArchLocations.get(i)));
                if (foundCurrent) {
                    // obsolete if current path is found already
                    tempConf.setProperty("state", "obsolete");
                } else {
                    if (new File(tempConf.getString("path")).exists()) {
                        currentArchivePathSection = tempConf;
                        foundCurrent = true;
                    }
                }
            }
            confFileHandler.save();
        }

        return currentArchivePathSection;
    }

    public JSONArray toJSON() throws Exception {
       JSONArray json = new JSONArray();
       for (String arcLocation : config.getSections()) {
    	   // Each section is passed through ArchiveLocation, so the output path is absolute and
    	   // missing keys get their defaults.
    	   json.put(ArchiveLocationsConfFile.ArchiveLocation.load(config.getSection(arcLocation)).toJSON());
       }
       return json;
    }

    public void logArchiveLocationsInfo() throws Exception {
        for (String arcLocation : config.getSections()) {
        	ArchiveLocationsConfFile.ArchiveLocation.load(config.getSection(arcLocation)).logArchiveLocationInfo();
        }
    }

    /**
     * Holds one location's path, block count, size and state. The loaders fill these directly;
     * only the path setter normalizes.
     */
    public static class ArchiveLocation {

        private ArchiveLocation() {

        }
    	private String path;
    	private Integer blocks_count;
    	private Long size;
    	private String state;

    	public String path() {
    		return path;
    	}

    	public void path(String path) {
    		// Trailing separators are removed and a relative path is resolved against the working
    		// directory.
    		this.path = Paths.get(FilenameUtils.normalizeNoEndSeparator(path)).toAbsolutePath().toString();
    	}

    	public Integer blocksCount() {
    		return blocks_count;
    	}

    	public void blocksCount(Integer blockCount) {
    		this.blocks_count = blockCount;
    	}

    	public Long size() {
    		return size;
    	}

    	public void size(Long size) {
    		this.size = size;
    	}

    	public String state() {
    		return state;
    	}

    	public void state(String state) {
    		this.state = state;
    	}

    	/**
    	 * Uses the node's data archive directory, zero counts and the current state.
    	 */
    	public static ArchiveLocation loadDefault() throws Exception {
    		ArchiveLocation archiveLocation = new ArchiveLocation();
    		archiveLocation.path = FilenameUtils.normalizeNoEndSeparator(Environment.XNODE_DATA_ARCHIVE_DIR.value().toAbsolutePath().toString());
    		archiveLocation.blocks_count = 0;
    		archiveLocation.size = 0L;
    		archiveLocation.state = CURRENT_STATE;
    		return archiveLocation;
    	}

    	public static ArchiveLocation load(String path) throws Exception {
    		ArchiveLocation archiveLocation = new ArchiveLocation();
    		// The path is made absolute first and normalized afterwards, the reverse of the other
    		// loaders. The state is always current.
    		archiveLocation.path = FilenameUtils.normalizeNoEndSeparator(Paths.get(path).toAbsolutePath().toString());
    		archiveLocation.blocks_count = 0;
    		archiveLocation.size = 0L;
    		archiveLocation.state = CURRENT_STATE;
    		return archiveLocation;
    	}

    	public static ArchiveLocation load(SubnodeConfiguration subnodeConf) {
    		ArchiveLocation archiveLocation = new ArchiveLocation();
    		archiveLocation.path = (Paths.get(FilenameUtils.normalizeNoEndSeparator(subnodeConf.getString("path"))).toAbsolutePath().toString());
    		archiveLocation.blocks_count = (subnodeConf.getInt("blocks_count", 0));
    		archiveLocation.size = subnodeConf.getLong("size", 0L);
    		// Missing keys default to 0 blocks, size 0 and the undefined state.
    		archiveLocation.state = subnodeConf.getString("state", UNDEFINED_STATE);
    		return archiveLocation;
    	}

    	public static ArchiveLocation load(JSONObject json) throws Exception {
    		ArchiveLocation archiveLocation = new ArchiveLocation();
    		// path is required and getString throws if it is absent. The other keys fall back to
    		// 0, 0 and undefined.
    		archiveLocation.path = Paths.get(FilenameUtils.normalizeNoEndSeparator(json.getString("path"))).toAbsolutePath().toString();
    		archiveLocation.blocks_count = json.optInt("blocks_count", 0);
    		archiveLocation.size = json.optLong("size", 0L);
    		archiveLocation.state = json.optString("state", UNDEFINED_STATE);
    		return archiveLocation;
    	}

    	/**
    	 * Copies everything except the path, so the identity of this location stays the same.
    	 */
    	public void update(ArchiveLocation archiveLocation) throws Exception {
    		this.blocks_count = archiveLocation.blocksCount();
    		this.size = archiveLocation.size();
    		this.state = archiveLocation.state();
    	}

    	public SubnodeConfiguration fillSection(SubnodeConfiguration subnodeConf) throws JSONException {
    		// The four keys written here are the ones the section loader and the current-state
    		// logic read back.
    		subnodeConf.setProperty("path", this.path);
    		subnodeConf.setProperty("blocks_count", this.blocks_count);
    		subnodeConf.setProperty("size", this.size);
    		subnodeConf.setProperty("state", this.state);

    		return subnodeConf;
    	}

    	public JSONObject toJSON() throws JSONException {
    		JSONObject json = new JSONObject();
    		json.put("path", this.path);
    		json.put("blocks_count", this.blocks_count);
    		json.put("size", this.size);
    		json.put("state", this.state);
    		return json;
    	}

    	public void logArchiveLocationInfo() {
    		LOGGER.info("------------------------------------------------");
    		LOGGER.info(" ACHIVE LOCATION - " + this.path);
    		LOGGER.info("------------------------------------------------");
    		LOGGER.info(" # blocks_count :: " + this.blocks_count);
    		LOGGER.info(" # size :: " + this.size);
    		LOGGER.info(" # state :: " + this.state);
    		LOGGER.info("------------------------------------------------");
    	}
    }
}
