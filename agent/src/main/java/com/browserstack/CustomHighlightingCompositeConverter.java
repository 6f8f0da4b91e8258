/*
 * Picks an ANSI foreground color code for each logback event from its level; the logback base
 * class wraps the formatted text in whatever code this returns.
 */
package com.browserstack;

import browserstack.shaded.ch.qos.logback.classic.Level;
import browserstack.shaded.ch.qos.logback.classic.spi.ILoggingEvent;
import browserstack.shaded.ch.qos.logback.core.pattern.color.ANSIConstants;
import browserstack.shaded.ch.qos.logback.core.pattern.color.ForegroundCompositeConverterBase;

// to set different colours for different log levels

public class CustomHighlightingCompositeConverter extends ForegroundCompositeConverterBase<ILoggingEvent> {
    @Override
    protected String getForegroundColorCode(ILoggingEvent event) {
        Level level = event.getLevel();
        // Switching on the integer form lets the Level int constants act as case labels. DEBUG,
        // TRACE and any other level fall to the default branch, which is still bold.
        switch (level.toInt()) {
            case Level.ERROR_INT:
                return ANSIConstants.BOLD + ANSIConstants.RED_FG; // RED
            case Level.WARN_INT:
                return ANSIConstants.BOLD + ANSIConstants.YELLOW_FG; // YELLOW
            case Level.INFO_INT:
                return ANSIConstants.BOLD + ANSIConstants.BLUE_FG; // BLUE
            default:
              return ANSIConstants.BOLD + ANSIConstants.DEFAULT_FG; // DEFAULT_FG
        }
    }

}
