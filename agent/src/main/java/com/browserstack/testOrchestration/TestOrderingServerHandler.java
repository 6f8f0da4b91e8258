package com.browserstack.testOrchestration;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.utils.UtilityMethods;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class TestOrderingServerHandler {

  private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestOrderingServerHandler.class);
  /**
   * Counts every response received from the result URL, successful or not, and is never reset, so
   * it accumulates across all calls on this handler.
   */
  private int apiCallCount = 0;
  private BrowserStackConfig config;
  /**
   * Both defaults are in seconds; getOrderedTestFiles multiplies them by 1000 before comparing
   * against elapsed time and before sleeping.
   */
  private long defaultTimeout = 60;
  private long defaultTimeoutInterval = 5;

  public TestOrderingServerHandler() {
    this.config = BrowserStackConfig.getInstance();
  }

  /**
   * Returns the number of times the ordered tests result URL has been polled during the session.
   *
   * @return the number of result URL calls made so far in this session.
   */
  public int getSplitTestsAPICallCount() {
    return apiCallCount;
  }

  /**
   * Extracts the path (without its leading slash) and query portion from a full URL.
   * e.g. "http://api.browserstack.com/api/v1/test_orchestration/result?uuid=abc"
   * becomes "api/v1/test_orchestration/result?uuid=abc"
   *
   * @param fullUrl the full URL returned from the split tests API
   * @return the path and query, or null if the URL is null, has no path or cannot be parsed
   */
  private static String toRelativeUrl(String fullUrl) {
    if (fullUrl == null) {
      return null;
    }
    try {
      URI uri = new URI(fullUrl);
      String path = uri.getRawPath();
      if (path == null || path.isEmpty()) {
        return null;
      }
      String query = uri.getRawQuery();
      // Only one leading slash is stripped, and the raw forms keep any percent-encoding as
      // received.
      return path.replaceFirst("^/", "") + (query != null ? "?" + query : "");
    } catch (Exception e) {
      logger.warn("[processSplitTestsResponse] Could not parse orchestration URL {}: {}", fullUrl, e.getMessage());
      return null;
    }
  }

  /**
   *  This function calls the split tests API to post the list of tests which need to be ordered
   *  and returns the JSON response of the API call's response
   * @param testFiles a list of all tests to be ordered
   * @return JSON response object of API call
   */
  public JSONObject splitTests(List<String> testFiles, String orchestrationStrategy, JSONObject orchestrationMetadata) {
    try {
      JSONObject data = new JSONObject();
      // A non-numeric node index or count throws NumberFormatException, which the catch below
      // turns into a null result.
      data.put("nodeIndex", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_NODE_INDEX", "0")));
      data.put("totalNodes", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_TOTAL_NODE_COUNT", "1")));
      data.put("projectName",config.getProjectName());
      data.put("buildName",config.getBuildName());
      data.put("buildRunIdentifier", UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_BUILD_RUN_IDENTIFIER", null));
      data.put("orchestrationStrategy", orchestrationStrategy);
      data.put("orchestrationMetadata", orchestrationMetadata != null ? orchestrationMetadata : new JSONObject());
      data.put("hostInfo", UtilityMethods.getHostInfo());
      List<JSONObject> tests = new ArrayList<>();
      for (String filePath : testFiles) {
        JSONObject test = new JSONObject();
        test.put("filePath", filePath);
        tests.add(test);
      }
      data.put("tests", tests);
      List sources = UtilityMethods.getSmartSelectionSourcesFromMetadata(orchestrationMetadata);
      if (sources != null) {
        data.put("prDetails", UtilityMethods.getBranchInformation(sources));
      } else {
        logger.debug("[splitTests] Skipped calculating prDetails");
        data.put("prDetails", new ArrayList<JSONObject>());
      }

      logger.debug("[splitTests] Sending data to test orchestration API: {}", data.toJSONString());
      JSONObject response = RequestUtils.testOrchestrationSplitTests(data);
      JSONObject receivedData = new JSONObject();
      // Defaults fill only absent or null keys. The missing-value check further down still
      // inspects the original response.
      receivedData.put("timeout", Optional.ofNullable(response.get("timeout")).orElse(defaultTimeout));
      receivedData.put("timeoutInterval",  Optional.ofNullable(response.get("timeoutInterval")).orElse(defaultTimeoutInterval));
      // A non-String resultUrl or timeoutUrl throws ClassCastException, and the whole method
      // returns null.
      receivedData.put("resultUrl",  toRelativeUrl((String) response.get("resultUrl")));
      receivedData.put("timeoutUrl", toRelativeUrl((String) response.get("timeoutUrl")));
      if (response.get("timeout") == null || response.get("timeoutInterval") == null
          || response.get("timeoutUrl") == null || response.get("resultUrl") == null) {
        logger.debug("[processSplitTestsResponse] Received null value(s) for some attributes in split tests API response");
      }
      return receivedData;
    } catch (Exception e) {
      logger.debug("[splitTests] Exception in sending test files: " + UtilityMethods.getStackTraceAsString(e));
      return null;
    }
  }

  /**
   * This function calls the getOrderedTests API and retrieves the ideal order of tests based
   * on the split tests API call response and returns the list of test files in ideal order
   *
   * @param splitTestsResponseData JSON response of Test Orchestration Split API call
   * @return list of test files in ideal order
   * @throws Exception
   */
  public ArrayList<String> getOrderedTestFiles(JSONObject splitTestsResponseData) throws Exception {
    ArrayList<String> testFiles = new ArrayList<>();
    ArrayList<JSONObject> testCases;
    try {
      logger.debug("[getOrderedTestFiles] Fetching ordered test files");
      testCases = null;
      long currentTime = System.currentTimeMillis();
      // The value must be a Long. The defaults autobox to Long, and json-simple parses integers as
      // Long.
      long responseTimeoutInterval = (long) splitTestsResponseData.getOrDefault("timeoutInterval", defaultTimeoutInterval);
      // For example, a timeout of 60 becomes 60000 ms.
      long responseTimeout = (long) splitTestsResponseData.getOrDefault("timeout", defaultTimeout) * 1000;
      String timeoutUrl = (String) splitTestsResponseData.getOrDefault("timeoutUrl", null);
      String resultUrl = (String) splitTestsResponseData.getOrDefault("resultUrl", null);

      // With neither URL there is nothing to fetch, so the caller gets null rather than an empty
      // list.
      if (resultUrl == null && timeoutUrl == null) {
        return null;
      }
      // Elapsed time is checked only before each request, so the last poll can end past the
      // timeout by one interval plus request time. With 60 s and a 5 s interval, that is roughly
      // 12 to 13 polls.
      while (resultUrl != null && (System.currentTimeMillis() - currentTime) < responseTimeout) {
        JSONObject response;
        JSONObject data = new JSONObject();
        response = RequestUtils.getTestOrchestrationOrderedTests(resultUrl, data);
        if (response.get("tests") != null)
          testCases = (ArrayList<JSONObject>) response.get("tests");
        apiCallCount++;
        if (testCases != null) {
          break;
        }
        Thread.sleep(responseTimeoutInterval * 1000);
        logger.debug("[getOrderedTestFiles] Fetching ordered tests from result URL after waiting for " + responseTimeoutInterval + " seconds.");
      }

      // The timeout URL is a single fallback request, made only when polling produced no tests.
      if (timeoutUrl != null && testCases == null) {
        JSONObject response;
        JSONObject data = new JSONObject();
        logger.debug("[getOrderedTestFiles] Fetching ordered tests from timeout URL");
        response = RequestUtils.getTestOrchestrationOrderedTests(timeoutUrl, data);
        if (response.get("tests") != null)
          testCases = (ArrayList<JSONObject>) response.get("tests");
      }

      // An empty "tests" list returns an empty list, while null means no list was obtained.
      if (testCases != null && !testCases.isEmpty()) {
        for(JSONObject testCase : testCases) {
          testFiles.add((String)testCase.get("filePath"));
        }
      }

      if (testCases == null) {
        return null;
      }
    } catch (Exception e) {
      logger.debug("[getOrderedTestFiles] Exception in fetching ordered test files: " + UtilityMethods.getStackTraceAsString(e));
      return null;
    }
    return testFiles;
  }
}
