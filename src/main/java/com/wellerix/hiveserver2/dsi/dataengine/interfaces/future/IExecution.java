package com.wellerix.hiveserver2.dsi.dataengine.interfaces.future;

import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterGeneratedValues;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * One single-use run of a query executor: takes parameter values through its data sinks, queues
 * them as rows, and runs them.
 */
public interface IExecution {
    /**
     * @param index the 0-based parameter.
     * @return the sink that takes the parameter's current value.
     */
    ISqlDataSink getSqlDataSink(int index);

    /**
     * Queues the current parameter values as one row.
     */
    void addBatch();

    /**
     * Forgets the current parameter values; queued rows stay.
     */
    void clearParameters();

    /**
     * Forgets the queued rows.
     *
     * @throws ErrorException when they cannot be dropped.
     */
    void clearBatch() throws ErrorException;

    /**
     * Runs each queued row, or the text once when nothing is queued, reporting each row to the
     * consumer.
     *
     * @param generatedValues a single run's generated values; null for a batch, whose failed row is
     *                        recorded as an error result, where a single run throws.
     * @param consumer        told the outcome of each row, in order.
     * @return the results, one per row run.
     * @throws ErrorException when a single run fails.
     */
    ExecutionResults execute(ParameterGeneratedValues generatedValues, IOutputConsumer consumer)
            throws ErrorException;

    /**
     * Releases the execution; results already returned stay open.
     */
    void close();
}
