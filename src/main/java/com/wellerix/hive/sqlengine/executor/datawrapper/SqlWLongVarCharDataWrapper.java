package com.wellerix.hive.sqlengine.executor.datawrapper;

import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.dsi.exceptions.IncorrectTypeException;
import com.wellerix.hive.sqlengine.exceptions.SQLEngineException;
import com.wellerix.hive.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.hive.sqlengine.utilities.SQLEngineMessageKey;
import com.wellerix.hive.support.exceptions.ErrorException;

/**
 * This class wraps strings and can retrieve strings and wide strings.
 * 
 */
public class SqlWLongVarCharDataWrapper extends DefaultSqlDataWrapper
{
    private String m_data;
    private boolean m_isSet = false;
    private boolean m_isNull = false;

    @Override
    public DataWrapper convertToDataWrapper() throws SQLEngineException
    {
        DataWrapper dataWrapper = new DataWrapper();

        if (isSet())
        {
            if (isNull())
            {
                // -10 is the WLONGVARCHAR type code.
                dataWrapper.setNull(-10);
            }
            else
            {
                // setData with an explicit type code can raise IncorrectTypeException. It is
                // rethrown as an SQLEngineException with INVALID_OPERATION, so callers only deal
                // with engine exceptions.
                try
                {
                    dataWrapper.setData(-10, m_data);
                }
                catch (IncorrectTypeException e)
                {
                    // This shouldn't happen
                    throw new SQLEngineException(
                        SQLEngineMessageKey.INVALID_OPERATION.name(),
                        e);
                }
            }
        }
        return dataWrapper;
    }

    @Override
    public int getType()
    {
        // This must match the code used in convertToDataWrapper so that the reported type and the
        // converted type agree.
        return -10;
    }

    @Override
    public String getWLongVarChar() throws ErrorException
    {
        // This is the only getter. All six setters, narrow or wide, store into the same String, so
        // any of them can be read back here.
        return getData();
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
        // The narrow setters store the String unchanged. The value still converts under the wide
        // type code.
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

    @Override
    public void setVarChar(String data)
    {
        setData(data);
    }

    @Override
    public void setWChar(String data)
    {
        setData(data);
    }

    @Override
    public void setWLongVarChar(String data)
    {
        setData(data);
    }

    @Override
    public void setWVarChar(String data)
    {
        setData(data);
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

        // The value is null when the wrapper holds SQL NULL. Only a wrapper that was never set
        // raises an error.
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
