/*
 * Picks the BrowserStack hub with the lowest measured response time and points the hub URLs at it.
 * allocateHub first runs getNextHubs on a helper thread to fetch candidate hosts into nextHubs. It
 * then times a GET to each host's check path through computeLatency, which records milliseconds in
 * hubLatency, and takes the host with the smallest time. Failures are only logged at debug level,
 * and the hub URLs are reassigned only when a host is picked.
 */
package com.browserstack.hubAllocator;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HubAllocatorUtils {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(UtilityMethods.class);

    /**
     * Maps each host to its elapsed milliseconds. It is static and never cleared, so times from
     * earlier calls still compete, and a host whose request failed gets no entry and can't be
     * chosen.
     */
    static HashMap<Object, Long> hubLatency = new HashMap<Object, Long>();

    /**
     * Starts empty, so if the fetch fails or is too slow no hubs are timed; a response without a
     * hubs key sets it to null.
     */
    static volatile ArrayList<String> nextHubs = new ArrayList<>();

    /**
     * The request runs synchronously before this returns, so hubs are timed one after another on
     * the caller's thread; the returned future only carries an empty string.
     */
    static CompletableFuture<String> computeLatency(String hubUrl){
        try {
            HashMap<String, Object> proxySettings = BrowserStackConfig.getInstance().getProxySettings();
            OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);
            HttpUrl httpUrl = HttpUrl.get(Constants.address("https://" + hubUrl)).newBuilder()
                    .addPathSegment("check")
                    .build();
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .addHeader("method", "GET")
                    .build();
            // The elapsed time spans the whole request, including connection setup, so a host that
            // is slow to connect ranks worse.
            long startTime = System.currentTimeMillis();
            try (Response ignored = client.newCall(request).execute()) {
                long estimatedTime = System.currentTimeMillis() - startTime;
                LOGGER.debug(String.format("EXECUTION TIME OF %s HUB IS: %sms",hubUrl,estimatedTime));
                hubLatency.put(hubUrl,estimatedTime);
            } catch (Throwable ex) {
                LOGGER.debug(String.format("ERROR IN CHECKING %s HUB",hubUrl));
                LOGGER.debug(ex.toString());
            }
            return CompletableFuture.supplyAsync(()->"");
        } catch (Throwable ex) {
            LOGGER.debug(String.format("ERROR IN GETTING LATENCY FOR %s HUB - %s",hubUrl,ex));
            return CompletableFuture.supplyAsync(()->"");
        }
    }

    public static void allocateHub() {
        try {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    getNextHubs();
                }
            });
            t.start();
            // The fetch gets at most five seconds; the thread is then interrupted whether or not
            // it finished.
            t.join(5000);
            t.interrupt();
            // nextHubs is null when the response has no "hubs" key. It is read once, as the fetch
            // thread may still replace it.
            ArrayList<String> hubs = nextHubs;
            if(hubs!=null) {
                CompletableFuture[] latency = new CompletableFuture[hubs.size()];
                for(int i = 0; i< hubs.size(); i++) {
                    latency[i] = computeLatency(hubs.get(i));
                }

                CompletableFuture.allOf(latency).get(5, TimeUnit.SECONDS);

                // Chooses the entry with the smallest time, e.g. 120 ms for hub-a and 80 ms for
                // hub-b gives hub-b. With no entries Collections.min throws, which the outer catch
                // logs as not allocated.
                String key = (String) Collections.min(hubLatency.entrySet(), Map.Entry.comparingByValue()).getKey();
                LOGGER.debug(String.format("NEAREST HUB ALLOCATED IS - %s",key));
                // Both URLs are built from the scheme, the chosen host and the /wd/hub path; only
                // the HTTPS one is passed to setHubUrl as the active hub.
                Constants.HTTPS_HUB_URL = Constants.address(new StringBuilder().append("https://").append(key).append("/wd/hub").toString());
                Constants.HTTP_HUB_URL = Constants.address(new StringBuilder().append("http://").append(key).append("/wd/hub").toString());
                UtilityMethods.setHubUrl(Constants.HTTPS_HUB_URL);
            } else {
                LOGGER.debug("NEAREST HUBS NOT ALLOCATED - got null response");
            }
        } catch (Throwable ex) {
            LOGGER.debug(String.format("NEAREST HUBS NOT ALLOCATED - %s",ex));
        }
    }

    public static void getNextHubs(){
        try {
            HashMap<String, Object> proxySettings = BrowserStackConfig.getInstance().getProxySettings();
            OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);
            HttpUrl httpUrl = HttpUrl.get(Constants.address("https://hub.browserstack.com")).newBuilder()
                    .addPathSegment("next_hubs")
                    .build();
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .addHeader("method", "GET")
                    .build();
            try (Response response = client.newCall(request).execute()) {
                String hubsJsonBody = response.body().string();
                // An empty body leaves nextHubs as it was.
                if (!hubsJsonBody.equals("")) {
                    JSONParser parser = new JSONParser();
                    JSONObject responseJson = (JSONObject) parser.parse(hubsJsonBody);
                    // The parsed hubs value is cast to a list of host strings; a missing key
                    // yields null, which allocateHub treats as no response.
                    nextHubs= (ArrayList<String>) responseJson.get("hubs");
                    LOGGER.debug(String.format("NEXT HUBS ARE: %s",nextHubs));
                }
            } catch (Throwable ex) {
                LOGGER.debug(String.format("NEXT HUBS NOT FOUND - %s",ex));
            }
        } catch (Throwable ex) {
            LOGGER.debug(String.format("ERROR IN GETTING RESPONSE FOR NEXT HUBS - %s",ex));
        }
    }

}
