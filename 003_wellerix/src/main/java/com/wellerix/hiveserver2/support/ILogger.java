package com.wellerix.hiveserver2.support;

import java.util.logging.Level;

/**
 * A log that the driver writes its trace and warnings to.
 */
public interface ILogger {
    /**
     * Writes one message at the given level.
     *
     * @param level   the level of the message.
     * @param message the message text.
     */
    void log(Level level, String message);
}
