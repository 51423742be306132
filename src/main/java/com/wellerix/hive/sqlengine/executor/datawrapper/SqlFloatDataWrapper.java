package com.wellerix.hive.sqlengine.executor.datawrapper;

import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * This class wraps doubles and can retrieve floats and doubles.
 * 
 */
public class SqlFloatDataWrapper extends DefaultSqlDataWrapper
{
    /**
     * The value is held as a double so that getFloat and getDouble return the same value. setReal
     * and setTinyInt widen their arguments into it.
     */
    private double m_data;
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
                dataWrapper.setNull(Types.FLOAT);
            }
            else
            {
                dataWrapper.setFloat(m_data);
            }
        }
        return dataWrapper;
    }

    @Override
    public double getDouble() throws ErrorException, NullPointerException
    {
        return getData();
    }

    @Override
    public double getFloat() throws ErrorException, NullPointerException
    {
        return getData();
    }

    @Override
    public int getType()
    {
        return Types.FLOAT;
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
    public void setBit(boolean data)
    {
        m_isSet = true;
        m_isNull = false;
        // A bit is stored as 1.0 or 0.0, so a true bit reads back as 1.0 from getFloat or
        // getDouble.
        if (data)
        {
            m_data = 1;
        }
        else
        {
            m_data = 0;
        }
    }

    @Override
    public void setFloat(double data)
    {
        setData(data);
    }

    @Override
    public void setReal(float data)
    {
        setData(data);
    }

    @Override
    public void setTinyInt(short data)
    {
        // The short is widened without loss. For example, 12 is stored as 12.0.
        setData(data);
    }

    @Override
    public void setNull()
    {
        m_isSet = true;
        // m_data keeps its previous value, and getData refuses to return it while m_isNull is
        // true.
        m_isNull = true;
    }

    /**
     * Get the data if it has been set and is not null.
     * 
     * @return The data in the double. It can be cast into a float if requested.
     * @throws ErrorException
     *             If there was no data set.
     * @throws NullPointerException
     *             If the data is null.
     */
    private double getData() throws ErrorException
    {
        // The not-set check runs before the null check, so an unset wrapper raises the engine
        // error rather than a NullPointerException.
        if (!m_isSet)
        {
            throw SQLEngineExceptionFactory.requestedDataNotSet();
        }
        if (m_isNull)
        {
            throw new NullPointerException(
                "Data requested, but the data is null.");
        }
        return m_data;
    }

    /**
     * Set the data in the wrapper and indicate that the wrapper is not null and
     * has been set by the driver.
     * 
     * @param data
     *            The data to wrap.
     */
    private void setData(double data)
    {
        m_isSet = true;
        m_data = data;
        m_isNull = false;
    }
}
