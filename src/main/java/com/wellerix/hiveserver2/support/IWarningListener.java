package com.wellerix.hiveserver2.support;

import com.wellerix.hiveserver2.utilities.FunctionID;

import java.sql.SQLWarning;

/**
 * Receives the warnings that the driver posts for one JDBC object.
 */
public interface IWarningListener {
    /**
     * Adds a warning to the chain.
     *
     * @param warning the warning.
     */
    void postWarning(SQLWarning warning);

    /**
     * Records the JDBC function that is running.
     *
     * @param function the function.
     */
    void setCurrentFunction(FunctionID function);

    /**
     * Clears the warnings and records the JDBC function that is running.
     *
     * @param function the function.
     */
    void clearAndSetFunction(FunctionID function);
}
