/*
 * Checks that LogReportingAPI, like any PrintStream, writes "null" and a line separator for a null
 * String and for a null Object.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class LogReportingAPITest {

    @Test
    void printingNullWritesNullAsAnyPrintStreamDoes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LogReportingAPI stream = new LogReportingAPI(out, false);

        // The casts select the println(String) and println(Object) overloads in turn.
        stream.println((String) null);
        stream.println((Object) null);

        // The expected text uses the platform line separator that println writes.
        String nl = System.lineSeparator();
        assertEquals("null" + nl + "null" + nl, out.toString());
    }
}
