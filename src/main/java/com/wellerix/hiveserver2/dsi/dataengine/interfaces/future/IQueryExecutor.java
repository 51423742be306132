package com.wellerix.hiveserver2.dsi.dataengine.interfaces.future;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.hiveserver2.hivecommon.api.IExecutorUtility;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.util.List;

/**
 * One prepared SQL text: its parameters, and the executions that run it.
 */
public interface IQueryExecutor {
    /**
     * @return the parameters in order, item i having number i + 1.
     */
    List<ParameterMetadata> getMetadataForParameters();

    /**
     * @return the number of parameters.
     */
    int getNumParams();

    /**
     * @return the columns the text gives before it runs, or null when only running it tells.
     * @throws ErrorException when the columns cannot be read.
     */
    List<? extends IColumn> getPrepareMetadata() throws ErrorException;

    /**
     * Starts a single-use execution of the text.
     *
     * @param log             the log of the execution, or null for the connection's.
     * @param executorUtility handed to the server client with each text run, may be null.
     * @return the execution.
     * @throws ErrorException when the execution cannot start.
     */
    IExecution startNewExecution(ILogger log, IExecutorUtility executorUtility) throws ErrorException;
}
