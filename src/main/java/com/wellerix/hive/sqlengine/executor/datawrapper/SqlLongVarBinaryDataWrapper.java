/*
 * Holds one SQL LONGVARBINARY value as a byte array with m_isSet and m_isNull flags. setBinary,
 * setVarBinary and setLongVarBinary all pass through setData, so a value from any of the three
 * binary setters is stored and later handed on as LONGVARBINARY. setData and setNull both mark the
 * wrapper set, and a null array counts as SQL null. getLongVarBinary and convertToDataWrapper read
 * that state.
 */
package com.wellerix.hive.sqlengine.executor.datawrapper;

import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * This class wraps byte arrays and can retrieve bytes arrays.
 * 
 */
public class SqlLongVarBinaryDataWrapper extends DefaultSqlDataWrapper
{
    private byte[] m_data;
    private boolean m_isSet = false;
    private boolean m_isNull = false;

    @Override
    public DataWrapper convertToDataWrapper()
    {
        DataWrapper dataWrapper = new DataWrapper();

        // An unset wrapper returns the new DataWrapper without calling any setter on it.
        if (m_isSet)
        {
            if (m_isNull)
            {
                dataWrapper.setNull(Types.LONGVARBINARY);
            }
            else
            {
                dataWrapper.setLongVarBinary(m_data);
            }
        }
        return dataWrapper;
    }

    @Override
    public byte[] getLongVarBinary() throws ErrorException
    {
        // Only the unset state throws; after setNull this returns null. The stored array reference
        // is returned directly, so changes the caller makes to it are seen by this wrapper.
        if (!m_isSet)
        {
            throw SQLEngineExceptionFactory.requestedDataNotSet();
        }
        return m_data;
    }

    @Override
    public int getType()
    {
        return Types.LONGVARBINARY;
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
    public void setBinary(byte[] data)
    {
        setData(data);
    }

    @Override
    public void setLongVarBinary(byte[] data)
    {
        setData(data);
    }

    @Override
    public void setVarBinary(byte[] data)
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
     * Set the data in the wrapper and indicates that the wrapper has been set
     * by the driver.
     * 
     * @param data
     *            The data to be wrapped.
     */
    private void setData(byte[] data)
    {
        m_isSet = true;
        // A null array records a SQL null, the same state that setNull produces.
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
