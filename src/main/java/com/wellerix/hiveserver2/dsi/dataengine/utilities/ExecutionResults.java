package com.wellerix.hiveserver2.dsi.dataengine.utilities;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IResultSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The results of one or more executions, read once in order.
 */
public class ExecutionResults implements Iterator<ExecutionResult> {
    private final List<ExecutionResult> m_results = new ArrayList<>();
    private int m_next;

    /**
     * @param result a result to append.
     */
    public void add(ExecutionResult result) {
        m_results.add(result);
    }

    /**
     * @param results results to append; this object then owns them.
     */
    public void addAll(ExecutionResults results) {
        m_results.addAll(results.m_results);
    }

    /**
     * @return whether any result is a failure.
     */
    public boolean hasError() {
        return m_results.stream().anyMatch(r -> ExecutionResultType.ERROR_ROW_COUNT == r.getType()
                || ExecutionResultType.ERROR_RESULT_SET == r.getType());
    }

    @Override
    public boolean hasNext() {
        return m_next < m_results.size();
    }

    @Override
    public ExecutionResult next() {
        return m_results.get(m_next++);
    }

    /**
     * Closes every result set among the results, read or not.
     */
    public void close() {
        for (ExecutionResult result : m_results) {
            if (ExecutionResultType.RESULT_SET == result.getType()) {
                ((IResultSet) result.getResult()).close();
            }
        }
    }
}
