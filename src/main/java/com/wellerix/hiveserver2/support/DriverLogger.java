package com.wellerix.hiveserver2.support;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ILogger that writes to a java.util.logging logger of the given name.
 */
public class DriverLogger implements ILogger {
    private final Logger m_logger;

    /**
     * @param name the name of the java.util.logging logger, e.g. the connection log prefix.
     */
    public DriverLogger(String name) {
        m_logger = Logger.getLogger(name);
    }

    @Override
    public void log(Level level, Supplier<String> message) {
        m_logger.log(level, message);
    }
}
