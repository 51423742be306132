/*
 * Holds one SQL DECIMAL value as a BigDecimal together with m_isSet and m_isNull flags. setDecimal
 * and setNull both mark the wrapper set, and a null argument to setDecimal is treated the same as
 * setNull. getDecimal and convertToDataWrapper then read that state, with getDecimal rejecting
 * only the unset case.
 */
package com.wellerix.hive.sqlengine.executor.datawrapper;

import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * This class wraps BigDecimals but can only retrieve BigDecimals.
 * 
 */
public class SqlDecimalDataWrapper extends DefaultSqlDataWrapper
{
    private BigDecimal m_data;
    private boolean m_isSet = false;
    private boolean m_isNull = false;

    @Override
    public DataWrapper convertToDataWrapper()
    {
        DataWrapper dataWrapper = new DataWrapper();

        if (m_isSet)
        {
            if (m_isNull)
            {
                dataWrapper.setNull(Types.DECIMAL);
            }
            else
            {
                dataWrapper.setDecimal(m_data);
            }
        }
        return dataWrapper;
    }

    @Override
    public BigDecimal getDecimal() throws ErrorException
    {
        // Only the unset state throws; a wrapper set to null returns null here rather than raising
        // NullPointerException.
        if (!m_isSet)
        {
            throw SQLEngineExceptionFactory.requestedDataNotSet();
        }
        return m_data;
    }

    @Override
    public int getType()
    {
        return Types.DECIMAL;
    }

    @Override
    public boolean isNull()
    {
        return m_isNull;
    }

    @Override
    public boolean isSet()
    {
        return m_isSet;
    }

    @Override
    public void setDecimal(BigDecimal data)
    {
        m_isSet = true;
        // A null argument records a SQL null, which keeps m_isNull in step with m_data.
        if (null == data)
        {
            m_isNull = true;
        }
        else
        {
            m_isNull = false;
        }
        m_data = data;
    }

    @Override
    public void setNull()
    {
        m_isSet = true;
        m_isNull = true;
        m_data = null;
    }
}
