/*
 * Starts a single Percy process for a BrowserStack run and stops it later. The constructor fetches
 * a project token over HTTP, writes the caller's options to a temporary percy.json, checks the
 * token's project type against the build type, then starts Percy with the token, app flag and
 * config path. createInstance builds that one instance lazily, getInstance returns it, and stop
 * shuts Percy down if it is running.
 */
package com.browserstack;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.com.google.common.net.UrlEscapers;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.Percy;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PercyFactory {

    private static final Logger LOGGER =
            BrowserstackLoggerFactory.getLogger(PercyFactory.class);
    private final Percy percy = new Percy();
    /**
     * volatile lets the unsynchronized first check in createInstance see a fully built instance.
     */
    private static volatile PercyFactory instance;

    /**
     * Adds config, token and app keys to the caller's map. Any failure is logged rather than
     * rethrown, so createInstance still stores an instance whose Percy may never have started.
     */
    private PercyFactory (Map<String, Object> percyOptions) throws Exception {

        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            String percyToken = fetchPercyToken(config);
            // The token prefix names the project type
            String projectName = percyToken != null ? percyToken.split("_")[0] : "";
            // The file is written before token and app are put into the map, so it holds only the
            // caller's original options.
            String configPath = createPercyConfig(percyOptions);
            Boolean isApp = config.getAppOptions() != null
                    && config.getAppOptions().containsKey("app");

            if (configPath != null) {
                percyOptions.put("config", configPath);
            }

            // App builds are refused for web or auto tokens; any other prefix is allowed through.
            if (isApp && (projectName.equalsIgnoreCase("web") || projectName.equalsIgnoreCase("auto"))) {
                throw new Exception("Percy project should be of type app to run app builds");
            }

            if (UtilityMethods.isNullOrEmpty(percyToken)) {
                throw new Exception("Could not get percy token");
            }
            percyOptions.put("token", percyToken);
            percyOptions.put("app", isApp);
            percy.start(percyOptions);
        } catch (Throwable e) {
            LOGGER.error(String.format("Initialization of percy failed %s.", e));
        }
    }

    /**
     * Returns the token field of a 200 JSON reply, or null on any other status, parse error or
     * network failure. A missing projectName becomes the text "null" via String.valueOf.
     */
    private String fetchPercyToken (BrowserStackConfig config) {
        String projectName = String.valueOf(config.getCapabilities().get("projectName"));
        String projectType = (config.getAppOptions() !=null && config.getAppOptions().containsKey("app"))
                ? "app" : "automate";
        String user = config.getUserName();
        String pwd = config.getAccessKey();
        LOGGER.debug("Fetching token for " + projectName);
        // Basic auth credentials are user:accessKey encoded as Base64.
        String authToken =
                Base64.getEncoder()
                        .encodeToString(
                                new StringBuilder(String.valueOf(user))
                                        .append(":")
                                        .append(pwd)
                                        .toString()
                                        .getBytes());
        // The form escaper turns a name like My Project into My+Project.
        String endpoint = String.format
                (Constants.address("https://api.browserstack.com/api/app_percy/get_project_token?name=%s&type=%s"),
                        UrlEscapers.urlFormParameterEscaper().escape(projectName), projectType);
        OkHttpClient httpClient = FunnelInstrumentation.getHttpClient(config.getProxySettings());
        Request req = new Request.Builder()
                .url(endpoint)
                .header("Authorization", "Basic " + authToken)
                .build();
        // try-with-resources closes the response body on every path.
        try (Response response = httpClient.newCall(req).execute()) {
            if (response.code() == 200) {
                JSONParser parser = new JSONParser();
                JSONObject parsedData = (JSONObject) parser.parse(response.body().string());
                return (String) parsedData.get("token");
            } else {
                throw new Exception("Fetch token failed with "
                        + response.code()
                );
            }
        } catch (Throwable e) {
            LOGGER.error("Error fetching percy token for project : %s.", e);
            return null;
        }
    }

    /**
     * Returns null for an empty map, so no config key is added. Otherwise each call makes a new
     * temporary directory.
     */
    private String createPercyConfig(Map<String, Object> options) throws IOException {
        if(options.isEmpty())
            return null;
        File tempDir = Files.createTempDir();
        String tempDirPath = tempDir.getAbsolutePath();
        String configPath = Paths.get(tempDirPath, "percy.json").toString();
        LOGGER.debug("Write percy config to " + configPath);
        JSONObject obj = new JSONObject(options);
        // A version supplied by the caller is kept; only a missing one defaults to 2.
        if (!obj.containsKey("version"))
            obj.put("version", "2");

        FileWriter file = new FileWriter(configPath);
        obj.writeJSONString(file);
        file.close();
        return configPath;
    }

    @com.browserstack.monitoring.Measured(value = "percy:stop")
    public void stop () {
        try {
            if (percy.isRunning()) {
                percy.stop();
                LOGGER.info("Percy stopped successfully");
            }
        } catch (Exception e) {
            LOGGER.error("Error encountered while stopping percy { }", e);
        }
    }

    @com.browserstack.monitoring.Measured(value = "percy:start")
    public static void createInstance (Map<String, Object> args) throws Exception {
        if (instance == null) {
            synchronized (PercyFactory.class) {
                if (instance == null) {
                    instance = new PercyFactory(args);
                }
            }
        }
    }

    /**
     * Returns null until createInstance has run.
     */
    public static PercyFactory getInstance () {
        return instance;
    }
}
