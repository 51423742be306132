package com.wellerix.hiveserver2.dsi.dataengine.utilities;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IErrorResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IRowCountResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IResultSet;

/**
 * One result of an execution with its kind, which each constructor works out from its argument.
 */
public class ExecutionResult {
    private final ExecutionResultType m_type;
    private final Object m_result;

    /**
     * @param resultSet rows.
     */
    public ExecutionResult(IResultSet resultSet) {
        m_type = ExecutionResultType.RESULT_SET;
        m_result = resultSet;
    }

    /**
     * @param rowCount a row count.
     */
    public ExecutionResult(IRowCountResult rowCount) {
        m_type = ExecutionResultType.ROW_COUNT;
        m_result = rowCount;
    }

    /**
     * @param error the failure of a statement expected to give a row count (a batch row).
     */
    public ExecutionResult(IErrorResult error) {
        m_type = ExecutionResultType.ERROR_ROW_COUNT;
        m_result = error;
    }

    /**
     * @return the kind.
     */
    public ExecutionResultType getType() {
        return m_type;
    }

    /**
     * @return the IResultSet, IRowCountResult or IErrorResult that getType() names.
     */
    public Object getResult() {
        return m_result;
    }
}
