/*
 * Buffers JSON events in memory and sends them in batches through a Handler. One instance is
 * created lazily by checkAndGetInstance. pushToBatch adds events and flushes a batch once the
 * buffer exceeds the batch size, while a timer flushes everything when no flush has happened
 * within the batch interval. Flushes copy events out under the object lock and hand them to a
 * single worker thread, so handler requests run one at a time, in flush order, off the caller's
 * thread. tearDown must come last: it flushes what remains and shuts both executors down.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RequestBatcher {
    private final Integer BATCH_SIZE = 1000;
    private final Handler handler;
    /**
     * Initialized before the constructor body runs, so the timer below is scheduled with the
     * configured interval.
     */
    private Integer batchInterval =  getBatchInterval();
    private static volatile RequestBatcher instance = null;
    private ScheduledExecutorService timerService;
    private ExecutorService requestExecutorService;
    private List<JSONObject> buffer = new ArrayList<JSONObject>();
    /**
     * Starts at 0, so the first timer tick always finds the interval exceeded and flushes whatever
     * is buffered.
     */
    private Long lastPushed = 0L;
    private RequestBatcher(Handler handler) {
        timerService = Executors.newSingleThreadScheduledExecutor();
        requestExecutorService = Executors.newSingleThreadExecutor();
        this.handler = handler;
        timerService.scheduleAtFixedRate(() -> checkAndFlushAll(), batchInterval, batchInterval, TimeUnit.MILLISECONDS);
    }

    public Integer getBatchInterval() {
        int batchInterval = Constants.BATCH_INTERVAL;
        try {
            // The option must be an Integer. A missing value keeps the default, while another type
            // or an absent config throws, is logged, and also leaves Constants.BATCH_INTERVAL.
            batchInterval = Optional.ofNullable(
                    (Integer) BrowserStackConfig.getInstance().getTestObservabilityOptions().get("batchIntervalTime")
            ).orElse(batchInterval);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                    "[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Error occurred in setting the batch interval " + ObservabilityUtilityMethods.getStackTraceAsString(e)
                            + "\n", false, false);
        }
        return batchInterval;
    }
    public synchronized void pushToBatch(String body) {
        JSONParser parser = new JSONParser();
        JSONObject json;
        try {
            // Text that is not a JSON object fails the parse or cast and is rethrown unchecked
            // without being buffered.
            json = (JSONObject) parser.parse(body);
            buffer.add(json);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        checkAndFlushBatch();
    }
    public synchronized void pushToBatch(JSONObject body) {
        buffer.add(body);
        checkAndFlushBatch();
    }
    /**
     * Double-checked locking on the volatile field: only the first caller's handler is used, and
     * later handlers are ignored.
     */
    public static RequestBatcher checkAndGetInstance(Handler handler) {
        if(instance == null) {
            synchronized (RequestBatcher.class){
                if (instance == null) {
                    instance = new RequestBatcher(handler);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until checkAndGetInstance has run.
     */
    public static RequestBatcher getInstance() {
        return instance;
    }

    public void checkAndFlushBatch() {
        // The check is strictly greater, so the 1001st event triggers a flush of the first 1000
        // and leaves one buffered.
        if(buffer.size() > BATCH_SIZE) {
            LogReportingAPI.observabilityDebug(
                    "[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Processing Events of Buffer Size " + buffer.size()
                            + "\n", false, false);
            flushBatch();
        }
    }
    public void checkAndFlushAll() {
        // Every flush resets lastPushed, so a size-triggered flush just before a tick postpones
        // the time-based flush to a later tick.
        if((new Date()).getTime() - lastPushed > batchInterval) {
            LogReportingAPI.observabilityDebug(
                    "[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Time Since Last Batch Processed " + ((new Date()).getTime() - lastPushed)
                            + "\n", false, false);
            flushAll();
        }
    }
    public void flushAll() {
        flush(0, null);
    }
    public void flushBatch() {
        flush(0, BATCH_SIZE);
    }

    public synchronized void flush(Integer startIndex, Integer endIndex) {
        // A null end means the whole buffer. The end is capped at the buffer size, so flushBatch
        // on 400 events sends all 400.
        Integer tempEndIndex = endIndex==null?buffer.size(): endIndex;
        Integer finalEndIndex = Math.min(tempEndIndex, buffer.size());
        // The batch is copied before the range is cleared, because subList is only a view of the
        // buffer.
        List<JSONObject> currentBatch = new ArrayList<>(buffer.subList(0, finalEndIndex));
        buffer.subList(startIndex, finalEndIndex).clear();
        if(currentBatch.size()>0) {
            processBatch(currentBatch);
        }
        // Updated even when nothing was sent, which restarts the interval check.
        lastPushed = (new Date()).getTime();
    }

    public void processBatch(List<JSONObject> currentBatch) {
        requestExecutorService.execute(() -> {
            try {
                JSONArray batchArray = new JSONArray(currentBatch);
                LogReportingAPI.observabilityDebug(
                        "[" + Instant.now().toString()
                                + "][ OBSERVABILITY ] Processing Batch " + batchArray.length()
                                + "\n", false, false);
                // A failing request is only logged; its events are not re-buffered or retried.
                handler.request(currentBatch);
            } catch (Throwable e) {
                LogReportingAPI.observabilityDebug(
                        "\n[" + Instant.now().toString()
                                + "][ OBSERVABILITY ] EXCEPTION IN BATCH REQUEST TO TEST OBSERVABILITY : " + ObservabilityUtilityMethods.getStackTraceAsString(e)
                                + "\n", false, true);
            }
        });

    }

    public void tearDown() {
        LogReportingAPI.observabilityDebug(
                "[" + Instant.now().toString()
                        + "][ OBSERVABILITY ] Processing stop observability",
                false, false);
        // Flushing before shutdown queues the last batch while the worker still accepts tasks.
        // Each executor then gets up to two seconds before it is forced to stop.
        flushAll();
        shutdownExecutor(requestExecutorService);
        shutdownExecutor(timerService);
    }

    public void shutdownExecutor(ExecutorService executorService) {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(2000, TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
    }
}
