package com.wellerix.hiveserver2.dsi.dataengine.interfaces.future;

import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * Told by an execution how each parameter set (row) turned out, once per set and in order.
 */
public interface IOutputConsumer {
    /**
     * The next set ran.
     *
     * @throws ErrorException when the consumer fails.
     */
    void notifyParameterSetSucceeded() throws ErrorException;

    /**
     * The next set failed.
     *
     * @throws ErrorException when the consumer fails.
     */
    void notifyParameterSetFailed() throws ErrorException;

    /**
     * The next set was not run.
     *
     * @throws ErrorException when the consumer fails.
     */
    void notifyParameterSetNotExecuted() throws ErrorException;

    /**
     * @return the 1-based set expected next, or 0 when all have been reported.
     * @throws ErrorException when the consumer fails.
     */
    int getNextParameterSet() throws ErrorException;
}
