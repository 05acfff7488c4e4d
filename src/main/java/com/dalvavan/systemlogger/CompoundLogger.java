package com.dalvavan.systemlogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each entry to every logger added, in the order they were added.
 */
public class CompoundLogger implements Logger {
    private final List<Logger> loggers;

    private CompoundLogger(List<Logger> loggers) {
        this.loggers = loggers;
    }

    @Override
    public void println(int logPriority, String tag, String message, Throwable throwable) {
        for (Logger logger : loggers) {
            logger.println(logPriority, tag, message, throwable);
        }
    }

    public static class Builder {
        private final List<Logger> loggers = new ArrayList<>();

        public Builder add(Logger logger) {
            loggers.add(logger);
            return this;
        }

        public CompoundLogger build() {
            return new CompoundLogger(new ArrayList<>(loggers));
        }
    }
}
