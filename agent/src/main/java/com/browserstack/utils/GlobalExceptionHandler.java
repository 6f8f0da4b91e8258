/*
 * Stores an uncaught exception's message in the given BrowserStackConfig, where funnel events read
 * it as the global exception. init must run first, and it registers the handler only for the
 * calling thread.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(GlobalExceptionHandler.class);

    private BrowserStackConfig browserStackConfig;

    public void init(BrowserStackConfig config){
        this.browserStackConfig = config;
        Thread.currentThread().setUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOGGER.error(String.format("Global SDK Exception - %s", e));
        // A null exception message is stored as null.
        browserStackConfig.setGlobalExceptionMessage(e.getMessage());
    }
}
