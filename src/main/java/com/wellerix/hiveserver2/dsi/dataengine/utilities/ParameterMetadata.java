package com.wellerix.hiveserver2.dsi.dataengine.utilities;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;

/**
 * The metadata of one parameter of a prepared text.
 */
public class ParameterMetadata {
    private final int m_parameterNumber;
    private final ParameterType m_parameterType;
    private final IColumn m_typeMetadata;
    private final Nullable m_nullable;

    /**
     * @param parameterNumber the 1-based number.
     * @param parameterType   the direction.
     * @param typeMetadata    the declared type (SQL type, type name, precision, scale).
     * @param nullable        whether it takes NULL.
     */
    public ParameterMetadata(int parameterNumber, ParameterType parameterType, IColumn typeMetadata,
                             Nullable nullable) {
        m_parameterNumber = parameterNumber;
        m_parameterType = parameterType;
        m_typeMetadata = typeMetadata;
        m_nullable = nullable;
    }

    /**
     * @return the 1-based number.
     */
    public int getParameterNumber() {
        return m_parameterNumber;
    }

    /**
     * @return the direction.
     */
    public ParameterType getParameterType() {
        return m_parameterType;
    }

    /**
     * @return the declared type.
     */
    public IColumn getTypeMetadata() {
        return m_typeMetadata;
    }

    /**
     * @return whether it takes NULL.
     */
    public Nullable getNullable() {
        return m_nullable;
    }
}
