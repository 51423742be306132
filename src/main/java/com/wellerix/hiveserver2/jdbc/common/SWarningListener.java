/*
 * Collects the SQLWarnings posted for one JDBC object into a single chain and remembers which
 * function is running. The first warning posted becomes the head, and later ones are appended
 * behind it. clearAndSetFunction drops the chain and records the new function in one locked step.
 * clear drops the chain only.
 */
package com.wellerix.hiveserver2.jdbc.common;

import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.utilities.FunctionID;

import java.sql.SQLWarning;

/**
 * Keeps the warning chain of one JDBC object.
 */
public class SWarningListener implements IWarningListener {
    private SQLWarning m_warnings;
    private FunctionID m_currentFunction;

    @Override
    public synchronized void postWarning(SQLWarning warning) {
        if (null == m_warnings) {
            m_warnings = warning;
        } else {
            // SQLWarning.setNextWarning appends at the tail of the chain, so warnings keep the
            // order in which they were posted.
            m_warnings.setNextWarning(warning);
        }
    }

    @Override
    public void setCurrentFunction(FunctionID function) {
        // Unlike the chain methods, this is not synchronized.
        m_currentFunction = function;
    }

    @Override
    public synchronized void clearAndSetFunction(FunctionID function) {
        m_warnings = null;
        m_currentFunction = function;
    }

    /**
     * @return the first warning of the chain, or null.
     */
    public synchronized SQLWarning getWarnings() {
        return m_warnings;
    }

    /**
     * Empties the chain.
     */
    public synchronized void clear() {
        m_warnings = null;
    }
}
