/*
 * Holds one SQL BIT value as a boolean plus two flags, m_isSet and m_isNull, which together give
 * three states: unset, null, or holding a value. setBit and setBoolean store a value and clear the
 * null flag, while setNull marks the wrapper null and leaves the stored boolean as it was. Each
 * getter first runs checkValidRetrieval, then maps true to one and false to zero in the requested
 * numeric width. convertToDataWrapper copies the same state into a fresh DataWrapper.
 */
package com.wellerix.hive.sqlengine.executor.datawrapper;

import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.sql.Types;

/**
 * This class wraps booleans but can retrieved booleans, BigInt, Double,
 * Integer, SmallInt and TinyInt data.
 * 
 */
public class SqlBitDataWrapper extends DefaultSqlDataWrapper
{
    /**
     * Only meaningful while m_isSet is true and m_isNull is false; after setNull it still holds
     * the last boolean stored.
     */
    private boolean m_data;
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
                dataWrapper.setNull(Types.BIT);
            }
            else
            {
                dataWrapper.setBit(m_data);
            }
        }
        return dataWrapper;
    }

    @Override
    public BigInteger getBigInt() throws ErrorException, NullPointerException
    {
        checkValidRetrieval();
        return m_data ? BigInteger.ONE : BigInteger.ZERO;
    }

    @Override
    public boolean getBit() throws ErrorException, NullPointerException
    {
        checkValidRetrieval();
        return m_data;
    }

    @Override
    public double getDouble() throws ErrorException, NullPointerException
    {
        checkValidRetrieval();
        // The int literals 1 and 0 widen to 1.0 and 0.0 for the double return.
        return m_data ? 1 : 0;
    }

    @Override
    public long getInteger() throws ErrorException, NullPointerException
    {
        checkValidRetrieval();
        return m_data ? 1L : 0L;
    }

    @Override
    public int getSmallInt() throws ErrorException, NullPointerException
    {
        checkValidRetrieval();
        return m_data ? 1 : 0;
    }

    @Override
    public short getTinyInt() throws ErrorException, NullPointerException
    {
        checkValidRetrieval();
        return m_data ? (short) 1 : (short) 0;
    }

    @Override
    public int getType()
    {
        return Types.BIT;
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
        m_data = data;
        m_isNull = false;
    }

    @Override
    public void setBoolean(boolean data)
    {
        m_isSet = true;
        m_data = data;
        m_isNull = false;
    }

    @Override
    public void setNull()
    {
        // m_data is not cleared here, but checkValidRetrieval blocks every read while m_isNull is
        // true.
        m_isSet = true;
        m_isNull = true;
    }

    /**
     * Do validation checks before retrieval of data.
     */
    private void checkValidRetrieval() throws ErrorException
    {
        // The unset check comes first, so a wrapper that was never set reports not-set rather than
        // null, and one set to null throws NullPointerException instead of returning zero or
        // false.
        if (!m_isSet)
        {
            throw SQLEngineExceptionFactory.requestedDataNotSet();
        }
        if (m_isNull)
        {
            throw new NullPointerException(
                "Data requested, but the data is null.");
        }
    }
}
