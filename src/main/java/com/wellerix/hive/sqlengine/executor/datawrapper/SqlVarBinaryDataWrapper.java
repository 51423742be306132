/*
 * Holds one SQL VARBINARY value as a byte array with m_isSet and m_isNull flags. setBinary and
 * setVarBinary repeat the same logic inline, each marking the wrapper set and treating a null
 * array as SQL null, and setNull reaches that null state directly. getVarBinary and
 * getLongVarBinary both go through getData, so the stored value can be read under either binary
 * type, while convertToDataWrapper hands it on tagged as VARBINARY.
 */
package com.wellerix.hive.sqlengine.executor.datawrapper;

import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.sql.Types;

/**
 * This class wraps byte arrays and can retrieve byte arrays.
 * 
 */
public class SqlVarBinaryDataWrapper extends DefaultSqlDataWrapper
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
                dataWrapper.setNull(Types.VARBINARY);
            }
            else
            {
                dataWrapper.setVarBinary(m_data);
            }
        }
        return dataWrapper;
    }

    @Override
    public byte[] getLongVarBinary() throws ErrorException
    {
        return getData();
    }

    @Override
    public byte[] getVarBinary() throws ErrorException
    {
        return getData();
    }

    @Override
    public int getType()
    {
        return Types.VARBINARY;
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
        m_isSet = true;
        // This body matches setVarBinary line for line, so a change to how null input is handled
        // has to be made in both.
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
    public void setVarBinary(byte[] data)
    {
        m_isSet = true;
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

    /**
     * This method returns the value of the wrapped data if it has been set.
     * 
     * @return The data that was previously wrapped.
     * @throws ErrorException
     *             If the data was not set.
     */
    private byte[] getData() throws ErrorException
    {
        // Only the unset state throws; after setNull this returns null. The stored array reference
        // is returned directly, so changes the caller makes to it are seen by this wrapper.
        if (!m_isSet)
        {
            throw SQLEngineExceptionFactory.requestedDataNotSet();
        }

        return m_data;
    }
}
