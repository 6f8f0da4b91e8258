/*
 * Static helpers shared across the agent. They read configuration and environment values, compare
 * versions, query the BrowserStack REST API for builds and sessions, and write an HTML build
 * report. They also collect CI and git metadata, merge per-thread reporter output files, and
 * package and upload debug logs. Static fields hold process-wide mutable state: the reporter map,
 * hub URL, CDP endpoint, recorded private host and resolved yml file, plus one per-thread
 * certificate flag. Some flows need an earlier call: printNudgeLocalNotSetError prints only after
 * nudgeLocalNotSetError has recorded a host, and the TestNG branch of mergeReporterFiles reads the
 * map stored earlier with setReportersMap. Many network and file helpers catch every Throwable,
 * log it and return null, an empty value or nothing, so callers must check results rather than
 * expect exceptions.
 */
package com.browserstack.utils;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.commons.io.FileUtils;
import browserstack.shaded.commons.io.FilenameUtils;
import browserstack.shaded.commons.io.IOUtils;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.Invoker;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Every member is static, so the fields below act as shared state: a value set by one caller is
 * seen by every later caller in the same JVM.
 */
public class UtilityMethods {

    /**
     * Logger
     */
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(UtilityMethods.class);
    /**
     * Second logger, used alongside LOGGER for messages meant for the console, such as the
     * dashboard link and the private-domain warnings.
     */
    private static final Logger STDOUT_LOGGER = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

    /**
     * stores reporter output files grouped by reporter type
     */
    private static HashMap<String, Map<String, ArrayList<String>>> reportersMap = new HashMap<>();


    /**
     * stores if a session is created in Plugin
     */
    private static Boolean browserstackEnabled = false;



    /**
     * stores cdp endpoint
     */
    private static URI cdpEndpoint;

    /**
     * Starts at the HTTPS hub URL constant and can be replaced through setHubUrl; getHubUrl
     * returns whatever was set last.
     */
    private static String hubUrl = Constants.HTTPS_HUB_URL;


    /**
     * Each thread has its own copy starting at false, so setCertIssue on one thread is not seen by
     * getCertIssue on another.
     */
    private static ThreadLocal<Boolean> isCertIssue = ThreadLocal.withInitial(() -> false);



    /**
     * Host name of the first private URL seen while local testing was off; the empty string means
     * none has been recorded yet, and nudgeLocalNotSetError only records while it is still empty.
     */
    private static String localNotSetError = "";

    /**
     * Resolved config file cached across calls; getBrowserStackYmlFile checks it before searching,
     * so a file set through setBrowserStackYmlFile that exists is returned unless a CLI option
     * replaces it first.
     */
    private static File browserStackYmlFile;



    /**
     * Platform path separator, a single backslash on Windows and a slash elsewhere.
     */
    private static String fileSeparator = System.getProperty("file.separator");
    /**
     * Escaped form for String.split, which takes a regex; it must be declared after fileSeparator
     * because static fields initialise in order and getFileSeparatorRegex reads fileSeparator.
     */
    private static String fileSeparatorRegex = getFileSeparatorRegex();


    /**
     * git log pretty placeholders in the order the shell fallback reads them: abbreviated hash,
     * full hash, subject, sanitized subject, body, author and committer timestamps, author name
     * and email, committer name and email, notes. The trailing empty entry makes the joined format
     * end with one extra separator.
     */
    private static String[] prettyFormat = {
            "%h","%H","%s","%f","%b","%at","%ct","%an","%ae","%cn","%ce","%N",""
    };
    /**
     * Sentinel returned by runShellCommand on any exception, so callers can tell a failed run from
     * empty output.
     */
    private final static String SHELL_EXECUTE_ERROR = "SHELL_EXECUTE_ERROR";
    /**
     * Delimiter placed between the format placeholders and used again to split the command output
     * back into fields.
     */
    private static final String gitSplitCharacter = "<##>";


    public static String getFileSeparatorRegex() {
        // A backslash is the regex escape character, so it is returned doubled; a slash needs no
        // escaping and is returned as is.
        if (fileSeparator.equals("\\")) {
            return "\\\\";
        }
        return fileSeparator;
    }

    public static Boolean isPlaywright() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if (config != null) {
            String seleniumVersion = config.getSeleniumVersion();
            String playwrightVersion = config.getFrameworkVersionMap().get("playwright");
            // Playwright counts only when no Selenium version is configured and the framework
            // version map has a playwright entry; with both present this returns false, and a
            // missing config instance also gives false.
            if(UtilityMethods.isNullOrEmpty(seleniumVersion) && !UtilityMethods.isNullOrEmpty(playwrightVersion)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static Boolean isSeleniumInstalled() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if (config != null) {
            String seleniumVersion = config.getSeleniumVersion();
            // Any non-blank Selenium version counts as installed; a missing config instance gives
            // false.
            return !isNullOrEmpty(seleniumVersion);
        }
        return false;
    }


    /**
     * @return true if session is created during a plugin run, false otherwise
     */
    public static Boolean getBrowserstackEnabled() {
        return browserstackEnabled;
    }

    /**
     * sets if a session is created during a plugin run
     * @param browserstackEnabled true if session is created in plugin, false otherwise
     */
    public static void setBrowserstackEnabled(Boolean browserstackEnabled) {
        UtilityMethods.browserstackEnabled = browserstackEnabled;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers are what the TestNG branch of
     * mergeReporterFiles later reads.
     */
    public static HashMap<String, Map<String, ArrayList<String>>> getReportersMap() {
        return reportersMap;
    }

    /**
     * sets reporters json file
     *
     * @param reportersMap map of reporters
     */
    public static void setReportersMap(
            HashMap<String, Map<String, ArrayList<String>>> reportersMap) {
        // Replaces the shared map wholesale; mergeReporterFiles reads it only when called with
        // isTestNG true.
        UtilityMethods.reportersMap = reportersMap;
    }


    public static URI getCdpEndpoint() {
        return cdpEndpoint;
    }

    public static void setCdpEndpoint(URI cdpEndpoint) {
        UtilityMethods.cdpEndpoint = cdpEndpoint;
    }

    public static boolean getCertIssue() {
        // Reads only the calling thread's value.
        return isCertIssue.get();
    }

    public static void setCertIssue(boolean isCertIssue) {
        UtilityMethods.isCertIssue.set(isCertIssue);
    }

    public static String getLocalNotSetError() {
        return localNotSetError;
    }

    public static void setLocalNotSetError(String localNotSetError) {
        UtilityMethods.localNotSetError = localNotSetError;
    }

    public static String getOptimalHubFlag() {
        return Constants.OPTIMAL_HUB_FLAG;
    }

    public static void setOptimalHubFlag(String flag) {
        // Writes a static field on Constants, so the change is global to the process and seen by
        // every later reader, not just this class.
        Constants.OPTIMAL_HUB_FLAG = flag;
    }
    public static String getHubUrl() {
        return hubUrl;
    }

    public static void setHubUrl(String hubUrl) {
        UtilityMethods.hubUrl = hubUrl;
    }


    /**
     * returns the name substring of jars to get their version numbers from their names
     * @param classPathString  : String which holds the name of jar
     * @return String containing versionNumber
     */
    public static String getVersionNumber(String classPathString) {
        String versionNumber = "";
        File jarFile = new File(classPathString);
        // Cuts the name at its last dot to drop the extension; a name with no dot at all makes
        // substring throw, so the path must carry an extension such as .jar.
        String fileName = jarFile.getName().substring(0, jarFile.getName().lastIndexOf("."));
        // If no dot remains once the extension is gone, there is no recognisable version and the
        // empty string is returned.
        if (fileName.contains(".")) {
            // The part before the first dot holds the artifact name plus the major number;
            // everything from the first dot on is kept unchanged as the rest of the version.
            String majorVersion = fileName.substring(0, fileName.indexOf("."));
            String minorVersion = fileName.substring(fileName.indexOf("."));
            // The major number starts after the last hyphen, or after the first underscore if that
            // lies further right.
            int delimiter = majorVersion.lastIndexOf("-");
            if (majorVersion.indexOf("_") > delimiter) {
                delimiter = majorVersion.indexOf("_");
            }
            // Example: lib-core-4.8.1.jar gives fileName lib-core-4.8.1, majorVersion lib-core-4,
            // minorVersion .8.1 and delimiter 8, so substring(9, 10) is 4 and the result is 4.8.1.
            majorVersion = majorVersion.substring(delimiter + 1, fileName.indexOf("."));
            versionNumber = majorVersion + minorVersion;
        }
        return versionNumber;
    }

    public  static Boolean castNullToBoolean(Boolean browserstackLocalCap) {
        // Null is treated as false, so the returned Boolean is never null and can be unboxed
        // without a NullPointerException.
        if (browserstackLocalCap == null || browserstackLocalCap == false) {
            return false;
        }
        return true;
    }

    /**
     * is input string null or empty
     * @param string input string
     * @return true if input string is null or empty, else false
     */
    public static Boolean isNullOrEmpty(String string) {
        // Whitespace-only strings also count as empty because of the trim check.
        if (string == null || string.equals("") || string.trim().equals("")) {
            return true;
        }
        return false;
    }

    /**
     * is input array list null or empty
     * @param list input list
     * @return true if input list is null or empty, else false
     */
    public static Boolean isNullOrEmpty(ArrayList<String> list) {
        if (list == null || list.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * is version small or equal to the specified checkVersion
     * @param clientVersion version to be checked
     * @param versionToCheck version to be checked against
     * @return true if clientVersion is less then or equal to checkVersion
     */
    public static Boolean isComparableVersionSmall(String clientVersion, String versionToCheck) {
        // A null version is never reported as small.
        if (clientVersion == null) {
            return false;
        }
        ComparableVersion clientComparableVersion = new ComparableVersion(clientVersion);
        // An empty version string equals ComparableVersion of the empty string and is rejected, so
        // an unknown version is neither small nor large; otherwise Maven ordering applies, e.g.
        // 4.8.0 against 5.7.0 gives true, and 5.7.0 against 5.7.0 also gives true.
        if (!clientComparableVersion.equals(new ComparableVersion("")) && clientComparableVersion.compareTo(new ComparableVersion(versionToCheck)) <= 0) {
            return true;
        }
        return false;
    }


    /**
     * is version large or equal to the specified checkVersion
     * @param clientVersion  is version to be checked
     * @param versionToCheck input
     * @return true if clientVersion is large then or equal to checkVersion
     */
    public static Boolean isComparableVersionLarge(String clientVersion, String versionToCheck) {
        if (clientVersion == null){
            return false;
        }
        ComparableVersion clientComparableVersion = new ComparableVersion(clientVersion);
        // Same check with the comparison reversed; equal versions are true here as well, so a
        // version equal to the bound is both small and large.
        if (!clientComparableVersion.equals(new ComparableVersion("")) && clientComparableVersion.compareTo(new ComparableVersion(versionToCheck)) >= 0) {
            return true;
        }
        return false;
    }


    public static String getJarVersion(String classPath, String jarName) throws IOException {
        // Only classpath entries with a jar extension are opened; directories and other entries
        // are skipped.
        String[] classPathJars = classPath.split(File.pathSeparator);
        String version = "";
        String classPathString;
        for (String path : classPathJars) {
            classPathString = path;
            if (Files.getFileExtension(classPathString).equalsIgnoreCase("jar")) {
                // Each jar is closed by try-with-resources after its lookup; an IOException while
                // opening one propagates to the caller.
                try (JarFile jarFile = new JarFile(classPathString)) {
                    // The running version is passed into every call and replaced by its result, so
                    // the value returned is whatever the call for the last jar produced, or the
                    // empty string if the classpath holds no jar.
                    version = BrowserStackJavaAgent.extractClassPathJarVersion(jarFile, jarName, jarName, classPathString, version);
                }
            }
        }
        return version;
    }

    /**
     * returns property stored in env or system variables
     *
     * @param property: name of property to be fetched
     * @return property value if found else empty string
     */
    public static  String getPropertyfromEnvOrSystem(String property) {
        // A system property takes priority over an environment variable of the same name; if
        // neither is set the result is the empty string, never null.
        String systemProperty = System.getProperty(property);
        Map<String, String> envProperties = System.getenv();
        String finalProperty = "";
        if (systemProperty != null || envProperties.containsKey(property)) {
            finalProperty = systemProperty != null ? systemProperty : envProperties.get(property);
        }

        return finalProperty;
    }

    public static String getSessionStatusHtml(String status) {
        // The status must not be null, because switching on a null string throws; getFromJson
        // supplies the empty string instead, which reaches the default case.
        switch (status) {
            case "passed":
                return "<td class=\"bstack-data\" style=\"color:green;\"><font color=\"green\">Passed</font></td>";

            case "failed":
                return "<td class=\"bstack-data\" style=\"color:red;\"><font color=\"red\">Failed</font></td>";

            case "error":
                return "<td class=\"bstack-data\" style=\"color:red;\"><font color=\"red\">Error</font></td>";

            case "timeout":
                return "<td class=\"bstack-data\" style=\"color:#eea326;\"><font color=\"#eea326\">Timeout</font></td>";

            case "running":
                return "<td class=\"bstack-data\" style=\"color:black;\"><font color=\"black\">Running</font></td>";

            case "done":
                return "<td class=\"bstack-data\" style=\"color:green;\"><font color=\"green\">Completed</font></td>";

            default:
                // Any other status is shown with its first letter upper-cased, e.g. queued becomes
                // Queued, in black.
                return "<td align=\"center\" class=\"bstack-data\" style=\"color:black;\"><font color=\"black\">" + capitalizeString(status) + "</font></td>";
        }
    }

    public static String getFromJson(JSONObject obj, String key) {
        if(obj == null) return "";

        // Values are cast to String, so a key holding a number or a nested object throws
        // ClassCastException; a missing key, a null value or a null object all yield the empty
        // string.
        return obj.get(key) != null ? (String)obj.get(key) : "";
    }

    public static String addSessionDetailsRow(JSONObject session) {
        // The raw created_at text is kept if parsing fails, so the row still shows a value and the
        // failure is only logged at debug level.
        String createdAtReadable = (String) session.get("created_at");
        try {
            // Both formatters use the JVM default zone, so the parsed clock fields are written
            // back unchanged and UTC is only appended text; the quoted Z is matched as a literal
            // character, not read as a zone.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            Date sessionCreatedAt =  format.parse((String) session.get("created_at"));
            createdAtReadable = String.format("%s %s", new SimpleDateFormat("dd MMM yyyy, HH:mm").format(sessionCreatedAt), "UTC");
        } catch (Exception ex) {
            LOGGER.debug(String.format("Exception during formatting date: %s", ex));
        }

        // Columns in order: session name linked to its public URL, the two status cells from
        // getSessionStatusHtml, browser and version or the device when no browser is set, OS and
        // version, duration, and creation time; missing text values become empty strings.
        return String.format(
                "<tr class=\"bstack-row\">\n" +
                        "<td class=\"bstack-data session-name\"><a href=\"%s\" target=\"_blank\">%s</a></td>\n" +
                        "%s\n" +
                        "%s" +
                        "<td align=\"center\" class=\"bstack-data\">%s</td> " +
                        "<td align=\"center\" class=\"bstack-data\">%s</td> " +
                        "<td align=\"center\" class=\"bstack-data\">%s</td> " +
                        "<td align=\"center\" class=\"bstack-data\">%s</td> </tr>",
                getFromJson(session, "public_url"),
                getSessionName(session),
                getSessionStatusHtml(getFromJson(session, "browserstack_status")),
                getSessionStatusHtml(getFromJson(session, "status")),
                capitalizeString(session.get("browser") == null ? getFromJson(session, "device") : getFromJson(session, "browser") + " " + getFromJson(session, "browser_version")),
                getFromJson(session, "os") + " " + getFromJson(session, "os_version"),
                session.get("duration") != null ? session.get("duration") : "",
                createdAtReadable
        );
    }

    public static String capitalizeString(String sessionName) {
        return StringUtils.capitalize(sessionName);
    }

    public static String getSessionName(JSONObject automationSession) {
        // An explicit session name always wins over the generated one.
        if(!getFromJson(automationSession, "name").isEmpty()) {
            return getFromJson(automationSession, "name");
        } else {
            String sessionName = "";

            // For device sessions the result is the device, a comma, an iOS prefix only when os is
            // exactly ios, then os_version.
            if(!getFromJson(automationSession, "device").isEmpty()) {
                sessionName += getFromJson(automationSession, "device") + ", ";

                if (getFromJson(automationSession, "os").equals("ios")) {
                    sessionName += "iOS ";
                }

                sessionName += getFromJson(automationSession, "os_version");
                return sessionName;
            }
            else {
                // Otherwise browser and version are capitalised as one string, e.g. browser abc,
                // version 10, os Windows and os_version 11 give Abc 10, Win 11.
                sessionName += capitalizeString( getFromJson(automationSession, "browser") + " " + getFromJson(automationSession, "browser_version")+ ", ");

                if (getFromJson(automationSession, "os").equals("Windows")) {
                    sessionName += "Win ";
                }

                sessionName += getFromJson(automationSession, "os_version");
                return sessionName;
            }
        }
    }

    public static void generateCIArtifacts(JSONArray sessions, String buildLink) {
        try
        {
            // Paths are relative to the working directory; mkdir creates only the last level,
            // which suffices because the folder sits directly under it.
            File artifactsDir = Paths.get("./browserstack-artifacts/").toFile();
            if (!artifactsDir.exists()) {
                artifactsDir.mkdir();
            }

            // The template comes from the system class loader's resources; a missing resource ends
            // in the outer catch with only a debug log.
            InputStream inputStream = ClassLoader.getSystemResourceAsStream("assets/report.html");
            String initialContent = IOUtils.toString(inputStream, "UTF-8");
            inputStream.close();

            FileOutputStream artifactOut = new FileOutputStream(Paths.get("./browserstack-artifacts/", "browserstack-report.html").toFile());

            // Placeholders are replaced before the split so they resolve in both halves; the build
            // name is taken from the first session, so an empty array throws and is only logged.
            initialContent = initialContent.replace("{%RESULTS_COUNT%}", sessions.size()+"");
            initialContent = initialContent.replace("{%BUILD_URL%}", buildLink+"");
            initialContent = initialContent.replace("{%BUILD_NAME%}", ((JSONObject)sessions.get(0)).get("build_name")+"");


            // The template is split on the sessions marker: text before it is written first, then
            // one row per session in array order, then the text after it; the marker must appear
            // exactly once for index 1 to be the closing part.
            artifactOut.write(initialContent.split("%SESSIONS_DATA%")[0].getBytes());

            for (Object session: sessions) {
                JSONObject jsonSession = (JSONObject) session;
                artifactOut.write(addSessionDetailsRow(jsonSession).getBytes());
            }


            artifactOut.write(initialContent.split("%SESSIONS_DATA%")[1].getBytes());

            artifactOut.close();
            LOGGER.info(String.format("Generated browserstack build artifacts at %s", "./browserstack-artifacts/"));
        }
        catch (Throwable e) {
            // Every failure, including a missing template or an empty session list, is swallowed
            // and logged at debug level, so the run continues without the report.
            LOGGER.debug(String.format("Failed to generate browserstack build artifacts: %s",  e.toString() + e.getStackTrace()));
        }
    }

    public static JSONArray getSessionsList(String hashedId) {
        BrowserStackConfig configInstance = BrowserStackConfig.getInstance();

        String credential = Credentials.basic(configInstance.getUserName(), configInstance.getAccessKey());
        // App sessions are chosen when app options contain an app key; the host below uses the
        // same test, so the two choices always agree.
        String sessionType = configInstance.getAppOptions() != null && configInstance.getAppOptions().containsKey("app") ? "app-automate" : "automate";
        String hostUrl = configInstance.getAppOptions() != null && configInstance.getAppOptions().containsKey("app") ? "api-cloud.browserstack.com" : "api.browserstack.com";

        HashMap<String, Object> proxySettings = configInstance.getProxySettings();

        // The client comes from FunnelInstrumentation and carries the configured proxy settings.
        OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);

        // Request path is type, builds, hashed id, sessions.json, with limit=100, so at most that
        // many sessions are asked for.
        HttpUrl httpUrl = HttpUrl.get(Constants.address("https://" + hostUrl)).newBuilder()
                .addPathSegment(sessionType)
                .addPathSegment("builds")
                .addPathSegment(hashedId)
                .addPathSegment("sessions.json")
                .addQueryParameter("limit", "100")
                .build();

        // Basic credentials are built from the configured user name and access key.
        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", credential)
                .addHeader("method", "GET")
                .build();

        try (Response execute = client.newCall(request).execute()) {
            String response = execute.body().string();
            if (response != null) {
                JSONParser parser = new JSONParser();
                // The body must be a JSON array of wrappers each holding an automation_session
                // object; only the inner objects are kept, in server order.
                JSONArray sessions = (JSONArray) parser.parse(response);
                JSONArray parsedSessions = new JSONArray();
                for (int i = 0; i < sessions.size(); i++) {
                    JSONObject session = (JSONObject) sessions.get(i);
                    parsedSessions.add(session.get("automation_session"));
                }

                return parsedSessions;
            }
        } catch (Throwable e) {
            LOGGER.debug(String.format("Failed to get session lists: %s", e));
        }
        // Null signals any failure, such as a network error, a non-JSON body or an unexpected
        // shape.
        return null;
    }

  /**
     * get Build Hashed ID and Link from BrowserStack dashboard and emit it to Console
     */
    public static ArrayList<String> getBuildDetails() {
        try {
            if (BrowserStackConfig.getInstance() != null) {
                BrowserStackConfig configInstance = BrowserStackConfig.getInstance();
                // Without a buildName or build capability no lookup is made and a warning goes to
                // both loggers instead.
                if(configInstance.getCapabilities().get("buildName") != null || configInstance.getCapabilities().get("build") != null) {
                    String credential = Credentials.basic(configInstance.getUserName(), configInstance.getAccessKey());
                    // buildName takes priority over build when both are set.
                    String buildName = configInstance.getCapabilities().get("buildName") != null ? (String) configInstance.getCapabilities().get("buildName") : (String) configInstance.getCapabilities().get("build");
                    String sessionType = configInstance.getAppOptions() != null && configInstance.getAppOptions().containsKey("app") ? "app-automate" : "automate";
                    String hostUrl = configInstance.getAppOptions() != null && configInstance.getAppOptions().containsKey("app") ? "api-cloud.browserstack.com" : "api.browserstack.com";

                    // A dedicated client with 30-second connect, read and write timeouts is built
                    // for this single call.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();

                    HttpUrl httpUrl;
                    // A build identifier is sent only when it is set and is not the literal string
                    // null.
                    if(configInstance.getBuildIdentifier() != null && !configInstance.getBuildIdentifier().equalsIgnoreCase("null")) {
                        String buildIdentifier = configInstance.getBuildIdentifier();
                        httpUrl = HttpUrl.get(Constants.address("https://" + hostUrl)).newBuilder()
                                .addPathSegment(sessionType)
                                .addPathSegment("builds.json")
                                .addQueryParameter("name", buildName)
                                .addQueryParameter("build_identifier", buildIdentifier)
                                .build();
                    } else {
                        httpUrl = HttpUrl.get(Constants.address("https://" + hostUrl)).newBuilder()
                                .addPathSegment(sessionType)
                                .addPathSegment("builds.json")
                                .addQueryParameter("name", buildName)
                                .build();
                    }

                    Request request = new Request.Builder()
                            .url(httpUrl)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Authorization", credential)
                            .addHeader("method", "GET")
                            .build();

                    try (Response execute = client.newCall(request).execute()) {
                        String response = execute.body().string();
                        if (response != null) {
                            JSONParser parser = new JSONParser();
                            JSONArray responseArray = (JSONArray) parser.parse(response);
                            // Only the first build in the response is used.
                            if (responseArray != null && !responseArray.isEmpty() && responseArray.get(0) != null) {
                                JSONObject buildDetails = (JSONObject) ((JSONObject) responseArray.get(0)).get("automation_build");
                                // The dashboard link is the public URL up to the public-build
                                // segment, followed by builds/ and the hashed id.
                                String buildLink = ((String) buildDetails.get("public_url")).split("public-build")[0] + "builds/" + ((String) buildDetails.get("hashed_id"));
                                String railsBuildName = (String) buildDetails.get("name");
                                LOGGER.info(String.format("View build on BrowserStack dashboard: %s", buildLink));
                                STDOUT_LOGGER.info(String.format("View build on BrowserStack dashboard: %s", buildLink));
                                // Compare rails name with build name
                                String clientBuildName = buildName;

                                // The expected server name is the build name plus a space and the
                                // identifier when one is used; a mismatch is only logged and does
                                // not change the result.
                                if (configInstance.getBuildIdentifier() != null && !configInstance.getBuildIdentifier().equalsIgnoreCase("null")) {
                                    clientBuildName += " " + configInstance.getBuildIdentifier();
                                }
                                if (!clientBuildName.equals(railsBuildName)) {
                                    LOGGER.debug(String.format("Server side buildName(%s) is not same as client side buildName(%s)", railsBuildName, clientBuildName));
                                }
                                // The result holds exactly two entries, hashed id first and link
                                // second; null is returned when config is missing, the capability
                                // is absent, the response is empty or any call fails.
                                return new ArrayList<>(Arrays.asList((String) buildDetails.get("hashed_id"), buildLink));
                            }
                        }
                    } catch (Throwable e) {
                        LOGGER.debug(String.format("Execute API call to get build details failed - %s", e));
                    }
                } else {
                    LOGGER.warn("Unable to show build URL, as build capability is not used");
                    STDOUT_LOGGER.warn("Unable to show build URL, as build capability is not used");
                }
            }
        } catch (Throwable e) {
            LOGGER.debug(String.format("Get build link failed - %s", e));
        }
        return null;
    }

    public static String getFileName(String filePath, String extension) {
        File jsonFile = new File(filePath);
        // Removes every occurrence of the dotted extension from the base name, not only the
        // trailing one, e.g. a.json.json with json gives a.
        return jsonFile.getName().replace("." + extension, "");
    }

    public static String getHostName() {
        // The empty string is returned when the local host name cannot be resolved.
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.error(String.format("Exception in getting hostname - %s.", e));
        }

        return hostname;
    }

    public static String getUrlHostName(String url) {
        try {
            URI uri = new URI(url);
            String domain = uri.getHost();
            return domain != null ? (!domain.startsWith("www.") ?   domain : domain.substring(4)) : "";
        } catch (URISyntaxException e) {
            LOGGER.error("Error in fetching hostname {}", e.toString());
        }

        return "";
    }

    public static boolean isPrivateDomainOrIP(String hostname) {
        // An empty host name is never treated as private, which covers URLs whose host could not
        // be read; a null name would throw here.
        if (!hostname.isEmpty() && Constants.PRIVATE_DOMAIN_OR_IP_REGEX.test(hostname)) {
            return true;
        }
        return false;
    }

    public static void nudgeLocalNotSetError(String url, boolean errFromResponse) {
        // Only the first matching host is recorded; once localNotSetError is non-empty, later
        // calls do nothing.
        if (getLocalNotSetError().isEmpty()) {
            String hostName = getUrlHostName(url);
            boolean privateUrl = isPrivateDomainOrIP(hostName);
            // Records only when the host looks private or the response error matched, and a config
            // exists with local testing off.
            if ((privateUrl || errFromResponse) && BrowserStackConfig.getInstance() != null && !BrowserStackConfig.getInstance().getBrowserstackLocal()) {
                BrowserStackConfig configInstance = BrowserStackConfig.getInstance();
                setLocalNotSetError(hostName);
                // The immediate console warning is skipped for the testng framework; the recorded
                // host can still be printed later by printNudgeLocalNotSetError.
                if(!Objects.equals(configInstance.getFramework(), "testng")){
                    STDOUT_LOGGER.warn(String.format("Unable to access a private domain: %s . Set the following config in your browserstack.yml file: \n----------- \n browserstackLocal: true \n-----------", hostName));
                }
            }
        }
    }

    public static void printNudgeLocalNotSetError() {
        // Prints nothing until nudgeLocalNotSetError has recorded a host.
        if(!getLocalNotSetError().isEmpty()) {
            STDOUT_LOGGER.warn(String.format("Unable to access a private domain: %s . Set the following config in your browserstack.yml file: \n----------- \n browserstackLocal: true \n-----------", getLocalNotSetError()));
            LOGGER.warn(String.format("Unable to access a private domain: %s . Set the following config in your browserstack.yml file: \n----------- \n browserstackLocal: true \n-----------", getLocalNotSetError()));
        }
    }

    public static boolean makePath(String path) {
        try {
            // Returns true whenever no exception is thrown, even if mkdirs reports failure, so
            // true does not prove the directory now exists.
            if(!(new java.io.File(path)).exists()) {
                (new java.io.File(path)).mkdirs();
            }
            return true;
        } catch (java.lang.Throwable e) {
            return false;
        }
    }

    public static void writeJsonObjectToFile(File file, String key, HashMap identifierMap, JSONObject jsonObject) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // The map is stored into the given JSONObject, changing the caller's object, and the whole
        // object is then serialized with Jackson, replacing the file content.
        jsonObject.put(key, identifierMap);
        mapper.writeValue(file, jsonObject);
    }

    public static JSONObject getCiInfo() {
        JSONObject ci_info_data = new JSONObject();
        Map<String, String> env = System.getenv();
        // Branches are tried in this order and the first match wins, so an environment that
        // satisfies two markers is reported as the earlier one; each match fills name, build_url,
        // job_name and build_number, some of them with null.
        if (env.get("JENKINS_URL") != null && env.get("JENKINS_URL").getClass().getSimpleName().equals("String") && env.get("JENKINS_URL").length() > 0 || env.get("JENKINS_HOME") != null && env.get("JENKINS_HOME").getClass().getSimpleName().equals("String") && env.get("JENKINS_HOME").length() > 0) {
            ci_info_data.put("name", "Jenkins");
            ci_info_data.put("build_url", env.get("BUILD_URL"));
            ci_info_data.put("job_name", env.get("JOB_NAME"));
            ci_info_data.put("build_number", env.get("BUILD_NUMBER"));
        } else if (env.get("CI") != null && (env.get("CI").equals("true")) && ((env.get("CIRCLECI") != null) && (env.get("CIRCLECI").equals("true")))) {
            ci_info_data.put("name", "CircleCI");
            ci_info_data.put("build_url", env.get("CIRCLE_BUILD_URL"));
            ci_info_data.put("job_name", env.get("CIRCLE_JOB"));
            ci_info_data.put("build_number", env.get("CIRCLE_BUILD_NUM"));
        } else if (env.get("CI") != null && (env.get("CI").equals("true")) && ((env.get("TRAVIS") != null) && (env.get("TRAVIS").equals("true")))) {
            ci_info_data.put("name", "Travis CI");
            ci_info_data.put("build_url", env.get("TRAVIS_BUILD_WEB_URL"));
            ci_info_data.put("job_name", env.get("TRAVIS_JOB_NAME"));
            ci_info_data.put("build_number", env.get("TRAVIS_BUILD_NUMBER"));
        } else if (env.get("CI") != null && (env.get("CI").equals("true")) && ((env.get("CI_NAME") != null) && (env.get("CI_NAME").equals("codeship")))) {
            ci_info_data.put("name", "Codeship");
            ci_info_data.put("build_url", null);
            ci_info_data.put("job_name", null);
            ci_info_data.put("build_number", null);
        } else if ((env.get("BITBUCKET_BRANCH") != null) && (env.get("BITBUCKET_COMMIT") != null)) {
            ci_info_data.put("name", "Bitbucket");
            ci_info_data.put("build_url", env.get("BITBUCKET_GIT_HTTP_ORIGIN"));
            ci_info_data.put("job_name", null);
            ci_info_data.put("build_number", env.get("BITBUCKET_BUILD_NUMBER"));
        } else if (env.get("CI") != null && (env.get("CI").equals("true")) && ((env.get("DRONE") != null) && (env.get("DRONE").equals("true")))) {
            ci_info_data.put("name", "Drone");
            ci_info_data.put("build_url", env.get("DRONE_BUILD_LINK"));
            ci_info_data.put("job_name", null);
            ci_info_data.put("build_number", env.get("DRONE_BUILD_NUMBER"));
        } else if (env.get("CI") != null && (env.get("CI").equals("true")) && ((env.get("SEMAPHORE") != null) && (env.get("SEMAPHORE").equals("true")))) {
            ci_info_data.put("name", "Semaphore");
            ci_info_data.put("build_url", env.get("SEMAPHORE_ORGANIZATION_URL"));
            ci_info_data.put("job_name", env.get("SEMAPHORE_JOB_NAME"));
            ci_info_data.put("build_number", env.get("SEMAPHORE_JOB_ID"));
        } else if (env.get("CI") != null && (env.get("CI").equals("true")) && ((env.get("GITLAB_CI") != null) && (env.get("GITLAB_CI").equals("true")))) {
            ci_info_data.put("name", "GitLab");
            ci_info_data.put("build_url", env.get("CI_JOB_URL"));
            ci_info_data.put("job_name", env.get("CI_JOB_NAME"));
            ci_info_data.put("build_number", env.get("CI_JOB_ID"));
        } else if (env.get("CI") != null && (env.get("CI").equals("true")) && ((env.get("BUILDKITE") != null) && (env.get("BUILDKITE").equals("true")))) {
            ci_info_data.put("name", "Buildkite");
            ci_info_data.put("build_url", env.get("BUILDKITE_BUILD_URL"));
            // The label is preferred; the pipeline name is used only when the label is unset.
            ci_info_data.put("job_name", env.get("BUILDKITE_LABEL") != null ? env.get("BUILDKITE_LABEL") : env.get("BUILDKITE_PIPELINE_NAME"));
            ci_info_data.put("build_number", env.get("BUILDKITE_BUILD_NUMBER"));
        } else if (env.get("TF_BUILD") != null && (env.get("TF_BUILD").equals("True"))) {
            ci_info_data.put("name", "Visual Studio Team Services");
            // The build URL is the plain concatenation of two variables, so a missing one appears
            // as the text null.
            ci_info_data.put("build_url", env.get("SYSTEM_TEAMFOUNDATIONSERVERURI") + env.get("SYSTEM_TEAMPROJECTID"));
            ci_info_data.put("job_name", env.get("SYSTEM_DEFINITIONID"));
            ci_info_data.put("build_number", env.get("BUILD_BUILDID"));
        } else if (env.get("APPVEYOR") != null && (env.get("APPVEYOR").equalsIgnoreCase("true"))) {
            ci_info_data.put("name", "Appveyor");
            ci_info_data.put("build_url", env.get("APPVEYOR_URL")  + "/project/" + env.get("APPVEYOR_ACCOUNT_NAME") + "/" + env.get("APPVEYOR_PROJECT_SLUG") + "/builds/" + env.get("APPVEYOR_BUILD_ID"));
            ci_info_data.put("job_name", env.get("APPVEYOR_JOB_NAME"));
            ci_info_data.put("build_number", env.get("APPVEYOR_BUILD_NUMBER"));
        } else if (env.get("AZURE_HTTP_USER_AGENT") != null && env.get("TF_BUILD") != null) {
            ci_info_data.put("name", "Azure CI");
            ci_info_data.put("build_url", env.get("SYSTEM_TEAMFOUNDATIONSERVERURI") + env.get("SYSTEM_TEAMPROJECT") + "/" + "_build/results?buildId=" + env.get("BUILD_BUILDID"));
            ci_info_data.put("job_name", env.get("BUILD_BUILDID"));
            ci_info_data.put("build_number", env.get("BUILD_BUILDID"));
        } else if (env.containsKey("CODEBUILD_BUILD_ID") || env.containsKey("CODEBUILD_RESOLVED_SOURCE_VERSION") || env.containsKey("CODEBUILD_SOURCE_VERSION")) {
            ci_info_data.put("name", "AWS CodeBuild");
            ci_info_data.put("build_url", env.get("CODEBUILD_PUBLIC_BUILD_URL"));
            ci_info_data.put("job_name", env.get("CODEBUILD_BUILD_ID"));
            ci_info_data.put("build_number", env.get("CODEBUILD_BUILD_ID"));
        } else if (env.get("bamboo_buildNumber") != null) {
            ci_info_data.put("name", "Bamboo");
            ci_info_data.put("build_url", env.get("bamboo_buildResultsUrl"));
            ci_info_data.put("job_name", env.get("bamboo_shortJobName"));
            ci_info_data.put("build_number", env.get("bamboo_buildNumber"));
        } else if (env.containsKey("WERCKER") || env.containsKey("WERCKER_MAIN_PIPELINE_STARTED")) {
            ci_info_data.put("name", "Wercker");
            ci_info_data.put("build_url", env.get("WERCKER_BUILD_URL"));
            ci_info_data.put("job_name", env.containsKey("WERCKER_MAIN_PIPELINE_STARTED") ? "Main Pipeline" : null);
            ci_info_data.put("build_number", env.get("WERCKER_GIT_COMMIT"));
        } else {
            // Reached only when no earlier branch matched; if none of these match either, the
            // returned object is empty.
            if (env.containsKey("GCP_PROJECT") || env.containsKey("GCLOUD_PROJECT") || env.containsKey("GOOGLE_CLOUD_PROJECT")) {
                ci_info_data.put("name", "Google Cloud");
                ci_info_data.put("build_url", null);
                ci_info_data.put("job_name", env.get("PROJECT_ID"));
                ci_info_data.put("build_number", env.get("BUILD_ID"));
            } else if (env.containsKey("SHIPPABLE")) {
                ci_info_data.put("name", "Shippable");
                ci_info_data.put("build_url", env.get("SHIPPABLE_BUILD_URL"));
                ci_info_data.put("job_name", env.containsKey("SHIPPABLE_JOB_ID") ? "Job #" + env.get("SHIPPABLE_JOB_ID") : null);
                ci_info_data.put("build_number", env.get("SHIPPABLE_BUILD_NUMBER"));
            } else if (env.get("NETLIFY") != null && (env.get("NETLIFY").equalsIgnoreCase("true"))) {
                ci_info_data.put("name", "Netlify");
                ci_info_data.put("build_url", env.get("DEPLOY_URL"));
                ci_info_data.put("job_name", env.get("SITE_NAME"));
                ci_info_data.put("build_number", env.get("BUILD_ID"));
            } else if (env.get("GITHUB_ACTIONS") != null && (env.get("GITHUB_ACTIONS").equalsIgnoreCase("true"))) {
                ci_info_data.put("name", "GitHub Actions");
                ci_info_data.put("build_url", env.get("GITHUB_SERVER_URL") + "/" + env.get("GITHUB_REPOSITORY") + "/actions/runs/" + env.get("GITHUB_RUN_ID"));
                ci_info_data.put("job_name", env.get("GITHUB_WORKFLOW"));
                ci_info_data.put("build_number", env.get("GITHUB_RUN_ID"));
            } else if ("true".equals(env.get("CI")) && "1".equals(env.get("VERCEL"))) {
                ci_info_data.put("name", "Vercel");
                ci_info_data.put("build_url", "http://" + env.get("VERCEL_URL"));
                ci_info_data.put("job_name", null);
                ci_info_data.put("build_number", null);
            } else if (env.get("TEAMCITY_VERSION") != null) {
                ci_info_data.put("name", "Teamcity");
                ci_info_data.put("build_url", null);
                ci_info_data.put("job_name", null);
                ci_info_data.put("build_number", env.get("BUILD_NUMBER"));
            } else if (env.containsKey("CONCOURSE") || env.containsKey("CONCOURSE_URL") || env.containsKey("CONCOURSE_USERNAME") || env.containsKey("CONCOURSE_TEAM")) {
                ci_info_data.put("name", "Concourse");
                ci_info_data.put("build_url", null);
                ci_info_data.put("job_name", env.containsKey("BUILD_JOB_NAME") ? env.get("BUILD_JOB_NAME") : null);
                ci_info_data.put("build_number", env.containsKey("BUILD_ID") ? env.get("BUILD_ID") : null);
            } else if (env.get("GO_JOB_NAME") != null) {
                ci_info_data.put("name", "GoCD");
                ci_info_data.put("build_url", null);
                ci_info_data.put("job_name", env.get("GO_JOB_NAME"));
                ci_info_data.put("build_number", env.get("GO_PIPELINE_COUNTER"));
            } else if (env.get("CF_BUILD_ID") != null) {
                ci_info_data.put("name", "CodeFresh");
                ci_info_data.put("build_url", env.get("CF_BUILD_URL"));
                ci_info_data.put("job_name", env.get("CF_PIPELINE_NAME"));
                ci_info_data.put("build_number", env.get("CF_BUILD_ID"));
            }
        }
        return ci_info_data;
    }

    public static Boolean checkIfCapAllowedAtRoot(String capabilityKey){
        String rootLevelRegex = "^[\\w-]+:.*$";
        // True for vendor-prefixed keys of the form word:anything, e.g. bstack:options, or for
        // keys in the W3C allowed list; every other key returns false.
        if(Pattern.matches(rootLevelRegex, capabilityKey) || Arrays.asList(Constants.SELENIUM_W3C_ALLOWED_CAPS).contains(capabilityKey)){
            return true;
        }
        else return false;
    }

    public static File getBrowserStackYmlFile(HashMap<String, String> cliConfig) {
        try {
            // Search order: the browserstack.config CLI key, then browserstackconfigfile, then the
            // BROWSERSTACK_CONFIG_FILE property or variable, then a walk up from the user
            // directory.
            if (cliConfig.containsKey("browserstack.config")) {
                browserStackYmlFile = new File(cliConfig.get("browserstack.config"));
            } else if (cliConfig.containsKey("browserstackconfigfile")) {
                browserStackYmlFile = new File(cliConfig.get("browserstackconfigfile"));
            }

            // Also reached with neither CLI key, in which case the cached file from an earlier
            // call or from setBrowserStackYmlFile is returned if it still exists.
            if (browserStackYmlFile != null && browserStackYmlFile.exists()) {
                LOGGER.info(String.format("BrowserStack Yml Detected : %s", browserStackYmlFile.getAbsolutePath()));
                return browserStackYmlFile;
            }

            // The system property wins over the environment variable; a path that does not exist
            // is logged and the search falls through to the directory walk.
            String browserStackYmlEnvPath = System.getProperty("BROWSERSTACK_CONFIG_FILE") != null ? System.getProperty("BROWSERSTACK_CONFIG_FILE") : System.getenv("BROWSERSTACK_CONFIG_FILE");
            if (browserStackYmlEnvPath != null) {
                browserStackYmlFile = new File(browserStackYmlEnvPath);
                if (browserStackYmlFile != null && browserStackYmlFile.exists()) {
                    LOGGER.info(String.format("BrowserStack Yml Detected : %s", browserStackYmlFile.getAbsolutePath()));
                    return browserStackYmlFile;
                } else {
                    LOGGER.error(String.format("Not able to resolve Yml Path %s, falling back to default browserstack.yml file", browserStackYmlFile.getAbsolutePath()));
                }
            }

            String directoryPath = JavaProperties.getUserDir();
            // Each directory is checked for browserstack.yaml first and then browserstack.yml,
            // moving to the parent until one exists or the root has been checked.
            while ((browserStackYmlFile == null || !browserStackYmlFile.exists()) && directoryPath != null) {
                browserStackYmlFile = new File(directoryPath + "/browserstack.yaml");
                if (!browserStackYmlFile.exists()) {
                    browserStackYmlFile = new File(directoryPath + "/browserstack.yml");
                }

                directoryPath = new File(directoryPath).getParent();
            }
            // When nothing is found the loop ends on the root's browserstack.yml candidate, which
            // is returned even though it does not exist, so callers need to check exists().
            LOGGER.info(String.format("BrowserStack Yml Detected : %s", browserStackYmlFile.getAbsolutePath()));
            return browserStackYmlFile;

        } catch (java.lang.Throwable e) {
            LOGGER.error(String.format("Error in getting config file - %s.", e));
        }
        // Null is returned only after an exception, e.g. when the user directory is unknown and no
        // earlier candidate was set.
        return null;
    }

    public static void setBrowserStackYmlFile(File browserStackYmlFile) {
        UtilityMethods.browserStackYmlFile = browserStackYmlFile;
    }

    public static  String getPlatformStringFromConfig(String platformIndex) {
        String threadName = Thread.currentThread().getName();
        try {
            // An empty index is taken from the thread name suffix after the last @.
            if (platformIndex.isEmpty()) {
                platformIndex = getPlatformIndex();
            }

            // The index must parse as an integer and name an existing platform; parse errors or an
            // out-of-range index are caught and logged.
            if (!platformIndex.isEmpty() && BrowserStackConfig.getInstance() != null
                && BrowserStackConfig.getInstance().getPlatforms() != null
                && BrowserStackConfig.getInstance().getPlatforms().get(Integer.parseInt(platformIndex)) != null) {

                return BrowserStackConfig.getInstance().getPlatforms().get(Integer.parseInt(platformIndex)).getPlatformString();
            }
        } catch (Throwable e) {
            LOGGER.error(String.format("Exception occurred while %s - %s", "fetching Platform string for reporter", e));
        }

        // Falls back to the thread name whenever no platform string could be found.
        return threadName;
    }

    public static String getPlatformIndex() {
        String threadName = Thread.currentThread().getName();
        // e.g. thread name worker@2 gives 2, while a name without @ gives the empty string.
        String[] splittedArray = threadName.split("@");
        if (splittedArray.length > 1) {
            return splittedArray[splittedArray.length - 1];
        }
        return "";
    }

    public static boolean checkNudgeLocalError(String err) {
        // True when the error text contains any entry of the nudge list as a substring; null gives
        // false.
        if (err != null && Arrays.stream(Constants.NUDGE_LOCAL_ERROR_LIST).anyMatch(errorPart -> err.contains(errorPart))) {
            return true;
        }
        return false;
    }

    public static void quitAllActiveWebDrivers() {
        HashMap<Integer, TestNgCurrentRemoteWebdriver> activeDrivers = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap();
        // Quits every driver stored in the thread-keyed driver map, in map order.
        activeDrivers.forEach((threadId, driver) -> driver.quitWebDriver());
    }

    public static Integer getRunningPlatformIndex() {
        try {
            // A platformIndex environment variable wins over the system property of the same name.
            String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex"): System.getProperty("platformIndex");
            if (platformIndex != null) {
                return Integer.valueOf(platformIndex);
            }

            String threadName=Thread.currentThread().getName();
            // Otherwise the index is the text after the last @ in the thread name.
            String[] threadSplit = threadName.split("[@]");

            String sessionCount = threadSplit[threadSplit.length-1];

            String sessionName=Thread.currentThread().getName();

            Integer platformCount = 0;

            // A name without @ splits into just itself, which is detected here and mapped to
            // platform 0.
            if(sessionName.equals(sessionCount)) {
                return platformCount;
            }
            return  Integer.valueOf(sessionCount);
        } catch (Throwable e) {
            // Any non-numeric value, from the variable or from the thread name, also gives 0.
            return 0;
        }

    }
    /**
     * Return stack trace of throwable
     * @param throwable
     * @return stack trace as string
     */
    public static String getStackTraceAsString(Throwable throwable) {
        try {
            StringWriter stringWriter = new StringWriter();
            // A null throwable makes this call throw, which lands in the catch and returns the
            // empty string.
            throwable.printStackTrace(new PrintWriter(stringWriter));
            return stringWriter.toString();
        } catch (Throwable e) {
            return throwable != null ? throwable.toString() : "";
        }
    }

    public static String getSystemIndependentPath(String... pathKeys) {
        // e.g. a, b and c become a/b/c where the separator is a slash.
        return String.join(File.separator, pathKeys);
    }

    public static String getStaticBuildName(BrowserStackConfig bsConfig) {
        // The default is the name of the current working directory.
        String defaultBuildName =  String.valueOf(Paths.get("").toAbsolutePath().getFileName());
        if (bsConfig.getCapabilities() != null) {
            // build takes priority over buildName here, the reverse of the order used in
            // getBuildDetails.
            if (bsConfig.getCapabilities().get("build") != null) {
                defaultBuildName = bsConfig.getCapabilities().get("build").toString();
            } else if (bsConfig.getCapabilities().get("buildName") != null) {
                defaultBuildName = bsConfig.getCapabilities().get("buildName").toString();
            }
        }

        String buildNameYml = bsConfig.getBuildNameYml();
        try {
            // The yml build name replaces the default only when the plugin-invoked flag is true,
            // the default equals BUILD_TAG, BROWSERSTACK_BUILD_NAME equals BUILD_TAG and the yml
            // name is set.
            if(System.getenv("BROWSERSTACK_PLUGIN_INVOKED") != null && System.getenv("BROWSERSTACK_PLUGIN_INVOKED").equals("true")){
                if (defaultBuildName.equals(System.getenv("BUILD_TAG"))) {
                    if(System.getenv("BROWSERSTACK_BUILD_NAME").equals(System.getenv("BUILD_TAG")) && buildNameYml != null ){
                        return buildNameYml;
                    }
                }
            }
        } catch (Throwable e) {
            // If BROWSERSTACK_BUILD_NAME is unset, its equals call throws and the default name is
            // returned.
            return defaultBuildName;
        }

        return defaultBuildName;
    }

    /**
     * @param cmdCommand (Shell command to be run)
     * @return error output if any, else standard output, or SHELL_EXECUTE_ERROR on failure
     */
    public static String runShellCommand(String workingDir, String cmdCommand) {
        try {
            // Runtime.exec splits the string on whitespace and starts the program directly,
            // without a shell.
            final Process proc = Runtime.getRuntime().exec(cmdCommand);
            // Waits at most five seconds and then destroys the process; any output already
            // produced is still read below.
            if(!proc.waitFor(5, TimeUnit.SECONDS)) {
                proc.destroy();
            }
            BufferedReader stdInput = new BufferedReader(new
                    InputStreamReader(proc.getInputStream()));

            BufferedReader stdError = new BufferedReader(new
                    InputStreamReader(proc.getErrorStream()));

            // read the output from the command
            String s = null;
            StringBuilder successBuilder = new StringBuilder();
            // Lines are appended without their line breaks, so multi-line output becomes one
            // string.
            while ((s = stdInput.readLine()) != null) {
                successBuilder.append(s);
            }

            // read any errors from the attempted command
            StringBuilder failureBuilder = new StringBuilder();
            while ((s = stdError.readLine()) != null) {
                failureBuilder.append(s);
            }
            // Any text on standard error is returned in place of standard output, so error text
            // and a normal result come back in the same form.
            return failureBuilder.length() > 0 ? failureBuilder.toString() : successBuilder.toString();
        }
        catch (Throwable e) {
            return SHELL_EXECUTE_ERROR;
        }
    }

    private static String getGitInfoShellCommand() {
        // The joined format is the placeholders separated by the split string, ending with one
        // trailing separator from the last empty entry.
        String formatString = String.join(gitSplitCharacter, prettyFormat);

        return "git log -1 --pretty=format:\""+ formatString +'"';
    }
    private static void fetchGitInfoFromShell(String gitConfigPath, JSONObject gitInfoData) {
        try {
            // An exception during exec gives the sentinel and leaves gitInfoData untouched.
            String shellExecResponse = runShellCommand(gitConfigPath, getGitInfoShellCommand());
            if (shellExecResponse.equals(SHELL_EXECUTE_ERROR)) {
                return;
            }

            // Fields are read by their position in prettyFormat: 0 abbreviated hash, 1 full hash,
            // 2 subject, 7 author name, 9 committer name; output with too few fields throws and is
            // ignored by the catch, possibly after some keys were already written.
            String[] res = shellExecResponse.split(gitSplitCharacter);
            gitInfoData.put("sha", res[1]);
            gitInfoData.put("short_sha", res[0]);
            gitInfoData.put("commit_message", res[2]);

            gitInfoData.put("committer", res[9]);
            gitInfoData.put("author", res[7]);
        } catch (Throwable e) {
            return;
        }
    }

    public static JSONObject getGitInfo(){
        JSONObject git_info_data = new JSONObject();
        // Searches upward from the normalized working directory for the folder that holds .git.
        String git_config_path = findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());

        if (git_config_path != null) {
            // Both git dir keys hold the folder containing .git, not the .git path itself.
            git_info_data.put("name", "git");
            git_info_data.put("common_git_dir", git_config_path);
            git_info_data.put("worktree_git_dir", git_config_path);

            FileRepositoryBuilder builder = new FileRepositoryBuilder();
            // The repository is built from that folder's .git and closed by try-with-resources.
            try(Repository repository = builder.setGitDir(new File(git_config_path + fileSeparator + ".git"))
                    .readEnvironment()
                    .findGitDir()
                    .build()) {
                try {
                    // The branch is the last segment of the full ref, e.g. refs/heads/feature
                    // gives feature.
                    List branch_data = Arrays.asList(repository.getFullBranch().split("/"));
                    git_info_data.put("branch", branch_data.get(branch_data.size() - 1));

                    Ref head = repository.exactRef(repository.getFullBranch());
                    git_info_data.put("sha", head.getObjectId().getName());
                    // The short sha is the first seven hex digits of the full commit id.
                    git_info_data.put("short_sha", git_info_data.get("sha").toString().substring(0, 7));

                    RevCommit commit = null;
                    try (RevWalk walk = new RevWalk(repository)) {
                        commit = walk.parseCommit(head.getObjectId());
                        walk.dispose();
                    }
                    if (commit != null) {
                        git_info_data.put("commit_message", commit.getFullMessage());

                        PersonIdent cCommitter = commit.getCommitterIdent();
                        // The email is preferred, and the name is used only when the email is
                        // null.
                        git_info_data.put("committer", cCommitter.getEmailAddress() != null ? cCommitter.getEmailAddress() : cCommitter.getName());

                        PersonIdent cAuthor = commit.getAuthorIdent();
                        git_info_data.put("author", cAuthor.getEmailAddress() != null ? cAuthor.getEmailAddress() : cAuthor.getName());

                    }
                } catch (Throwable e) {
                    // Any failure in the block above, such as a missing ref, switches to the git
                    // command line to fill the same commit keys.
                    fetchGitInfoFromShell(git_config_path, git_info_data);
                }

                // Remotes are read from the repository config, one object with name and url per
                // remote section.
                Config storedConfig = repository.getConfig();
                Set<String> remotes = storedConfig.getSubsections("remote");
                ArrayList<JSONObject> remotes_arr = new ArrayList<JSONObject>();
                for (String remoteName : remotes) {
                    String url = storedConfig.getString("remote", remoteName, "url");
                    JSONObject remote = new JSONObject();
                    remote.put("name", remoteName);
                    remote.put("url", url);
                    remotes_arr.add(remote);
                }
                git_info_data.put("remotes", remotes_arr);
                // Tag fields are always present but set to null.
                git_info_data.put("tag", null);
                git_info_data.put("last_tag", null);
            } catch (IOException e) {
                // Only IOException from building or closing the repository is caught here; it goes
                // to the observability debug log and the partly filled object is still returned.
                LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in populating version control data : " +getStackTraceAsString(e) + "\n", false, true);
            }
        }
        return git_info_data;
    }

    public static String findGitConfigPath(String current_path_string){
        // Returns null at the empty string or the bare separator, which is where walking up the
        // path ends.
        if(!current_path_string.equals("") && !current_path_string.equals(fileSeparator) && current_path_string != null){
                Path current_path = java.nio.file.Paths.get(current_path_string + fileSeparator + ".git");
            if (!java.nio.file.Files.exists(current_path)){
                // Drops the last path component and recurses, e.g. /home/u/proj checks
                // /home/u/proj/.git, then /home/u, then /home; /home splits into an empty leading
                // element, so the next call gets the empty string and returns null.
                String[] splitArray = current_path_string.split(fileSeparatorRegex);
                String stringAfterJoining = Arrays.stream(splitArray)
                        .limit(splitArray.length - 1)
                        .collect(Collectors.joining(fileSeparator));
                return findGitConfigPath(stringAfterJoining);
            }
            else {
                return current_path_string;
            }
        }
        else {
            return null;
        }
    }
    public static String findFileMatcher(String currPath, String testClassName) {
        try {
            LOGGER.debug("[findFileMatcher] Current Path is :: {}, TestClass :: {}", currPath, testClassName);
            boolean recursive = true;
            // Lists every file under currPath recursively, with no extension filter.
            Collection files = FileUtils.listFiles(new File(currPath), null, recursive);

            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                File file = (File) iterator.next();
                String absPath = file.getAbsolutePath();
                // Paths under the compiled-output folders are skipped, so matches come only from
                // other folders such as sources.
                if (absPath.contains("bin" + fileSeparator +"test") || absPath.contains("build" + fileSeparator + "classes") || absPath.contains("target" + fileSeparator + "test-classes")) {
                    continue;
                }
                // The first path containing the class name as a substring wins, in listing order,
                // so a short name can match a longer one, e.g. Login matches LoginTest.
                if (absPath.contains(testClassName)) {
                    return absPath;
                }
            }
        } catch (Throwable e){
            LOGGER.debug(String.format("[findFileMatcher] Unable to find file. Error - %s", getStackTraceAsString(e)));
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in fetching filepath with error : " +getStackTraceAsString(e) + "\n", false, true);
        }
        // Null when nothing matches or the listing fails.
        return null;
    }
    public static void mergeReporterFiles(boolean isTestNG) throws Exception {
        // Map layout: reporter type, then report name, then a list whose first entry is the merged
        // output file and whose later entries are the per-thread part files.
        HashMap<String, Map<String, ArrayList<String>>> reportersMap = new HashMap<>();
        String classPath = JavaProperties.getClassPath();

        String platformIndexSeparator = "@";
        // TestNG uses the in-memory map from setReportersMap with @ before the platform index in
        // part names; other runs rebuild the map from data files and use a hyphen.
        if (isTestNG) {
            reportersMap = UtilityMethods.getReportersMap();
        } else {
            reportersMap = createReporterMapFiles();
            platformIndexSeparator =  "-";
        }

        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        if (!reportersMap.isEmpty()) {
            for (Map.Entry<String, Map<String, ArrayList<String>>> entry : reportersMap.entrySet()) {
                // JSON parts are parsed and combined into one array rather than byte-joined, since
                // concatenated arrays would not form valid JSON.
                if (entry.getKey().equalsIgnoreCase("json") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    for (Map.Entry<String, ArrayList<String>> reportEntry  : entry.getValue().entrySet()) {
                        ArrayList<String> value = reportEntry.getValue();
                        PrintWriter printWriter = null;
                        JSONArray mergedReporterArray = new JSONArray();
                        try {
                            // Opening the FileWriter truncates the output file before any part is
                            // read.
                            File file = new File(value.get(0));
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            printWriter = new PrintWriter(new FileWriter(file));

                            // Parts start at index 1, because index 0 is the output file itself.
                            for (int i = 1; i < value.size(); i++) {
                                Path path = Paths.get(value.get(i));
                                // A part that can't be read or placed is logged and kept on disk,
                                // and the other parts are still merged.
                                try {
                                    JSONParser parser = new JSONParser();
                                    JSONArray reporterArray = (JSONArray) parser.parse(new FileReader(value.get(i)));

                                    for (Object reporterObject : reporterArray) {
                                        // The platform index is the second piece of the part's
                                        // base name, e.g. report-2.json with a hyphen gives
                                        // report-2 and then 2; the platform key is added to each
                                        // element only if absent.
                                        String[] fileNameArray = getFileName(value.get(i), FilenameUtils.getExtension(value.get(i))).split(platformIndexSeparator);
                                        if (browserStackConfig != null && browserStackConfig.getPlatforms() != null) {
                                            ((JSONObject)reporterObject).putIfAbsent("platform", browserStackConfig.getPlatforms().get(Integer.parseInt(fileNameArray[1])).getPlatformString());
                                        }
                                    }

                                    mergedReporterArray.addAll(reporterArray);
                                } catch (Exception e) {
                                    LOGGER.debug(String.format("Failed to merge report file %s: %s", value.get(i), e));
                                    continue;
                                }
                                try {
                                    java.nio.file.Files.deleteIfExists(path);
                                } catch (Throwable e) {
                                    LOGGER.debug(String.format("Failed to delete test specific log files %s", e));
                                }
                            }

                            // The merged array is written once after all parts; if an exception
                            // stops the loop earlier, the truncated output stays empty.
                            printWriter.write(mergedReporterArray.toString());
                        } catch (Exception e) {
                        } finally {
                            if (printWriter != null) {
                                printWriter.close();
                            }
                        }
                    }

                } else if (entry.getKey().equalsIgnoreCase("pretty")) {
                      // Pretty, rerun and message outputs are merged by appending raw bytes
                      // through mergeSingleReporterFiles.
                      mergeReporterFiles(entry);
                } else if (entry.getKey().equalsIgnoreCase("html")) {
                    // HTML parts are merged only when cucumber-core is not at or below 5.7.0; an
                    // unknown version comes back from getJarVersion as the empty string, which
                    // isComparableVersionSmall treats as not small, so merging still runs.
                    if (!UtilityMethods.isComparableVersionSmall(UtilityMethods.getJarVersion(classPath, "cucumber-core"), "5.7.0")) {
                        for (Map.Entry<String, ArrayList<String>> reportEntry  : entry.getValue().entrySet()) {
                            ArrayList<String> value = reportEntry.getValue();
                            File file = new File(value.get(0));
                            try {
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                // The first part, at index 1, becomes the base document; a list
                                // with no parts makes get(1) throw, and the catch skips this
                                // report.
                                File firstThreadFile = new File(value.get(1));
                                Document mergedHtmlDoc = prependPlatformHeading(firstThreadFile, value.get(1), platformIndexSeparator);

                                for (int i = 2; i < value.size(); i++) {
                                    File inputFile = new File(value.get(i));

                                    String fileString = new String(java.nio.file.Files.readAllBytes(inputFile.toPath()));
                                    // Each later part gets its content div and the matching
                                    // getElementById lookup renamed to content plus its index,
                                    // e.g. content2, so the appended documents do not share one
                                    // id.
                                    String replaceWith = "content" + i;
                                    String finalFileContent = fileString.replace("getElementById(\"content\")", "getElementById(\"" + replaceWith + "\")");
                                    finalFileContent = finalFileContent.replace("<div id=\"content\">", "<div id=\"" + replaceWith + "\">");

                                    // The renamed text is written back to the part file before
                                    // jsoup parses that file from disk.
                                    try (PrintWriter printWriter = new PrintWriter(new FileWriter(inputFile))) {
                                        printWriter.write(finalFileContent);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                    Document htmlDoc = prependPlatformHeading(inputFile, value.get(i), platformIndexSeparator);

                                    // Each part's whole document text, with its heading already
                                    // prepended, is appended to the base body in list order.
                                    mergedHtmlDoc.body().append(htmlDoc.toString());
                                }

                                try (PrintWriter printWriter = new PrintWriter(new FileWriter(file))) {
                                    // Every min-height:100vh in the merged output becomes 60vh, so
                                    // each stacked section takes less than a full viewport height.
                                    String fileContent = String.valueOf(mergedHtmlDoc).replace("min-height:100vh", "min-height:60vh");
                                    printWriter.write(fileContent);
                                } catch (Exception e) {}

                            } catch (Exception e) {}
                        }
                    }
                } else if (entry.getKey().equalsIgnoreCase("rerun")) {
                    mergeReporterFiles(entry);
                } else if (entry.getKey().equalsIgnoreCase("message")) {
                    mergeReporterFiles(entry);
                }
            }
        }
    }

    private static HashMap<String, Map<String, ArrayList<String>>> createReporterMapFiles() {
        HashMap<String, Map<String, ArrayList<String>>> reporterMap = new HashMap<>();
        // The directory path comes from the browserStackDataFile property or variable; each
        // regular file in it is one JSON object in the same nested layout as the reporter map.
        String browserStackDataFile = UtilityMethods.getPropertyfromEnvOrSystem("browserStackDataFile");
        File browserStackDataFileDir = new File(browserStackDataFile);
        File[] browserStackDataFiles = browserStackDataFileDir.listFiles();

        JSONParser jsonParser = new JSONParser();

        for (File browserstackData : browserStackDataFiles) {
            if (browserstackData.isFile()) {
                try {
                    JSONObject fileReportData = (JSONObject) jsonParser.parse(new FileReader(browserstackData));

                    // Jackson converts the JSON text into nested maps and lists matching that
                    // layout.
                    HashMap<String, Map<String, ArrayList<String>>> tempReporterMap = new ObjectMapper().readValue(fileReportData.toJSONString(), reporterMap.getClass());

                    // merge both the hashmaps
                    tempReporterMap.forEach((k, childMap) -> {
                        if (!reporterMap.containsKey(k)) {
                            HashMap<String, ArrayList<String>> entryMap = new HashMap<>();
                            reporterMap.put(k, entryMap);
                        }
                        childMap.forEach((name, v) -> {
                            if (!reporterMap.get(k).containsKey(name)) {
                                reporterMap.get(k).put(name, new ArrayList<>());
                            }
                            v.forEach(reporterFileName -> {
                                // A prefix of the reporter type and a colon, such as json:, is
                                // stripped, and a path already in the list is not added again, so
                                // several data files naming the same output merge into one list in
                                // first-seen order.
                                String reportName = reporterFileName.replace(k + ":", "");
                                if (reporterMap.containsKey(k) && !reporterMap.get(k).get(name).contains(reportName)) {
                                    reporterMap.get(k).get(name).add(reportName);
                                }
                            });
                        });
                    });
                } catch (Throwable e) {
                    // unreadable data files are skipped silently
                }
            }
        }
        return reporterMap;
    }

    private static Document prependPlatformHeading(File inputFile , String value, String platformIndexSeparator) throws IOException {
        Document mergedHtmlDoc = Jsoup.parse(inputFile, "UTF-8");
        // The platform index is read after the same separator as for the json reporter.
        String[] fileNameArray = UtilityMethods.getFileName(value, FilenameUtils.getExtension(value)).split(platformIndexSeparator);
        // The heading shows the platform string for the parsed index; without a config or
        // platforms, the document is returned unchanged.
        if (BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().getPlatforms() != null) {
            mergedHtmlDoc.body().prepend("<h4 style=\"margin-left: 10px; font-family: sans-serif; font-size: 20px;\">" + BrowserStackConfig.getInstance().getPlatforms().get(Integer.parseInt(fileNameArray[1])).getPlatformString() + "</h4>");
        }
        // The part file is only scheduled for deletion when the JVM exits, so it stays on disk for
        // the rest of the run.
        inputFile.deleteOnExit();

        return mergedHtmlDoc;
    }

    /**
     * merge files of a reporter
     * @param rootEntry : report entries per reporter
     */
    private static void mergeReporterFiles(Map.Entry<String, Map<String, ArrayList<String>>> rootEntry) {
        for (Map.Entry<String, ArrayList<String>> entry : rootEntry.getValue().entrySet()) {
            // Each report name is merged on its own, with its own output file.
            mergeSingleReporterFiles(entry.getValue());
        }
    }

    /**
     * merge single file entries
     * @param value: merges single file array
     */
    private static void mergeSingleReporterFiles(ArrayList<String> value){
        File file = new File(value.get(0));
        OutputStream out = null;
        try{
            // newOutputStream creates or truncates the output, so the file already exists when the
            // check below runs.
            out = java.nio.file.Files.newOutputStream(file.toPath());
            if (!file.exists()) {
                file.createNewFile();
            }
            // Parts are appended in list order as raw bytes, with no separator between them.
            for (int i = 1; i < value.size() ; i++) {
                Path path = Paths.get(value.get(i));
                // A part that can't be read is logged and kept on disk, and the other parts are
                // still merged.
                byte[] reporterByteArray;
                try {
                    reporterByteArray = java.nio.file.Files.readAllBytes(path);
                } catch (IOException e) {
                    LOGGER.debug(String.format("Failed to merge report file %s: %s", value.get(i), e));
                    continue;
                }
                out.write(reporterByteArray);
                // A part is deleted only after its bytes were written to the output.
                java.nio.file.Files.deleteIfExists(path);
            }
        } catch (Exception e) {} finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
        }
    }

    public static void invokeMavenGoal() {
        try {
            String currentProcessClasspath = JavaProperties.getClassPath();
            // The reporting plugin version is looked up first with path-style coordinates, then
            // with the dotted group form if that gave the empty string.
            String mvnCucumberReportingVersion = BrowserStackJavaAgent.getDependencyJarVersion(currentProcessClasspath,UtilityMethods.getSystemIndependentPath( "net", "masterthought",
                    "maven-cucumber-reporting"),
                "net/masterthought/maven-cucumber-reporting");
            String cucumberReportingVersion = mvnCucumberReportingVersion.isEmpty() ? BrowserStackJavaAgent.getDependencyJarVersion(currentProcessClasspath,
                UtilityMethods.getSystemIndependentPath("net.masterthought", "maven-cucumber-reporting"),
                "net.masterthought/maven-cucumber-reporting") : mvnCucumberReportingVersion;
            String mavenPath = JavaProperties.getMavenPath();
            // The goal runs only with a known version and a Maven home; the base directory is the
            // user directory.
            if (cucumberReportingVersion != null && !cucumberReportingVersion.isEmpty() && !mavenPath.isEmpty()) {
                InvocationRequest request = new DefaultInvocationRequest();
                request.setBaseDirectory(new File(JavaProperties.getUserDir()));
                request.setMavenHome(new File(mavenPath));
                // The goal is group:artifact:version:generate, pinned to the version found on the
                // classpath.
                request.setGoals( Collections.singletonList(String.format("net.masterthought:maven-cucumber-reporting:%s:generate", cucumberReportingVersion) ));
                Invoker invoker = new DefaultInvoker();
                invoker.execute(request);
            }
        } catch(Throwable e) {
            LOGGER.error(String.format("Excpetion while invoking maven goal %s", e.getMessage()));
        }
    }

    public static String getModifiedSurefireReportName(String name) {
        try {
            // Appends the current platform string with its comma-separated parts joined by hyphens
            // and all spaces removed, e.g. name r and platform string A 1, B 2 give r-A1-B2; when
            // no platform is found, the thread name is used the same way.
            name += "-" + StringUtils.join(UtilityMethods.getPlatformStringFromConfig(String.valueOf(getRunningPlatformIndex())).split(", "), "-").replace(" ", "");
        } catch (Exception e) {}
        return name;
    }
    public static Integer getCurrentThreadId(){
        // Thread ids are longs; the cast keeps only the low 32 bits.
        return (int) Thread.currentThread().getId();
    }


    /**
     * Does its work only with debug capture on and a test hub UUID that is set and is not the
     * literal null; it packs the agent debug log and a redacted copy of browserstack.yml into a
     * gzipped tar in the temp directory and uploads it.
     */
    @Measured("sdk:sendlogs")
    public static void sendLogs(BrowserStackConfig config) {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // The log and yml paths are relative to the working directory, and the archive is placed
        // in the JVM temp directory.
        Path debugLogPath = Paths.get(".", "logs", "browserstack-javaagent.debug.log");
        Path logArchivePath = Paths.get(tmpDir, "bstack-logs.tar.gz");
        Path bstackyml = Paths.get(".", "browserstack.yml");

        try {
            if (config.getDebugCapture()) {
                String uuid = getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
                if (isNullOrEmpty(uuid) || "null".equals(uuid)) {
                    return;
                }
                // Only the debug log is archived, and only if it exists.
                Collection<File> filesToArchive = new ArrayList<File>() {
                    {
                        add(debugLogPath.toFile());
                    }
                }.stream().filter(File::exists).collect(Collectors.toList());

                String redacted = "";
                // A line is redacted if one of these keys appears anywhere in it, not only as the
                // key at the start.
                String[] redactKeys = new String[]{ "userName", "accessKey", "httpProxy", "httpsProxy", "customVariables", "proxyUser", "proxyPass", "localProxyUser", "localProxyPass" };
                if (bstackyml.toFile().exists()) {
                    List<String> lines = Files.readLines(new File("browserstack.yml"), Charset.defaultCharset());
                    Pattern p = Pattern.compile("^.*(" + String.join("|", redactKeys) + ").*$");
                    for (String line: lines) {
                        // Comment-only lines and empty lines are left out of the copy.
                        if (line.matches("^(\\s+)?#.*$") || line.isEmpty()) {
                            continue;
                        }
                        Matcher m = p.matcher(line);
                        if (m.find()) {
                            // The whole matching line is replaced by the captured key, a colon and
                            // [REDACTED]; because the leading .* is greedy the last key on the
                            // line is kept, and indentation is lost, e.g. '  accessKey: abc'
                            // becomes 'accessKey: [REDACTED]'.
                            redacted += m.replaceFirst("$1: [REDACTED]") + "\n";
                        } else {
                            redacted += line + "\n";
                        }
                    }
                }

                // create debug logs archive
                File outputFile = logArchivePath.toFile();
                try (OutputStream fileOut = new FileOutputStream(outputFile)) {
                    // Streams are layered file, gzip, tar; finishing and closing the tar stream
                    // also closes the gzip layer, and the file stream is closed by the try.
                    OutputStream gzo = new GzipCompressorOutputStream(fileOut);
                    ArchiveOutputStream archiveOut = new TarArchiveOutputStream(gzo);

                    for (File f: filesToArchive) {
                        // Each file entry uses the bare file name inside the archive.
                        ArchiveEntry entry = archiveOut.createArchiveEntry(f, f.getName());
                        archiveOut.putArchiveEntry(entry);
                        if (f.isFile()) {
                            try (InputStream entryStream = new FileInputStream(f)) {
                                IOUtils.copy(entryStream, archiveOut);
                            }
                        }
                        archiveOut.closeArchiveEntry();
                    }
                    // redact & adding a redacted config yml to the archive
                    if (!isNullOrEmpty(redacted)) {
                        byte[] contentBytes = redacted.getBytes(StandardCharsets.UTF_8);
                        // The redacted text is added from memory under the name browserstack.yml;
                        // the tar header needs its byte size set before the bytes are written.
                        TarArchiveEntry stringEntry = new TarArchiveEntry("browserstack.yml");
                        stringEntry.setSize(contentBytes.length);
                        archiveOut.putArchiveEntry(stringEntry);
                        archiveOut.write(contentBytes);
                        archiveOut.closeArchiveEntry();
                    }

                    archiveOut.finish();
                    archiveOut.close();
                } catch (Exception e) {
                    // Archive errors are passed to PerformanceTester and the upload is still
                    // attempted.
                    PerformanceTester.captureError(e);
                }

                // OkHTTP client
                OkHttpClient httpClient = FunnelInstrumentation.getHttpClient(config.getProxySettings());
                String credential = Credentials.basic(config.getUserName(), config.getAccessKey());

                // The multipart form carries the archive as data and the UUID as clientBuildUuid,
                // with basic credentials from the config.
                RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("data", outputFile.getName(),
                        RequestBody.create(MediaType.parse("application/x-gzip"), outputFile))
                    .addFormDataPart("clientBuildUuid", uuid)
                    .build();
                Request request = new Request.Builder().addHeader("Authorization", credential)
                    .post(requestBody)
                    .url(Constants.address("https://upload-observability.browserstack.com/client-logs/upload"))
                    .build();
                Response response = httpClient.newCall(request).execute();

                // A reply other than 200 is only logged at debug level.
                if (response.code() != 200) {
                    LOGGER.debug("unable to upload logs : " + response.code());
                }
            }
        } catch (Throwable e) {
            PerformanceTester.captureError(e);
        } finally {
            // The finally block runs on every path, including the early return and when debug
            // capture is off, so the debug log and the archive are deleted after each call.
            try {
                java.nio.file.Files.deleteIfExists(debugLogPath);
                java.nio.file.Files.deleteIfExists(logArchivePath);
            } catch (Exception _e) {}
        }
    }

    public static void logExceptionFromPatch(Throwable ex) {
        // The full stack trace text is logged at debug level with an [Error] prefix.
        String exceptionAsString = getStackTraceAsString(ex);
        printLogFromPatch(exceptionAsString);
    }

    public static void printLogFromPatch(String logString) {
        LOGGER.debug("[Error]" + logString);
    }

    public static <K extends String, V> Optional<V> getValueIfExists(Map<K, V> sourceMap, String caseInsensitiveKey) {
        // Returns the value of the first key equal to the given one ignoring case, or empty; if
        // several keys differ only in case, the map's iteration order decides which wins.
        return sourceMap
          .entrySet()
          .stream()
          .filter(s -> s.getKey().equalsIgnoreCase(caseInsensitiveKey))
          .map(Map.Entry::getValue)
          .findFirst();
    }
}
