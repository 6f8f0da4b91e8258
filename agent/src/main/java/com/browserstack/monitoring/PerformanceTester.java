/*
 * Records millisecond durations between named time marks, keeping one running average per label,
 * and records errors as SerializedException objects. MeasureAspect feeds mark and measure, and
 * ErrorHandlerAspect feeds captureError. The report-file lines hold averages, and finish folds
 * each line into the in-memory average as a single sample.
 */
package com.browserstack.monitoring;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide collector held in static, thread-safe collections. commit appends this process's
 * data to files in the working directory, and finish merges those files back and deletes them.
 */
public class PerformanceTester {

    static String measureReport = Paths.get(System.getProperty("user.dir"), "performance-report.csv").toString();
    static String errorReport = Paths.get(System.getProperty("user.dir"), "error-report.csv").toString();
    static Logger LOGGER = BrowserstackLoggerFactory.getLogger(PerformanceTester.class);
    /**
     * Maps each mark name to System.currentTimeMillis at the moment of mark; measure removes both
     * marks it reads.
     */
    static Map<String, Long> marks = new ConcurrentHashMap<>();
    /**
     * Maps each label to its average duration in milliseconds; eventsCount holds how many samples
     * each average covers.
     */
    static Map<String, Long> events = new ConcurrentHashMap<>();
    static Map<String, Integer> eventsCount = new ConcurrentHashMap<>();
    static List<SerializedException> exceptions = new CopyOnWriteArrayList<>();

    /**
     * Running average: the new mean is (old mean × count + duration) / (count + 1), with
     * truncating long division. For example, mean 100 over 1 sample plus duration 200 gives 150
     * and count 2; then 300 gives (150×2+300)/3 = 200 and count 3. A new label returns the
     * duration unchanged and starts its count at 1.
     */
    private static Long aggregateEvent(String label, Long duration) {
        if (!eventsCount.containsKey(label)) {
            eventsCount.put(label, 1);
        }

        if (events.containsKey(label)) {
            long aggDuration = (
                    events.get(label) * eventsCount.get(label) + duration
            ) / ( 1 + eventsCount.get(label));
            eventsCount.put(label, eventsCount.getOrDefault(label, 0) + 1);

            return aggDuration;
        }

        return duration;
    }

    public static void mark(String name) {
        marks.put(name, System.currentTimeMillis());
    }

    /**
     * Synchronized so that the read-average-write for a label is not interleaved with another
     * measure or with finish.
     */
    public static synchronized void measure(String label, String start, String end) {
        if (!marks.containsKey(start)) {
            LOGGER.debug("performance measure: " + label + " start missing");
        }

        if (!marks.containsKey(end)) {
            LOGGER.debug("performance measure: " + label + " end missing");
        }

        // Both marks must exist here: a missing one is only logged above, and unboxing its null
        // value throws NullPointerException.
        Long duration = aggregateEvent(label, marks.get(end) - marks.get(start));
        events.put(label, duration);

        marks.remove(start);
        marks.remove(end);
    }

    public static void captureError(Throwable e) {
        exceptions.add(new SerializedException(e));
    }

    /**
     * Returns the live map, not a copy, so later measures show through it.
     */
    public static Map<String,Long> getMeasures() {
        return events;
    }

    public static List<SerializedException> getErrors() {
        return exceptions;
    }

    public static List<Map<String, String>> getMappedErrors() {
        List<Map<String, String>> errorList = new ArrayList<>();
        for (SerializedException e : exceptions) {
            errorList.add(e.getMapped());
        }
        return errorList;
    }

    /**
     * Appends the performance and error data to the report files.
     */
    public static void commit() {
        if (!events.isEmpty()) {
            // Opened in append mode, so lines from several processes or commits accumulate until
            // finish deletes the file.
            try (FileWriter dataFile = new FileWriter(measureReport, true)) {
                for (Map.Entry<String, Long> entry: events.entrySet()) {
                    dataFile.append(entry.getKey()).append("|").append(entry.getValue().toString()).append("\n");
                }
            } catch (IOException e) {
                LOGGER.warn("Error pushing process performance data: " + e.toString());
            }
        }

        // One "name|message|trace" line per error, the message URL-encoded so that line breaks and
        // pipes in it stay inside its field. A null message or trace is written as the text "null".
        if (!exceptions.isEmpty()) {
            try (FileWriter errorFile = new FileWriter(errorReport, true)) {
                for (SerializedException exception: exceptions) {
                    errorFile.append(exception.getName())
                            .append("|")
                            .append(URLEncoder.encode(String.valueOf(exception.getMessage()), "UTF-8"))
                            .append("|")
                            .append(exception.getTrace())
                            .append("\n");
                }
            } catch (IOException e) {
                LOGGER.warn("Error pushing process error data: " + e.toString());
            }
        }
    }

    /**
     * Collects the performance and error data from the report files and deletes the files.
     */
    public static synchronized void finish() {
        // Load measures
        File measureFile = new File(measureReport);
        if (measureFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(measureFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Splits at the first pipe into label and average. A line that fails to parse
                    // ends the reading, and the finally block still deletes the file, so the
                    // remaining lines are discarded.
                    String[] tok = line.split("\\|", 2);
                    String label = tok[0];
                    Long value = Long.parseLong(tok[1]);
                    events.put(label, aggregateEvent(label, value));
                }
            } catch (Exception e) {
                LOGGER.warn("Error combining performance report" + e.toString());
            } finally {
                try {
                    measureFile.delete();
                } catch (Exception ignored) {}
            }
        }

        // Load errors
        File errorsFile = new File(errorReport);
        if (errorsFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(errorsFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Limit 3 keeps any pipes after the second one inside the trace field; the
                    // encoded message contains none.
                    String[] tok = line.split("\\|", 3);
                    String name = tok[0];
                    // A null message, written as "null", comes back as that four-letter string
                    // rather than null.
                    String message = URLDecoder.decode(tok[1], "UTF-8");
                    String trace = tok[2];
                    exceptions.add(new SerializedException(name, message, trace));
                }
            } catch (Exception e) {
                LOGGER.debug("Error combining error report" + e.toString());
            } finally {
                try {
                    errorsFile.delete();
                } catch (Exception ignored) {}
            }
        }
    }
}
