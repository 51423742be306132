package com.wellerix.hiveserver2.dsi.core.utilities.impl.future;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.wellerix.hiveserver2.dsi.exceptions.future.UnsupportedException;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.support.IWarningListener;

/**
 * Gives the JDBC layer a sink that takes JDBC values for a parameter.
 */
public final class ConvertingJDBCDataSink {
    private ConvertingJDBCDataSink() {
    }

    /**
     * Returns the sink itself when it takes JDBC values. The Hive sinks all do, turning each value
     * into a literal whatever the parameter's declared type, so no converting wrapper is needed.
     *
     * @param sink            the execution's sink.
     * @param typeMetadata    the parameter's declared type.
     * @param warningListener the listener of the statement.
     * @return the sink that takes JDBC values.
     * @throws UnsupportedException when the sink takes no JDBC values.
     */
    public static IJDBCDataSink wrapDataSinkIfNecessary(ISqlDataSink sink, IColumn typeMetadata,
                                                        IWarningListener warningListener)
            throws UnsupportedException {
        if (sink instanceof IJDBCDataSink) {
            return (IJDBCDataSink) sink;
        }
        String key = HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name();
        throw new UnsupportedException(key, HiveJDBCCommonDriver.s_HiveMessages.getMessage(key,
                typeMetadata.getTypeName()));
    }
}
