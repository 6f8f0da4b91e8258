/*
 * Sends JSON payloads to the observability collector over HTTP with OkHttp. The public wrappers
 * fix the method, request kind, path and auth header. requestToTestOps performs the call, and the
 * String and JSON variants read its body. launch authenticates with basic credentials from the
 * username and access key, while the other wrappers send the token held in Config as a Bearer
 * header.
 */
package com.browserstack.testOps;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RequestUtils {
    /**
     * Both clients are built once when the class loads, so option changes made after that do not
     * affect them. Screenshot uploads get their own client and therefore their own pool and
     * dispatcher.
     */
    private static final OkHttpClient httpKeepAliveClient = getHttpKeepAliveClient();
    private static final OkHttpClient httpKeepAliveClientScreenshots = getHttpKeepAliveClient();
    private static final Config config = Config.getInstance();
    private final static Logger LOGGER = BrowserstackLoggerFactory.getLogger(RequestUtils.class);

    public static JSONObject launch(JSONObject data, BrowserStackConfig browserStackConfig) throws Exception {
        LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Processing Request Kind launchTestSession\n",false,false);
        return requestToTestOpsJson(
                "POST",
                "launchTestSession",
                "api/v1/builds",
                data,
                Credentials.basic(browserStackConfig.getUserName(), browserStackConfig.getAccessKey())
        );
    }

    /**
     * Any failure, including a non-200 status, triggers exactly one retry; an exception from the
     * retry propagates to the caller.
     */
    public static String stop(JSONObject data) throws Exception {
        LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Processing Request Kind stopBuildUpstream\n",false,false);
        String response;
        try{
            response = requestToTestOpsString(
                    "PUT",
                    "stopBuildUpstream",
                    "api/v1/builds/" + config.getBuildHashedId() + "/stop",
                    data,
                    getAuthHeaderFromAuthToken(config.getAuthToken())
            );
        }catch(Throwable e){
            LogReportingAPI.observabilityDebug("Observability Stop request failed. Retrying.. "+"Exception: "+UtilityMethods.getStackTraceAsString(e),false,true);
            response = requestToTestOpsString(
                    "PUT",
                    "stopBuildUpstream",
                    "api/v1/builds/" + config.getBuildHashedId() + "/stop",
                    data,
                    getAuthHeaderFromAuthToken(config.getAuthToken())
            );
        }

        return response;
    }

    public static String events(JSONArray data) throws Exception {
        return requestToTestOpsString(
                "POST",
                "Batch",
                "api/v1/batch",
                data,
                getAuthHeaderFromAuthToken(config.getAuthToken())
        );
    }

    public static String screenshots(JSONArray data) throws Exception {
        LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Processing Request Kind Screenshot:LogCreated\n",false,false);
        return requestToTestOpsString(
                "POST",
                "Screenshot:LogCreated",
                "api/v1/screenshots",
                data,
                getAuthHeaderFromAuthToken(config.getAuthToken()));
    }

    /**
     * A null token yields the header "Bearer null".
     */
    private static String getAuthHeaderFromAuthToken(String authToken) {
        return "Bearer " + authToken;
    }

    private static OkHttpClient getHttpKeepAliveClient() {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        Map<String,Object> testObservabilityOptions = browserStackConfig.getTestObservabilityOptions();
        int maxSockets = Constants.MAX_SOCKETS;
        int keepAliveDuration = Constants.KEEP_ALIVE_DURATION;
        try{
            // A missing option keeps its default. A non-Integer value or a null options map throws
            // and is caught, keeping the defaults, though a maxSockets value already read is kept
            // if only the second line fails.
            maxSockets = Optional.ofNullable((Integer) testObservabilityOptions.get("maxSockets")).orElse(Constants.MAX_SOCKETS);
            keepAliveDuration = Optional.ofNullable((Integer) testObservabilityOptions.get("keepAliveDuration")).orElse(Constants.KEEP_ALIVE_DURATION);
        }catch(Throwable e){
            LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Error occurred in setting the maxSockets and keepAliveDuration " + ObservabilityUtilityMethods.getStackTraceAsString(e) +"\n",false,false);
        }
        Dispatcher dispatcher = new Dispatcher();

        // maxSockets bounds both the dispatcher's concurrent requests and the pool's idle
        // connections, which are kept for keepAliveDuration seconds.
        dispatcher.setMaxRequests(maxSockets);

        return new OkHttpClient.Builder().connectionPool(new ConnectionPool(maxSockets, keepAliveDuration, TimeUnit.SECONDS)).dispatcher(dispatcher).build();
    }
    public static Response requestToTestOps(String reqType, String reqKind, String reqUrl, JSONAware data,
                                            String authHeader) throws Exception {
        LOGGER.debug("requestToTestOps: Sending Observability request: " + reqType + " " + reqUrl);

        try {
            // Only the exact path "api/v1/screenshots" uses the screenshot client.
            OkHttpClient client = Objects.equals(reqUrl, "api/v1/screenshots") ? httpKeepAliveClientScreenshots : httpKeepAliveClient;
            MediaType jsonReqType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonReqType, data.toJSONString());

            Request request = new Request.Builder()
                    .url(Constants.address("https://collector-observability.browserstack.com/") + reqUrl)
                    .method(reqType, requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-BSTACK-TESTOPS", "true")
                    .addHeader("Authorization", authHeader)
                    .addHeader("Accept","application/json")
                    .build();

            // A synchronous call; an IOException from it is wrapped below as a "REQUEST"
            // RequestException.
            Response res = client.newCall(request).execute();

            LOGGER.debug("requestToTestOps: Response code: " + res.code());

            // Any status outside 200 to 299 throws, with the response attached for the caller to
            // inspect. Its body is read into memory, which closes the response and frees the
            // connection.
            if (!res.isSuccessful()) {
                LOGGER.debug("[OBSERVABILITY] Non-200 Response " + res.code());
                res = res.newBuilder().body(ResponseBody.create(res.body().contentType(), res.body().bytes())).build();
                throw RequestException.non200(res);
            }

            return res;
        } catch (RequestException requestException) {
            // Rethrown as is, so a non-200 error keeps its kind and attached response instead of
            // being rewrapped.
            throw requestException;
        } catch (Exception e) {
            // The wrapped message may be null when the cause has none.
            throw new RequestException(e.getMessage(), e, "REQUEST");
        }
    }

    public static String requestToTestOpsString(String reqType, String reqKind, String reqUrl, JSONAware data,
                                                String authHeader) throws Exception {
        // A successful Response is returned still open; string() reads the whole body and closes
        // it, so the body can be read only once.
        Response res = requestToTestOps(reqType, reqKind, reqUrl, data, authHeader);
        return res.body() != null ? res.body().string() : null;
    }

    public static JSONObject requestToTestOpsJson(String reqType, String reqKind, String reqUrl, JSONAware data,
                                                  String authHeader) throws Exception {
        String resStr = requestToTestOpsString(reqType, reqKind, reqUrl, data, authHeader);
        JSONParser parser = new JSONParser();
        // A JSON array or other non-object top-level value throws ClassCastException, and parse
        // errors propagate to the caller.
        return (JSONObject) parser.parse(resStr);
    }

    public static JSONObject responseToJSON(Response response) {
        try {
            // Returns null for a missing body and for any read or parse failure, including
            // non-object JSON. The body is consumed either way.
            if (response.body() == null) {
                return null;
            }

            String responseStr = response.body().string();
            JSONParser parser = new JSONParser();
            return (JSONObject) parser.parse(responseStr);
        } catch (Exception e) {
            LOGGER.debug("responseToJSON: Exception in parse json response " + UtilityMethods.getStackTraceAsString(e));

            return null;
        }
    }
}
