/*
 * Lazily created singleton holding the JavaScript sources used to scan, save and fetch
 * accessibility results, plus the list of command names that should trigger a scan. Values arrive
 * as a JSON object through parseFromJSON; toJSON writes them to commands.json in a .browserstack
 * folder under the user's home, and fromJSON reads that file back through the same parser, using
 * the same "scripts" and "commands" keys. Read, parse and write errors are logged at debug level
 * and swallowed, leaving fields as they were.
 */
package com.browserstack.accessibility;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Scripts {
    private final Logger LOGGER;
    private String performScan;
    private String getResults;
    private String getResultsSummary;
    private String saveTestResults;
    /**
     * Each entry is a JSON object whose "name" field shouldWrapCommand compares with a command
     * name; null until set.
     */
    private JSONArray commandsToWrap;
    private String browserstackFolderPath;
    private String commandsPath;
    private static Scripts _instance;

    static {
        Scripts._instance = null;
    }

    private Scripts() {
        this.LOGGER = BrowserstackLoggerFactory.getLogger(Scripts.class);
        this.performScan = null;
        this.getResults = null;
        this.getResultsSummary = null;
        this.saveTestResults = null;
        // The paths follow the user.home property: a home of /home/u gives
        // /home/u/.browserstack/commands.json.
        this.browserstackFolderPath = Paths.get(System.getProperty("user.home"), ".browserstack").toString();
        this.commandsPath = Paths.get(this.browserstackFolderPath, "commands.json").toString();
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards;
     * AccessibilityUtils keeps it in a static field.
     */
    public static Scripts getInstance() {
        if (Scripts._instance == null) {
            Scripts._instance = new Scripts();
        }
        return Scripts._instance;
    }

    public void setCommandsToWrap(final JSONArray commandsToWrap) {
        this.commandsToWrap = commandsToWrap;
    }

    public JSONArray getCommandsToWrap() {
        return this.commandsToWrap;
    }

    public String getPerformScan() {
        return this.performScan;
    }

    public void setPerformScan(final String performScan) {
        this.performScan = performScan;
    }

    public String getGetResults() {
        return this.getResults;
    }

    public void setGetResults(final String getResults) {
        this.getResults = getResults;
    }

    public String getGetResultsSummary() {
        return this.getResultsSummary;
    }

    public void setGetResultsSummary(final String getResultsSummary) {
        this.getResultsSummary = getResultsSummary;
    }

    public String getSaveTestResults() {
        return this.saveTestResults;
    }

    public void setSaveTestResults(final String saveTestResults) {
        this.saveTestResults = saveTestResults;
    }

    /**
     * Compares each entry's "name" case-insensitively, so "Click" matches "click"; an empty array
     * gives false. Every entry must carry a "name", since toString is called on it.
     */
    public boolean shouldWrapCommand(String name) {
        for (Object object : this.commandsToWrap) {
            JSONObject json = (JSONObject) object;
            if (json.get("name").toString().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * Only keys present with non-null values overwrite fields, so a partial response keeps earlier
     * scripts. A value of the wrong type, such as "scripts" not being an object, throws
     * ClassCastException, caught below, which stops parsing there with the fields before it
     * already updated.
     */
    public void parseFromJSON(final JSONObject responseData) {
        try {
            if (responseData.get("scripts") != null) {
                final JSONObject scriptsResponse = (JSONObject) responseData.get("scripts");
                if (scriptsResponse.get("scan") != null) {
                    this.setPerformScan(scriptsResponse.get("scan").toString());
                }
                if (scriptsResponse.get("saveResults") != null) {
                    this.setSaveTestResults(scriptsResponse.get("saveResults").toString());
                }
                if (scriptsResponse.get("getResults") != null) {
                    this.setGetResults(scriptsResponse.get("getResults").toString());
                }
                if (scriptsResponse.get("getResultsSummary") != null) {
                    this.setGetResultsSummary(scriptsResponse.get("getResultsSummary").toString());
                }
            }
            if (responseData.get("commands") != null) {
                this.setCommandsToWrap((JSONArray)responseData.get("commands"));
            }
        } catch (Exception ex) {
            this.LOGGER.debug("Failed to parse from JSON Scripts " + ex);
        }
    }

    /**
     * If the file is missing or unreadable or its JSON is bad, the inner catch logs it, the parsed
     * object stays null and no field changes.
     */
    public void fromJSON() {
        try {
            final JSONParser jsonParser = new JSONParser();
            JSONObject accessibilitySettingsObj = null;
            try {
                FileReader reader = new FileReader(this.commandsPath);
                try {
                    // The top level must be a JSON object; a top-level array fails this cast and
                    // is handled like a read error.
                    accessibilitySettingsObj = (JSONObject) jsonParser.parse(reader);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            } catch (Exception e) {
                this.LOGGER.debug("Failed read file " + e);
            }
            if (accessibilitySettingsObj != null) {
                this.parseFromJSON(accessibilitySettingsObj);
            }
        } catch (Exception ex) {
            this.LOGGER.debug("Failed read json from file " + ex);
        }
    }

    /**
     * Deletes any existing file, then writes all four script keys and the commands. Null scripts
     * are written as JSON null, which parseFromJSON skips when fromJSON reads them back, so they
     * load as no change. Bytes use the platform default charset.
     */
    public void toJSON() {
        try {
            UtilityMethods.makePath(this.browserstackFolderPath);
            if (Files.exists(Paths.get(this.commandsPath))) {
                Files.delete(Paths.get(this.commandsPath));
            }
            final JSONObject scanObject = new JSONObject();
            scanObject.put("scan", getPerformScan());
            scanObject.put("saveResults", getSaveTestResults());
            scanObject.put("getResults", getGetResults());
            scanObject.put("getResultsSummary", getGetResultsSummary());
            final JSONObject finalObject = new JSONObject();
            finalObject.put("scripts", scanObject);
            finalObject.put("commands", this.commandsToWrap);
            Files.write(Paths.get(this.commandsPath), finalObject.toJSONString().getBytes());
        } catch (Exception ex) {
            this.LOGGER.debug("Failed to convert json " + ex);
        }
    }
}
