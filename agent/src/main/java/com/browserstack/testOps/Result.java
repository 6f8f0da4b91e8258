/*
 * Holds one test outcome as the string passed, failed or skipped, along with an optional throwable
 * and an optional preset traceback. The static factories build each outcome without a traceback.
 * failureType and backtrace return null unless the result is failed.
 */
package com.browserstack.testOps;

import com.browserstack.utils.ObservabilityUtilityMethods;

import java.util.List;

public class Result {
    private String result;
    private Throwable exception;
    private String exceptionType;
    private List<String> customTraceback;

    public Result(String result, Throwable exception, List<String> customTraceback) {
        this.result = result;
        this.exception = exception;
        // Only the simple class name is kept. The check in failureType therefore matches any
        // exception whose name contains Assertion, such as AssertionError or AssertionFailedError.
        this.exceptionType = exception != null ? exception.getClass().getSimpleName() : null;
        this.customTraceback = customTraceback;
    }

    public static Result passed() {
        return new Result("passed", null, null);
    }

    public static Result failed(Throwable exception) {
        return new Result("failed", exception, null);
    }

    public static Result skipped() {
        return new Result("skipped", null, null);
    }

    /**
     * Returns AssertionError for assertion-named failures and UnhandledError for every other
     * failed result, including one with no exception.
     */
    public String failureType() {
        if (! "failed".equals(this.result)) {
            return null;
        }

        if (this.exceptionType != null && this.exceptionType.contains("Assertion")) {
            return "AssertionError";
        } else {
            return "UnhandledError";
        }
    }

    public String getResult() {
        return this.result;
    }

    public List<String> backtrace() {
        if (! "failed".equals(this.result)) {
            return null;
        }

        // A supplied traceback wins over the throwable. Results built by failed() have none, so
        // their backtrace always comes from the exception.
        if (this.customTraceback != null) {
            return this.customTraceback;
        } else {
            return ObservabilityUtilityMethods.getBacktraceFromThrowable(this.exception);
        }
    }
}
