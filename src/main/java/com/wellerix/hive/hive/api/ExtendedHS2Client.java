/*
 * Extends a HiveServer2 Thrift client so that it picks a wire protocol when the session opens and
 * reads results either row by row or column by column to match. openSession stores the detected
 * version in m_serverVersionName, and every other method branches on that field: v0_13 gets the V6
 * protocol and columnar row sets, v0_12 gets V3, and v0_11 and v0_10 stay on V1 with row-wise
 * data. For columnar results, HS2v6Buffer keeps a null-bitmap cursor that fetchNRows resets,
 * parseRow advances once per row and getData reads. The metadata calls each open a server
 * operation, fetch a single block of at most m_rowsFetchedPerBlock rows, close the operation and
 * turn the names into lists or ColumnMetadata.
 */
package com.wellerix.hive.hive.api;

import com.wellerix.hive.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.hive.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hive.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.dsi.utilities.StringConverter;
import com.wellerix.hive.hivecommon.DatabaseMeatadataInfo;
import com.wellerix.hive.hivecommon.HiveJDBCSettings;
import com.wellerix.hive.hivecommon.api.CurrentBufferContext;
import com.wellerix.hive.hivecommon.api.DataTypeUtilities;
import com.wellerix.hive.hivecommon.api.HS2Buffer;
import com.wellerix.hive.hivecommon.api.HiveExecutionContext;
import com.wellerix.hive.hivecommon.api.RowsetBuffer;
import com.wellerix.hive.hivecommon.api.ServerVersion;
import com.wellerix.hive.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hive.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hive.support.ILogger;
import com.wellerix.hive.support.IWarningListener;
import com.wellerix.hive.support.Warning;
import com.wellerix.hive.support.WarningCode;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hive.service.cli.thrift.TBinaryColumn;
import org.apache.hive.service.cli.thrift.TBoolColumn;
import org.apache.hive.service.cli.thrift.TByteColumn;
import org.apache.hive.service.cli.thrift.TCloseOperationReq;
import org.apache.hive.service.cli.thrift.TCloseSessionReq;
import org.apache.hive.service.cli.thrift.TColumn;
import org.apache.hive.service.cli.thrift.TColumnDesc;
import org.apache.hive.service.cli.thrift.TDoubleColumn;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;
import org.apache.hive.service.cli.thrift.TFetchResultsResp;
import org.apache.hive.service.cli.thrift.TGetColumnsReq;
import org.apache.hive.service.cli.thrift.TGetColumnsResp;
import org.apache.hive.service.cli.thrift.TGetInfoReq;
import org.apache.hive.service.cli.thrift.TGetInfoResp;
import org.apache.hive.service.cli.thrift.TGetInfoType;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.cli.thrift.TGetSchemasReq;
import org.apache.hive.service.cli.thrift.TGetSchemasResp;
import org.apache.hive.service.cli.thrift.TGetTablesReq;
import org.apache.hive.service.cli.thrift.TGetTablesResp;
import org.apache.hive.service.cli.thrift.TI16Column;
import org.apache.hive.service.cli.thrift.TI32Column;
import org.apache.hive.service.cli.thrift.TI64Column;
import org.apache.hive.service.cli.thrift.TOpenSessionReq;
import org.apache.hive.service.cli.thrift.TOperationHandle;
import org.apache.hive.service.cli.thrift.TProtocolVersion;
import org.apache.hive.service.cli.thrift.TRow;
import org.apache.hive.service.cli.thrift.TRowSet;
import org.apache.hive.service.cli.thrift.TStringColumn;
import org.apache.hive.service.cli.thrift.TTypeEntry;
import org.apache.hive.service.cli.thrift.TTypeId;
import org.apache.hive.service.cli.thrift.TTypeQualifiers;
import org.apache.thrift.protocol.TProtocol;

public class ExtendedHS2Client extends com.wellerix.hive.hivecommon.api.HS2Client
{
  
  /**
   * Holds one fetched block of columnar (v0_13) results. The null cursor is kept across calls:
   * each typed column carries a bitmap of null flags, and the current row's flag is found at byte
   * m_indexInNullArray, bit m_bitIndexInCurrentNullByte.
   */
  private static class HS2v6Buffer extends HS2Buffer
  {
    /**
     * Entry i has only bit i set, so it isolates the flag of the i-th row in a group of eight. For
     * example, row 10 lives in null byte 1 at bit 2 and is tested with mask 4.
     */
    private static final byte[] BITMASK_TO_CELL_MAP = new byte[] {
        (byte) 1, (byte) 2, (byte) 4, (byte) 8, (byte) 16, (byte) 32, (byte) 64,
        (byte) 128 };
    
    /**
     * Byte index of the current row in every column's null bitmap. With the bit index below, the
     * current row is m_indexInNullArray * 8 + m_bitIndexInCurrentNullByte.
     */
    public int m_indexInNullArray = 0;
    /**
     * Bit position, 0 to 7, of the current row inside the null byte. parseRow wraps it back to 0
     * when it reaches 8.
     */
    public int m_bitIndexInCurrentNullByte = 0;
    /**
     * False after a reset, so that the first parseRow of a block stays on row 0 instead of
     * advancing past it.
     */
    public boolean m_hasParsedFirstRow = false;
    
    /**
     * Takes the block's row count from the values list of column 0, whichever typed list is set
     * there. The string list is read when none of the other types is set.
     */
    public int getNumRows()
    {
      TColumn column = m_hiveServer2Buffer.getResults().getColumns().get(0);
        if (column.isSetBinaryVal()) {
          return column.getBinaryVal().getValuesSize();
        } else if (column.isSetBoolVal()) {
            return column.getBoolVal().getValuesSize();
        } else if (column.isSetByteVal()) {
            return column.getByteVal().getValuesSize();
        } else if (column.isSetDoubleVal()) {
            return column.getDoubleVal().getValuesSize();
        } else if (column.isSetI16Val()) {
            return column.getI16Val().getValuesSize();
        } else if (column.isSetI32Val()) {
            return column.getI32Val().getValuesSize();
        } else if (column.isSetI64Val()) {
            return column.getI64Val().getValuesSize();
        } else {
            return column.getStringVal().getValuesSize();
        }
    }
    
    /**
     * Reads one cell into retrievedData, choosing the Thrift typed list from sqlType. The value
     * comes from index row, but the null test uses the cursor fields, so parseRow must already
     * have moved the cursor onto that row. Null cells and every fixed-width type return false.
     * BINARY and VARCHAR return what DSITypeUtilities reports for the chunk starting at offset and
     * limited to maxSize. A type with no case throws ErrorException.
     */
    public boolean getData(
        int column,
        long offset,
        long maxSize,
        DataWrapper retrievedData,
        int row,
        short sqlType,
        String currentProcessingQuery) throws ErrorException {
            switch (sqlType) {
            
            case java.sql.Types.TINYINT:
              {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                TByteColumn byteValList = tempCol.getByteVal();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, byteValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                // Hive tinyint arrives as a signed byte and is widened to short, so -1 stays -1.
                Byte byteVal = byteValList.getValues().get(row);
                retrievedData.setTinyInt((short) byteVal.byteValue());
                }
                break;
            case java.sql.Types.BIGINT:
              {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                TI64Column bigintValList = tempCol.getI64Val();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, bigintValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                Long bigintVal = bigintValList.getValues().get(row);
                retrievedData.setBigInt(bigintVal);
                }
                break;
            case java.sql.Types.BINARY:
                {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                TBinaryColumn binaryValList = tempCol.getBinaryVal();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, binaryValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                // A list entry of null, or a buffer without a backing array, is reported as SQL
                // NULL further down rather than as empty binary.
                java.nio.ByteBuffer value = binaryValList.getValues().get(row);
                
                if  (value != null && value.array() != null) {
                  // Copying from offset and limiting to maxSize is delegated, and its return value
                  // is passed straight back to the caller.
                  return DSITypeUtilities.outputBinary(value.array(), retrievedData, offset, maxSize);
                }
                else {
                  retrievedData.setNull(sqlType);
                  return false;
                }
              }
            case java.sql.Types.DECIMAL:
                {
                // DECIMAL values come as text in the string column. They are not carried in a
                // numeric list.
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                TStringColumn strValList = tempCol.getStringVal();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, strValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                String value = strValList.getValues().get(row);
                // The BigDecimal constructor throws NumberFormatException on text it cannot parse.
                // That exception is unchecked and leaves this method as is, not as an
                // ErrorException.
                retrievedData.setDecimal(new java.math.BigDecimal(value));
                }
                break;
            case  java.sql.Types.INTEGER:
              {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                TI32Column intValList = tempCol.getI32Val();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, intValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                Integer intVal = intValList.getValues().get(row);                        
                retrievedData.setInteger(intVal);
                }
                break;
            case  java.sql.Types.SMALLINT:
              {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                TI16Column shortValList = tempCol.getI16Val();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, shortValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                Short shortVal = shortValList.getValues().get(row);
                retrievedData.setSmallInt(shortVal);
                }
                break;
            case java.sql.Types.REAL:
              {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                // REAL is carried in the double column and narrowed with floatValue, so digits
                // beyond float precision are lost.
                TDoubleColumn doubleValList = tempCol.getDoubleVal();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, doubleValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                                  
                Double doubleVal = doubleValList.getValues().get(row);
                
                retrievedData.setReal(doubleVal.floatValue());
                }
                break;
              case java.sql.Types.DOUBLE:
                {
                  TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                  TDoubleColumn doubleValList = tempCol.getDoubleVal();
                  if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, doubleValList.getNulls())) {
                    retrievedData.setNull(sqlType);
                    return false;
                  }
                  
                  Double doubleVal = doubleValList.getValues().get(row);
                  
                  retrievedData.setDouble(doubleVal);
                  }
                  break;
            case java.sql.Types.VARCHAR:
                {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                TStringColumn strValList = tempCol.getStringVal();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, strValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                String value = strValList.getValues().get(row);
                return DSITypeUtilities.outputVarCharStringData(
                    value,
                    retrievedData,
                    offset,
                    maxSize);
                }
            case java.sql.Types.BOOLEAN:
              {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                TBoolColumn boolValList = tempCol.getBoolVal();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, boolValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                Boolean boolVal = boolValList.getValues().get(row);
                retrievedData.setBoolean(boolVal);
                }
                break;
            case java.sql.Types.DATE:
              {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                // DATE arrives as a string in the string column.
                TStringColumn strValList = tempCol.getStringVal();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, strValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                String value = strValList.getValues().get(row);
                              // Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
                              // IllegalArgumentException on anything else.
                              retrievedData.setDate(java.sql.Date.valueOf(value));
                }
                break;
            case java.sql.Types.TIMESTAMP:
              {
                TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
                // TIMESTAMP also arrives as text and is parsed by StringConverter.
                TStringColumn strValList = tempCol.getStringVal();
                if(checkIfNull(m_indexInNullArray, m_bitIndexInCurrentNullByte, strValList.getNulls())) {
                  retrievedData.setNull(sqlType);
                  return false;
                }
                
                String value = strValList.getValues().get(row);
                retrievedData.setTimestamp(StringConverter.parseTimestamp(value, null));
                }
                break;
            default:
                // A sqlType with no case here is reported as an ErrorException, not converted.
                ErrorException err = HiveJDBCCommonDriver.
                    s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_GENERAL_ERR.name(), new String[] {"Data Type May Not Supported"});
                throw err;
        }
      return false;
    }
    
    /**
     * Returns the string cell at row and column, or null when that cell's null flag is set. It
     * ignores the shared cursor and derives the bit from row, so it can be called without
     * parseRow, as getTypeQualifierSize does.
     */
    public String getString(int row, int column) throws Exception {
      TColumn tempCol = m_hiveServer2Buffer.getResults().getColumns().get(column);
      TStringColumn strCol = tempCol.getStringVal();
      if(checkIfNull(row, strCol.getNulls())) {
        return null;
      }
      return strCol.getValues().get(row);
    }

    /**
     * Splits a row number into a byte and a bit. For example, row 10 gives byte 10 / 8 = 1 and bit
     * 10 % 8 = 2.
     */
    private static boolean checkIfNull(int row, byte[] nullList) {
      int nullListIndex = row / 8;
      int bitIndex = row % 8;
      return checkIfNull(nullListIndex, bitIndex, nullList);
    }
    
    /**
     * Tests a single null flag. If the bitmap is too short to hold the byte, the cell counts as
     * not null, so an empty bitmap means a block with no nulls. bitIndex must be 0 to 7 to stay
     * inside BITMASK_TO_CELL_MAP.
     */
    private static boolean checkIfNull(int nullListIndex,
                                       int bitIndex,
                                       byte[] nullList) {
      if (nullListIndex >= nullList.length) {
        return false;
      }
      return (nullList[nullListIndex] & BITMASK_TO_CELL_MAP[bitIndex]) != 0; 
    }
    
  }
  
  /**
   * All setup, including the Thrift client and settings, is done by the base class.
   */
  public ExtendedHS2Client(HiveJDBCSettings settings,
      TProtocol protocol, ILogger logger,
      IWarningListener warningListener) throws ErrorException{
    super(settings, protocol, logger, warningListener);
  }
  
  /**
   * Before the base class loads a new block into a v0_13 buffer, the null cursor returns to row 0
   * so that the block's first parseRow starts at bit 0. The cast needs a buffer from
   * makeRowsetBuffer created under the same version.
   */
  @Override
  public void fetchNRows(HiveExecutionContext context, RowsetBuffer buffer,
      int rows) throws ErrorException {
    if (m_serverVersionName == ServerVersion.v0_13) {
      HS2v6Buffer buff = (HS2v6Buffer) buffer.m_buffer;
      buff.m_bitIndexInCurrentNullByte = 0;
      buff.m_indexInNullArray = 0;
      buff.m_hasParsedFirstRow = false;
      }
    super.fetchNRows(context, buffer, rows);
  }

  /**
   * Lists a table's columns by sending a GetColumns request and fetching one block of results.
   * Name and type come from result columns 3 and 5. For DECIMAL, VARCHAR and CHAR, a DESCRIBE
   * supplies the qualified type text. Any exception becomes a warning and an empty list, so a
   * caller cannot tell a failure from a table with no columns.
   */
  @Override
    public ArrayList<ColumnMetadata> getColumns(String schema, String table) {
      ArrayList<String> columnName;
      ArrayList<String> columnHiveTypeName;
      ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
      // Locks this client for the whole request, fetch and close sequence, and so also locks out
      // the other synchronized metadata calls that use the same session handle.
      synchronized (this)
      {
      try{    
      
        TGetColumnsReq columnRequest = new TGetColumnsReq();
        // m_DBType is sent as the catalog name.
        columnRequest.setCatalogName(m_DBType);
        columnRequest.setCatalogNameIsSet(true);
        columnRequest.setSchemaName(schema);
        columnRequest.setSchemaNameIsSet(true);
        columnRequest.setTableName(table);
        columnRequest.setTableNameIsSet(true);
        columnRequest.setSessionHandle(m_openSessionResp.getSessionHandle());
        columnRequest.setSessionHandleIsSet(true);
        TGetColumnsResp columnResponse = m_client.GetColumns(columnRequest);
       
        //get column metadata
        TOperationHandle columnOperationHandle = columnResponse.getOperationHandle();
        
        TFetchResultsReq columnFetchReq = new TFetchResultsReq();       
        columnFetchReq.setOperationHandle(columnOperationHandle);
        // Only one FetchResults call is made, so at most m_rowsFetchedPerBlock columns are
        // returned for a table.
        columnFetchReq.setMaxRows(m_settings.m_rowsFetchedPerBlock);
        TFetchResultsResp columnFetchResponse = m_client.FetchResults(columnFetchReq);
        
        TRowSet columnRows = columnFetchResponse.getResults();
        
        //fetch column information (in particular, column names and types)
        columnName = new ArrayList<String>();
        columnHiveTypeName = new ArrayList<String>();

        // Row-wise protocols deliver each result row as a TRow. Cell 3 holds the column name and
        // cell 5 holds the type name.
        if (ServerVersion.v0_12 == m_serverVersionName || ServerVersion.v0_11 == m_serverVersionName ||
                ServerVersion.v0_10 == m_serverVersionName) {
          for (TRow tempRow : columnRows.getRows())
          {
            columnName.add(tempRow.getColVals().get(3).getStringVal().getValue());
            columnHiveTypeName.add(tempRow.getColVals().get(5).getStringVal().getValue());
          }
        } else if (ServerVersion.v0_13 == m_serverVersionName) {
            // The columnar protocol delivers whole columns, so the same two positions are taken as
            // complete value lists.
            columnName = (ArrayList<String>) columnRows.getColumns().get(3).getStringVal().getValues();
            columnHiveTypeName = (ArrayList<String>) columnRows.getColumns().get(5).getStringVal().getValues();
        } else {
          // Any other version name gets a warning and an empty list.
          m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
              101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
              new String[] {"Not Supported Version" }));
          return new ArrayList<ColumnMetadata>();
        }
        /**
         * Build information necessary to create a ColumnMetadata
         */
        for (int row = 0; row < columnName.size(); row++)
        {
          String dataTypeName = "";
          String fullDataTypeName = "";
          // These are substring tests, so "CHAR" also matches every VARCHAR type. When a type
          // matches, the whole type list is replaced by the DESCRIBE output, and from then on the
          // entry at index row is read from that list.
          if(columnHiveTypeName.get(row).contains("DECIMAL") || columnHiveTypeName.get(row).contains("VARCHAR") || columnHiveTypeName.get(row).contains("CHAR")) {
          // qualified types need their full names from DESCRIBE
          columnHiveTypeName = getTypeQualifierSize(schema, table);
          dataTypeName = columnHiveTypeName.get(row);
          fullDataTypeName = columnHiveTypeName.get(row);
        }else {
          dataTypeName = columnHiveTypeName.get(row);
          fullDataTypeName = columnHiveTypeName.get(row);
        }

        // The SQL type is mapped from the type name. The configured string column size and decimal
        // scale are passed through to createColumn.
        columns.add(DataTypeUtilities.createColumn(
            ((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).getCatalogName(),
            schema,
            table,
            columnName.get(row),
            DataTypeUtilities.mapHiveTypeNameToSqltype(dataTypeName, getCurrentServerVersion(), 2),
            m_settings.m_stringColumnSize,   
            m_settings.m_decimalColumnScale,
            getCurrentServerVersion(),
            fullDataTypeName,
            2));  
      }
        
        //close column operation
        TCloseOperationReq closeOperationReq = new TCloseOperationReq();
        // The GetColumns operation is closed only on this success path.
        closeOperationReq.setOperationHandle(columnOperationHandle);
        m_client.CloseOperation(closeOperationReq);
  
        return columns;
        }catch(Exception ex) {
          m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
              101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
              new String[] {ex.getMessage() }));
          return new ArrayList<ColumnMetadata>();
          }
        }
    }
    
    /**
     * Builds ColumnMetadata for the result of an executed statement. The server is asked for the
     * schema only when the operation handle reports a result set, so statements without one give
     * an empty list. Each column uses the first entry of its type description. The SQL type comes
     * from that entry's primitive TTypeId, and the full name comes from fullColumnTypeNameBuilder.
     * Failures are raised as ErrorException, with the original exception as the cause.
     */
    @Override
    public ArrayList<ColumnMetadata> getResultSetMetadata(
        HiveExecutionContext context) throws ErrorException {
      ArrayList<ColumnMetadata> result;
      try {
      TGetResultSetMetadataReq request = new TGetResultSetMetadataReq();
  
      request.setOperationHandle(context.m_executeResponse.getOperationHandle());
  
      TGetResultSetMetadataResp response = null;
  
      if (request.getOperationHandle().isHasResultSet()) {
        response = m_client.GetResultSetMetadata(request);
        result = new ArrayList<ColumnMetadata>(response.getSchema().getColumns().size());
        for (TColumnDesc hiveColumn : response.getSchema().getColumns()) {
            // Only the first type entry is read, and its primitive entry supplies both the type id
            // and the qualifiers.
            TTypeEntry columnType = hiveColumn.getTypeDesc().getTypes().get(0);
            String fullColumnTypeName = fullColumnTypeNameBuilder(columnType);
            
          result.add(DataTypeUtilities.createColumn(
              ((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).getCatalogName(),
              null,
              null,
              hiveColumn.getColumnName(),
                            DataTypeUtilities.mapHiveTypeToSqlType(
                                              columnType.getPrimitiveEntry().getType()),
              m_settings.m_stringColumnSize,
              m_settings.m_decimalColumnScale,
              getCurrentServerVersion(),
              fullColumnTypeName,
              2));
          }
      } else {
        result = new ArrayList<ColumnMetadata>(0);
      }
  
      return result;
      }
      catch(Exception ex) {
        ErrorException err = HiveJDBCCommonDriver.
          s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_METADATA_GENERAL_ERR.name(),
            "Metadata Result Set Error");
          err.initCause(ex);
        throw err;
      }
      
    }
    
    /**
     * Returns all schema names, sorted, taken from column 0 of a single GetSchemas fetch block.
     * Unlike getColumns and getTables, a failure here is thrown as an ErrorException, not posted
     * as a warning.
     */
    @Override
      public ArrayList<String> getSchemas() throws ErrorException{
        ArrayList<String> schemas = new ArrayList<String>();
        synchronized (this)
        {
        try{
        
          TGetSchemasReq schemaRequest = new TGetSchemasReq();
          schemaRequest.setCatalogName(m_DBType);
          schemaRequest.setCatalogNameIsSet(true);
          schemaRequest.setSessionHandle(m_openSessionResp.getSessionHandle());
          schemaRequest.setSessionHandleIsSet(true);
          TGetSchemasResp schemaResponse = m_client.GetSchemas(schemaRequest);
        
          //get schema metadata
          TOperationHandle schemaOperationHandle = schemaResponse.getOperationHandle();
        
          TFetchResultsReq schemaFetchReq = new TFetchResultsReq();
          schemaFetchReq.setOperationHandle(schemaOperationHandle);
          schemaFetchReq.setMaxRows(m_settings.m_rowsFetchedPerBlock);
          TFetchResultsResp schemaFetchResponse = m_client.FetchResults(schemaFetchReq);
          TRowSet schemaRows = schemaFetchResponse.getResults();
          // On row-wise protocols the schema name is the first cell of each row.
          if (ServerVersion.v0_12 == m_serverVersionName || ServerVersion.v0_11 == m_serverVersionName ||
                  ServerVersion.v0_10 == m_serverVersionName) {
            for (TRow tempRow : schemaRows.getRows())
            {
              schemas.add(tempRow.getColVals().get(0).getStringVal().getValue());
            }
          } else if (ServerVersion.v0_13 == m_serverVersionName) {
            // On the columnar protocol the whole of column 0 is the list. It replaces the empty
            // list created above.
            schemas = (ArrayList<String>) schemaRows.getColumns().get(0).getStringVal().getValues();
          } else {
             m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
                  101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                  new String[] {"Not Supported Version" }));
            return new ArrayList<String>();
          }
        
          //close schema operation
          TCloseOperationReq closeOperationReq = new TCloseOperationReq();
          closeOperationReq.setOperationHandle(schemaOperationHandle);
          m_client.CloseOperation(closeOperationReq);
          // Natural String order, which is case-sensitive: "Zeta" sorts before "alpha".
          Collections.sort(schemas);
          return schemas;
        }
        catch(Exception ex) {
          ErrorException err = HiveJDBCCommonDriver.
            s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.HIVE_METADATA_GENERAL_ERR.name(),
              "Schema Metadata Error");
            err.initCause(ex);
            throw err;
        }
          
      }
    }

   /**
    * Lists table names of type TABLE in one schema, sorted, from one fetch block. Null or empty
    * schema falls back to m_settings.m_Schema. For v0_11 and v0_10, the operation is closed and
    * the base-class lookup is used instead. Failures become a warning and an empty list.
    */
   @Override
   public ArrayList<String> getTables(String schema) throws ErrorException {
    if(schema == null || schema.equals("") ){
        schema = m_settings.m_Schema;
      }
     ArrayList<String> tables = new ArrayList<String>();
     synchronized (this)
     {
     try{
     
       List<String> types = new ArrayList<String>();
       // Restricting table types to "TABLE" leaves views and other types out of the result.
       types.add("TABLE");
       
       TGetTablesReq tableRequest = new TGetTablesReq();
       tableRequest.setCatalogName(m_DBType);
       tableRequest.setCatalogNameIsSet(true);
       tableRequest.setSchemaName(schema);
       tableRequest.setSchemaNameIsSet(true);
       tableRequest.setTableNameIsSet(true);
       tableRequest.setTableTypes(types);
       tableRequest.setSessionHandle(m_openSessionResp.getSessionHandle());
       tableRequest.setSessionHandleIsSet(true);
       TGetTablesResp tableResponse = m_client.GetTables(tableRequest);
       
       //get table metadata
       TOperationHandle tableOperationHandle = tableResponse.getOperationHandle();
     
       TFetchResultsReq tableFetchReq = new TFetchResultsReq();
       tableFetchReq.setOperationHandle(tableOperationHandle);
       tableFetchReq.setMaxRows(m_settings.m_rowsFetchedPerBlock);
       TFetchResultsResp tableFetchResponse = m_client.FetchResults(tableFetchReq);
       TRowSet tableRows = tableFetchResponse.getResults();
       // On v0_12 the table name is cell 2 of each row.
       if (ServerVersion.v0_12 == m_serverVersionName) {
         for (TRow tempRow : tableRows.getRows())
         { 
           tables.add(tempRow.getColVals().get(2).getStringVal().getValue());
         }
       } else if (ServerVersion.v0_11 == m_serverVersionName || ServerVersion.v0_10 == m_serverVersionName) {
         // The operation opened above is closed first, because the base-class path makes its own
         // requests.
         TCloseOperationReq closeOperationReq = new TCloseOperationReq();
         closeOperationReq.setOperationHandle(tableOperationHandle);
         m_client.CloseOperation(closeOperationReq);
         return super.getTables(schema);
       } else if (ServerVersion.v0_13 == m_serverVersionName) {
         // On v0_13 the whole of column 2 holds the names.
         tables = (ArrayList<String>) tableRows.getColumns().get(2).getStringVal().getValues();
       } else {
         m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
              101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
              new String[] {"Not Supported Version" }));
         return new ArrayList<String>();
       }
     
       //close table operation
       TCloseOperationReq closeOperationReq = new TCloseOperationReq();
       closeOperationReq.setOperationHandle(tableOperationHandle);
       m_client.CloseOperation(closeOperationReq);
       Collections.sort(tables);
       return tables;
     }
     catch(Exception ex) {
       m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
           101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
           new String[] {ex.getMessage() }));
       return new ArrayList<String>();
       }
     }
   }

  @Override
  public RowsetBuffer<HS2Buffer> makeRowsetBuffer() {
    // fetchNRows and parseRow cast the inner buffer to HS2v6Buffer when the version is v0_13, so
    // only that version gets the columnar buffer with its null cursor.
    RowsetBuffer<HS2Buffer> buffer = new RowsetBuffer<HS2Buffer>();
    if (ServerVersion.v0_13 == m_serverVersionName) {
      buffer.m_buffer = new HS2v6Buffer();
    } else {
      buffer.m_buffer = new HS2Buffer();
    }
    return buffer;
  }
  
    /**
     * Moves the v0_13 null cursor to the next row; for other versions it does nothing. Trace after
     * a reset: call 1 stays at byte 0, bit 0; calls 2 to 8 give bits 1 to 7; call 9 reaches bit 8,
     * which wraps to byte 1, bit 0, which is row 8.
     */
    @Override
    public void parseRow(CurrentBufferContext bufferContext) throws ErrorException{
    if (ServerVersion.v0_13 == m_serverVersionName) {
      HS2v6Buffer buffer = (HS2v6Buffer) bufferContext.m_currentBuffer.m_buffer;
      if (!buffer.m_hasParsedFirstRow) {
        // This is the first row, so don't advance the null bit position.
        buffer.m_hasParsedFirstRow = true;
        buffer.m_bitIndexInCurrentNullByte = 0;
        buffer.m_indexInNullArray = 0;
        } else {
          ++buffer.m_bitIndexInCurrentNullByte;
          if (buffer.m_bitIndexInCurrentNullByte == 8) {
            buffer.m_bitIndexInCurrentNullByte = 0;
            ++buffer.m_indexInNullArray;
          }
        }
      }        
    }
    
    /**
     * Builds a qualified type name from the type qualifiers, for example DECIMAL(10, 2) or
     * CHAR(20). Every other type gives the literal string "null". CHAR and DECIMAL are built for
     * v0_13, VARCHAR for v0_12 and v0_13.
     */
    private String fullColumnTypeNameBuilder(TTypeEntry columnType) {

      TTypeQualifiers typeValueMap = columnType.getPrimitiveEntry().getTypeQualifiers();
      TTypeId dataType = columnType.getPrimitiveEntry().getType();
      // CHAR and DECIMAL qualifiers are only read on the V6 protocol.
      if ((ServerVersion.v0_13 == this.getCurrentServerVersion())) {
        if (dataType.name().equalsIgnoreCase("CHAR_TYPE")) {
          int charMaxSize = typeValueMap.getQualifiers().
            get("characterMaximumLength").getI32Value();
          return "CHAR(" +  charMaxSize + ")";  
        }
          if (dataType.name().equalsIgnoreCase("DECIMAL_TYPE")) {        
          int precision = typeValueMap.getQualifiers().
            get("precision").getI32Value();
          int scale = typeValueMap.getQualifiers().
            get("scale").getI32Value();
          return "DECIMAL(" + precision + ", " + scale + ")";
        }

      }
      // VARCHAR qualifiers are read on both the V3 and V6 protocols.
      if ((ServerVersion.v0_12 == this.getCurrentServerVersion()) || 
          (ServerVersion.v0_13 == this.getCurrentServerVersion())) {
        if (dataType.name().equalsIgnoreCase("VARCHAR_TYPE")) {
          int varcharMaxSize = typeValueMap.getQualifiers().
          get("characterMaximumLength").getI32Value();
          return "VARCHAR(" + varcharMaxSize + ")"; 
        }
        } 
      // This literal four-letter text is handed to createColumn as the full type name for every
      // unqualified type.
      return "null";
    }
    
    /**
     * Runs DESCRIBE on the table and returns column 1 of every output row, which holds the type
     * text, upper-cased and trimmed, in DESCRIBE row order. It reads every block until the server
     * reports no more rows. Any failure closes the operation if it was started, posts a warning
     * and returns an empty list.
     */
    private ArrayList<String> getTypeQualifierSize(String schema, String table) {
      String schemaStr = "";
      ArrayList<String> DataFullName = new ArrayList<String>();
      HiveExecutionContext context = null;
      try {
        // With no schema, the configured default schema qualifies the table name.
        if (schema == null || schema.equals("")) {
          schemaStr = quoteIdentifier(m_settings.m_Schema) + ".";
        } else {
          schemaStr = quoteIdentifier(schema) + ".";
        }
        // Both parts are quoted. For example, schema sales and table my`t give DESCRIBE
        // `sales`.`my``t`.
        context = executeStatement("DESCRIBE " + schemaStr + quoteIdentifier(table));
        // The buffer comes from this class's makeRowsetBuffer, so on v0_13 it is columnar and
        // fetchNRows resets its cursor.
        RowsetBuffer<HS2Buffer> buffer = makeRowsetBuffer();
        do {
          fetchNRows(context, buffer, m_settings.m_rowsFetchedPerBlock);
          checkFetchErrors(buffer);
          // getString tests nulls by row number, so this loop does not need parseRow to move the
          // cursor.
          int numRows = buffer.m_buffer.getNumRows();
          
          for (int row = 0; row < numRows; ++row) { 
            String value = buffer.m_buffer.getString(row, 1);
            // Separator rows, such as those before a partitioned table's partition columns, can
            // have no type; they keep their place as null.
            DataFullName.add(null == value ? null : value.toUpperCase().trim());
          }
     } while (buffer.m_buffer.m_hiveServer2Buffer.isHasMoreRows());
      // On success the DESCRIBE operation is closed before the list is returned.
      closeOperation(context);
      return DataFullName;
      } catch (Exception ex) {
        if (null != context) {
          try {
            // A failed fetch still releases the DESCRIBE operation on the server.
            closeOperation(context);
          } catch (Exception closeEx) {
            // The warning below reports the first failure.
          }
        }
        m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
            101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
            new String[] {ex.getMessage() }));
        return new ArrayList<String>();
    }
  }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
     * String.valueOf turns a null name into the text "null", which gives `null`.
     */
    private static String quoteIdentifier(String name) {
      return "`" + String.valueOf(name).replace("`", "``") + "`";
    }
    
 /**
  * Opens a session on the V1 protocol and asks the server for its DBMS version and name. That pair
  * is stored in dbmdInfo and decides m_serverVersionName. For a 0.12 or 0.13 server, the V1
  * session is closed and the same request is sent again with V3 or V6, so the delegation settings
  * carry over. Any failure is wrapped in an ErrorException whose cause is the original exception.
  */
 @Override
 protected void openSession() throws ErrorException {
   try {
     TOpenSessionReq req = new TOpenSessionReq();
     req.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1);
     req.setClient_protocolIsSet(true);
     // With a delegation user set, the proxy-user key is chosen by m_DBType. Any other DB type
     // sends an empty configuration map.
     if (null != this.m_settings.m_delegationUID) {
       Map<String,String> delMap = new HashMap<String, String>();
       if (this.m_DBType.equals("Hive")) {
         delMap.put("hive.server2.proxy.user", this.m_settings.m_delegationUID);
       } else if (this.m_DBType.equals("Impala")) {
         delMap.put("impala.doas.user", this.m_settings.m_delegationUID);
       }
       req.setConfiguration(delMap);
     }
     m_openSessionResp = m_client.OpenSession(req);

     // Get the server version
     TGetInfoReq dbmdServerVerReq = new TGetInfoReq();
     dbmdServerVerReq.setInfoType(TGetInfoType.CLI_DBMS_VER);
     dbmdServerVerReq.setInfoTypeIsSet(true);
     dbmdServerVerReq.setSessionHandle(m_openSessionResp.getSessionHandle());
     dbmdServerVerReq.setSessionHandleIsSet(true);

     TGetInfoResp dbmdServerVerResp = m_client.GetInfo(dbmdServerVerReq);
     String currentServerVersion = dbmdServerVerResp.getInfoValue().getStringValue();

     //Get the product name
     TGetInfoReq dbmdProductNameReq = new TGetInfoReq();
     dbmdProductNameReq.setInfoType(TGetInfoType.CLI_DBMS_NAME);
     dbmdProductNameReq.setInfoTypeIsSet(true);
     dbmdProductNameReq.setSessionHandle(m_openSessionResp.getSessionHandle());
     dbmdProductNameReq.setSessionHandleIsSet(true);

     TGetInfoResp dbmdProductNameResp = m_client.GetInfo(dbmdProductNameReq);
     String currentProductName = dbmdProductNameResp.getInfoValue().getStringValue();
     this.dbmdInfo = new DatabaseMeatadataInfo(currentProductName, currentServerVersion);
     // The version string is matched by substring in the order 0.12, 0.13, 0.11. A string such as
     // "0.13.1" becomes v0_13, and a string matching none of them is treated as v0_10 on the V1
     // session.
     if (currentServerVersion.contains("0.12")) {
       m_serverVersionName = ServerVersion.v0_12;
       TCloseSessionReq closeSessionReq = new TCloseSessionReq();
       closeSessionReq.setSessionHandle(m_openSessionResp.getSessionHandle());
       closeSessionReq.setSessionHandleIsSet(true);
       m_client.CloseSession(closeSessionReq);
       // The session handle from this reopen replaces m_openSessionResp, so all later requests use
       // the newer protocol.
       req.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V3);
       m_openSessionResp = m_client.OpenSession(req);
     } else if (currentServerVersion.contains("0.13")) {
       m_serverVersionName = ServerVersion.v0_13;
       TCloseSessionReq closeSessionReq = new TCloseSessionReq();
       closeSessionReq.setSessionHandle(m_openSessionResp.getSessionHandle());
       closeSessionReq.setSessionHandleIsSet(true);
       m_client.CloseSession(closeSessionReq);
       req.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6);
       m_openSessionResp = m_client.OpenSession(req);
     } else if (currentServerVersion.contains("0.11")) {
       m_serverVersionName = ServerVersion.v0_11;
     } else {
       m_serverVersionName = ServerVersion.v0_10;
     }
     
   } catch (Exception ex){
     ErrorException err = HiveJDBCCommonDriver.
     s_HiveMessages.createGeneralException(
       HiveJDBCMessageKey.CONN_GENERAL_ERR.name(),
       "Open Session Error");
     err.initCause(ex);
     throw err;
   }
 }
}
