package com.wellerix.hive.sqlengine.executor.datawrapper;

import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.sqlengine.exceptions.SQLEngineException;
import com.wellerix.hive.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * This class wraps strings and can retrieve strings.
 * 
 */

public class SqlLongVarCharDataWrapper extends DefaultSqlDataWrapper
{
    private String m_data;
    private boolean m_isSet = false;
    private boolean m_isNull = false;

    @Override
    public DataWrapper convertToDataWrapper() throws SQLEngineException
    {
        DataWrapper dataWrapper = new DataWrapper();

        // State is read through isSet() and isNull(), so a subclass overriding those methods
        // decides what gets converted.
        if (isSet())
        {
            if (isNull())
            {
                dataWrapper.setNull(Types.LONGVARCHAR);
            }
            else
            {
                // Values from setChar, setVarChar and setLongVarChar all convert as LONGVARCHAR.
                dataWrapper.setLongVarChar(m_data);
            }
        }
        return dataWrapper;
    }

    @Override
    public String getLongVarChar() throws ErrorException
    {
        // A SQL NULL returns null instead of throwing. Only a wrapper that was never set raises an
        // error.
        return getData();
    }

    @Override
    public String getWLongVarChar() throws ErrorException
    {
        // This returns the same String as getLongVarChar, with no conversion applied.
        return getData();
    }

    @Override
    public int getType()
    {
        return Types.LONGVARCHAR;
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
    public void setChar(String data)
    {
        setData(data);
    }

    @Override
    public void setVarChar(String data)
    {
        setData(data);
    }

    @Override
    public void setLongVarChar(String data)
    {
        setData(data);
    }

    @Override
    public void setNull()
    {
        m_isSet = true;
        m_isNull = true;
        m_data = null;
    }

    /**
     * This method returns the value of the wrapped data if it has been set.
     * 
     * @return The data that was previously wrapped.
     * @throws ErrorException
     *             If the data was not set.
     */
    private String getData() throws ErrorException
    {
        if (!m_isSet)
        {
            throw SQLEngineExceptionFactory.requestedDataNotSet();
        }

        // The value is null when the wrapper holds SQL NULL.
        return m_data;
    }

    /**
     * This method handles storing the wrapped data and also handles setting the
     * is Set and is Null value appropriately.
     * 
     * @param data
     *            The data to wrap.
     */
    private void setData(String data)
    {
        m_isSet = true;
        // Passing null is equivalent to setNull().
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
}
