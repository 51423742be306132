package com.wellerix.hiveserver2.support;

import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * A log that the driver writes its trace and warnings to.
 */
public interface ILogger {
    /**
     * Writes one message at the given level; the message is made only when that level is logged.
     *
     * @param level   the level of the message.
     * @param message makes the message text.
     */
    void log(Level level, Supplier<String> message);
}
