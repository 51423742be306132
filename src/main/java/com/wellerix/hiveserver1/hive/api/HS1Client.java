/*
 * Implements a Hive client over the HiveServer1 Thrift service: statements go out through execute,
 * results come back as blocks of raw strings from fetchN, and column types are read from
 * getSchema. Construction opens the session by running SET -v to detect the server version, then
 * issues USE for the configured schema. The schema, table and column listings are built from SHOW
 * DATABASES, SHOW TABLES, and DESCRIBE or SELECT * statements. Each of those listings drains its
 * result through the same do/while fetch loop until fetchN returns an empty block. Statements run
 * one at a time under the client's own monitor, while current schema and catalog reads and writes
 * lock the shared settings object instead.
 */
package com.wellerix.hiveserver1.hive.api;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Schema;
import org.apache.hadoop.hive.service.ThriftHive;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;
import com.wellerix.hiveserver2.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.Nullable;
import com.wellerix.hiveserver2.dsi.exceptions.OperationCanceledException;
import com.wellerix.hiveserver2.hivecommon.DatabaseMetadataInfo;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.IServerVersion;
import com.wellerix.hiveserver2.hivecommon.api.CurrentBufferContext;
import com.wellerix.hiveserver2.hivecommon.api.DataTypeUtilities;
import com.wellerix.hiveserver2.hivecommon.api.HiveClientBase;
import com.wellerix.hiveserver2.hivecommon.api.HiveExecutionContext;
import com.wellerix.hiveserver2.hivecommon.api.HiveOperationContext;
import com.wellerix.hiveserver2.hivecommon.api.IExecutorUtility;
import com.wellerix.hiveserver2.hivecommon.api.RowsetBuffer;
import com.wellerix.hiveserver2.hivecommon.core.CoreUtils;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCStatement;
import com.wellerix.hiveserver2.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonFunctionsMetadataSourceRow;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.jdbc.utils.HivePkFkAPINotSupportedException;
import com.wellerix.hiveserver2.jdbc.utils.WarningsUtils;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.WarningCode;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.net.SocketTimeoutException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HS1Client extends HiveClientBase<HS1Buffer> {
  /**
   * Settings object passed in by the caller and changed in place: m_Schema by the constructor
   * fallback and setCurrentSchema, m_serverVersion and m_isConnAlive by openSession and
   * closeSession.
   */
  private HiveJDBCSettings m_settings;
  /**
   * Thrift client built from the caller's protocol; every statement, fetch and schema probe goes
   * through it, and closing reaches the transport through its input protocol.
   */
  private ThriftHive.Client m_client;
  private ILogger m_logger;
  private IWarningListener m_warningListener; 
  /**
   * Text of the last statement sent by executeStatementInternal; getData forwards it to the
   * buffer, so it reflects the most recent statement on this client rather than a particular
   * result set.
   */
  private String currentProcessingQuery;
  protected IServerVersion m_serverVersionName;
  protected int m_serverVersionNum;
  /**
   * Platform name and version text recorded by openSession during construction.
   */
  protected DatabaseMetadataInfo dbmdInfo;
  private final String PlatformName = "Apache Hive";
  
  /**
   * Exact-match lookup from lowercase Hive primitive type names to java.sql.Types codes; lookups
   * use the server's type string unchanged, so a name in another case or with parameters, such as
   * "decimal(10,2)", finds no entry and the callers default to VARCHAR.
   */
  private static final HashMap<String, Integer> s_hiveToSqlTypeMap =
      new HashMap<>();
 
   /*
    * Static map to store Hive Data types to SQL Data Types mapping
    */
  static 
  {
    // void has no SQL counterpart and is reported as VARCHAR, like string.
    s_hiveToSqlTypeMap.put("void", Types.VARCHAR);
    s_hiveToSqlTypeMap.put("string", Types.VARCHAR);
    s_hiveToSqlTypeMap.put("boolean", Types.BOOLEAN);
    s_hiveToSqlTypeMap.put("double", Types.DOUBLE);
    // Hive float is single precision, hence REAL rather than FLOAT.
    s_hiveToSqlTypeMap.put("float", Types.REAL);
    s_hiveToSqlTypeMap.put("tinyint", Types.TINYINT);
    s_hiveToSqlTypeMap.put("smallint", Types.SMALLINT);
    s_hiveToSqlTypeMap.put("int", Types.INTEGER);
    s_hiveToSqlTypeMap.put("bigint", Types.BIGINT);
    s_hiveToSqlTypeMap.put("timestamp", Types.TIMESTAMP);
    s_hiveToSqlTypeMap.put("binary", Types.VARBINARY);
    s_hiveToSqlTypeMap.put("decimal", Types.DECIMAL);
    s_hiveToSqlTypeMap.put("date", Types.DATE);
  }
  
  /**
   * Public constructor that creates a new HS1Client.
   *
   * @param settings
   *        Connection settings.
   *
   * @param protocol
   *        Thrift protocol.
   */
  public HS1Client(
      HiveJDBCSettings settings,
      TProtocol protocol,
      ILogger logger,
      IWarningListener warningListener) throws ErrorException {
    m_settings = settings;
    m_client = new ThriftHive.Client(protocol);
    m_logger = logger;
    m_warningListener = warningListener;
    
    // openSession must run before the USE statement: it records the server version and marks the
    // connection alive, and any failure there aborts construction with an exception, whereas a USE
    // failure below only posts a warning.
    openSession();
    
    try {
      // The schema name is backtick-quoted so it is sent as a single identifier; a null schema
      // makes quoteIdentifier throw, which also lands in the catch below.
      HiveOperationContext context =
          executeStatement("USE " + quoteIdentifier(m_settings.m_Schema), null);
      // The above statement will finish right away, but we'll still call close
      // to be more JDBC-like.
      closeOperation(context);
    } catch (Exception ex){
      // Warning code 101 with the general database/table message, posted to the listener and not
      // downgraded to a debug log entry.
      CoreUtils.postWarning(ex,  m_warningListener, WarningCode.GENERAL_WARNING, 101,
          HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(), logger,
          WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
      // Fall back to the default schema if the schema cannot be set.
      m_settings.m_Schema = "default";
    }
  }

  @Override
  public void cancelOperation(HiveOperationContext context) {
  }

  /**
   * Does nothing for this client, so fetch failures surface only as the ErrorException thrown by
   * fetchNRows, and the calls to this method in the fetch loops never throw.
   */
  @Override
  public void checkFetchErrors(RowsetBuffer buffer) throws ErrorException {
  }

  /**
   * Does nothing, so the closeOperation calls made after each statement in this class have no
   * effect.
   */
  @Override
  public void closeOperation(HiveOperationContext context) {
  }
  
  /**
   * This method closes the client connection.
   */
  @Override
  public void closeSession() throws ErrorException {
    try {
      // The null checks let closing proceed on a client whose protocol or transport is absent; in
      // that case only the alive flag is cleared.
      if (null != m_client && null != m_client.getInputProtocol()
          && null != m_client.getInputProtocol().getTransport()) {
        m_client.getInputProtocol().getTransport().close();
      }
      // Cleared only when closing did not throw; on failure the flag keeps its previous value.
      m_settings.m_isConnAlive = false;
    } catch (Exception e) {
      // Any failure, including a runtime exception from the transport, is reported as a session
      // error with the original exception kept as the cause.
      ErrorException errorException =
          HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.CONN_SESSION_ERR.name(),
              "Close Session Error");
      errorException.initCause(e);
      throw errorException;
    }
  }

  @Override
  public void disconnect() throws ErrorException {
    try {
      // closeSession closes the transport and clears the alive flag; its ErrorException is
      // rewrapped under the disconnect message key with the session error as cause.
      closeSession();
    } catch (ErrorException e) {
      ErrorException errorException =
          HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(), "Close Session Error");
      errorException.initCause(e);
      throw errorException;
    }
    try {
      if (null != m_client && null != m_client.getInputProtocol()
          && null != m_client.getInputProtocol().getTransport()) {
        m_client.getInputProtocol().getTransport().close();
      }
    } catch (Exception e) {
      ErrorException errorException =
          HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(), "Close socket Error");
      errorException.initCause(e);
      throw errorException;
    }

  }  
  
  /* 
   * Executes the query with hive thrift service. 
   * Returns the Execution context with query completion status.
   */
  public HiveExecutionContext executeStatement(
      String query,
      IExecutorUtility executorUtility) throws ErrorException {
    // Only one statement at a time goes over the connection.
    synchronized (this) {
      // The monitor is reentrant, so the metadata methods that already hold it on this object can
      // call here without blocking themselves.
      return executeStatementInternal(query);
    }
  }
  
  @Override
  public void executeUpdate(
    String query, 
    IExecutorUtility utility) throws ErrorException {
    // The returned context is dropped; executeStatementInternal has already marked it complete.
    this.executeStatement(query, utility);
  }

  @Override
  public void fetchRows(
      HiveOperationContext context,
      RowsetBuffer<HS1Buffer> buffer)
      throws ErrorException, OperationCanceledException {
    // Block size comes from the rows-fetched-per-block setting.
    fetchNRows(context, buffer, m_settings.m_rowsFetchedPerBlock);
  }

  @Override
  public void fetchNRows(
      HiveOperationContext context,
      RowsetBuffer<HS1Buffer> buffer,
      int numOfRows)
      throws ErrorException, OperationCanceledException {
    try {
      // fetchN returns the next block of up to numOfRows rows as raw strings; an empty list
      // signals the end of the result.
      buffer.getBuffer().m_hiveServer1Buffer = m_client.fetchN(numOfRows);

      // We have more rows if the buffer is not null and not empty.
      buffer.m_bufferHasMoreRows =
          (null != buffer.getBuffer().m_hiveServer1Buffer
              && !buffer.getBuffer().m_hiveServer1Buffer.isEmpty());

      // Only a non-empty block is initialized for reading; an empty or null block marks the server
      // as exhausted on the context, while the metadata loops in this class test the block itself.
      if (buffer.m_bufferHasMoreRows) {
        buffer.initializeBuffer();
      } else {
        context.m_serverHasMoreRows = false;
      }
    } catch (Exception e) {
      // Every failure, including Thrift transport errors, becomes a row fetching error with the
      // cause attached.
      ErrorException errorException =
          HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), "Row Fetching Error");
      errorException.initCause(e);
      throw errorException;
    }
  }
  @Override
  public boolean isSessionValid() {
    LogUtilities.logFunctionEntrance(m_logger);
    try {
      // getSchema serves as a round-trip probe; any exception, such as one from a closed
      // transport, is logged and reported as an invalid session rather than thrown.
      m_client.getSchema();
      return true;
    } catch (Exception e) {
      HiveJDBCExceptionUtils.logException(e, m_logger);
      return false;
    }
  }

  @Override
  public int getBinaryColumnSize() {
    return m_settings.m_binaryColumnSize;
  }
  
  /* 
   * 
   * Doesn't use the Metadata API in Hive since HS1 APIs do not support metadata
   * fetch functionality
   */
  public ArrayList<String> getCatalogs() throws ErrorException {
    // Initialize list to hold result.
    ArrayList<String> name_list = new ArrayList<String>();
    synchronized (this) {
      try {
        // The list holds exactly one entry, the configured platform catalog; no server call is
        // made.
        name_list.add(m_settings.m_platformCatalog);
      }catch (Exception e) {
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.HIVE_METADATA_CATALOG_ERR.name(),
              "Catalog Metadata Error");
      }
    }
    return name_list;
  }
    /*
    * Returns the columns of a table. Uses DESCRIBE schema.table where the server
    * supports it, otherwise the result set metadata of a SELECT * on the table.
    */
  public ArrayList<HiveCommonColumnMetadata> getColumns(String schemaName, String tableName) {
    // Initialize list to hold result.
    ArrayList<HiveCommonColumnMetadata> columnList = new ArrayList<HiveCommonColumnMetadata>();
    // Raw DESCRIBE rows collected across all fetched blocks before any parsing.
    ArrayList<String> describeTableResult = new ArrayList<String>();
    // A null or empty schema name means the session's current schema.
    if(schemaName == null || schemaName.equals("")){
      schemaName = getCurrentSchema();
    }
    synchronized (this) {
      try {     
        HiveExecutionContext executionContext=null;
        // Servers without DESCRIBE support get their columns from the result schema of a SELECT *
        // on the table; that path returns directly and never reaches the DESCRIBE parsing below.
        if (!m_settings.m_platformVersionUtils.supportsDescribeTable(
            m_settings.m_serverVersion)) {
          executionContext =
              executeStatement(
                  "SELECT * FROM " 
                  + quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName), null);
          ArrayList<HiveCommonColumnMetadata> columns = 
              getResultSetMetadataForHiveVersion_9(executionContext, schemaName, tableName);
          closeOperation(executionContext);
          return columns;
        } else {
          executionContext =
              executeStatement(
                  "DESCRIBE "
                      + quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName), null);
        }
      // Draining loop shared with getSchemas, getTables and openSession: it keeps fetching while
      // the block is null or has rows and stops at the first empty block.
      RowsetBuffer<HS1Buffer> buffer = makeRowsetBuffer(executionContext);
      do 
      {
        fetchNRows(executionContext, buffer, m_settings.m_rowsFetchedPerBlock);
        checkFetchErrors(buffer);
 
        if (null != buffer.getBuffer().m_hiveServer1Buffer) {
          for (String rawColumnRow : buffer.getBuffer().m_hiveServer1Buffer) {
            describeTableResult.add(rawColumnRow);
          }
        }
      }
        while (null == buffer.getBuffer().m_hiveServer1Buffer || 
        !buffer.getBuffer().m_hiveServer1Buffer.isEmpty());
        closeOperation(executionContext);     
        // Each DESCRIBE row is name, type and optional comment separated by tabs, e.g.
        // "id\tint\tthe key" gives column id of type INT with description "the key".
        for (String row : describeTableResult){
          String[] values = row.split("\t");
          // Validate the column name 
          if(null != values && values.length > 0 && null != values[0] 
              && 0 == values[0].trim().length()){
            break;
          }
          String description = null;
          // Only a row with exactly three fields yields a description; two fields, or more than
          // three, leave it null.
          if(values.length == 3){
            description = values[2].trim();
          }
        // The type name is uppercased before mapping, so DataTypeUtilities sees INT, STRING and so
        // on; every column is reported as nullable.
        columnList.add(DataTypeUtilities.createColumn(
          DSIDriverSingleton.getInstance().getCatalogName(),
          schemaName,
          tableName,
          values[0].trim(),
          description,
          DataTypeUtilities.mapHiveTypeNameToSqltype(
              values[1].trim().toUpperCase(),
                  1,
                  m_settings),
          values[1].trim().toUpperCase(),
          1,
          Nullable.NULLABLE.getIntValue(),
          m_settings));
        }
        
      } catch (Exception e) {
        // Any failure, including an unknown table, is posted as a warning and turns into an empty
        // list, which getTable reads as a missing table.
        CoreUtils.postWarning(e,  m_warningListener, WarningCode.GENERAL_WARNING, 101,
            HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(), m_logger,
            WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
        return new ArrayList<HiveCommonColumnMetadata>();
    }
      return columnList;
    }
  }
  
  /* 
   * 
   * Doesn't use the Metadata API in Hive since HS1 APIs do not support metadata
   * fetch functionality
   */
  public ArrayList<HiveCommonColumnMetadata> getColumns(
      Map<MetadataSourceColumnTag, String> searchPattern, ArrayList<String> searchArgs) {
    return null;
  }
  
  public ArrayList<HiveCommonColumnMetadata> getColumns(
      String catalog, String schemaName, String tableName) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // The catalog argument is not passed on; lookups run against the schemas of the connected Hive
    // instance.
    return getColumns(schemaName, tableName);
  }
  
  @Override
  public String getCurrentCatalog() {
    // Catalog and schema are read and written under the settings monitor, separate from the
    // client's own lock used for statements.
    synchronized (m_settings) {
      return m_settings.m_catalog;
    }
  }

  @Override
  public String getCurrentSchema() {
    synchronized (m_settings) {
      return m_settings.m_Schema;
    }
  }
  
  @Override
  public DatabaseMetadataInfo getDatabaseMetadataInfo(){
    return dbmdInfo;
  }
  
  public HiveExecutionContext GetForeignKeys(
      ArrayList<String> catalogNames, IColumn table)
      throws HivePkFkAPINotSupportedException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Primary and foreign key metadata is not offered by this client; callers get
    // HivePkFkAPINotSupportedException.
    throw new HivePkFkAPINotSupportedException();
  }
  
  /* 
   * 
   * Doesn't use the Metadata API in Hive since HS1 APIs do not support metadata
   * fetch functionality
   */
  public ArrayList<HiveCommonFunctionsMetadataSourceRow> getFunctions(
      Map<MetadataSourceColumnTag, String> searchPattern, ArrayList<String> searchArgs) throws ErrorException {
    return null;
  }
  
  @Override
  public ILogger getLogger() {
    return m_logger;
  }
  
  public HiveExecutionContext GetPrimaryKeys(
      ArrayList<String> catalogNames, IColumn table)
      throws HivePkFkAPINotSupportedException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Same as GetForeignKeys: key metadata is not offered, so this always throws.
    throw new HivePkFkAPINotSupportedException();
  }
  
  @Override
  public ArrayList<ColumnMetadata> getResultSetMetadata(HiveOperationContext context)
      throws ErrorException {
    try {
      // Schema of the most recent statement's result; the context argument is not consulted.
      Schema tableSchema = m_client.getSchema();

      ArrayList<ColumnMetadata> tableSchemaArray =
          new ArrayList<ColumnMetadata>(tableSchema.getFieldSchemasSize());
      if (null != tableSchema.getFieldSchemas()) {
        for (FieldSchema schemaField : tableSchema.getFieldSchemas()) {
          String rawDataType = "";
          short SQLDataType = 0;
          // Order of checks matters: complex types are tested first, then VARCHAR( before CHAR(
          // because "VARCHAR(" also contains "CHAR(". For example "varchar(20)" becomes VARCHAR,
          // "char(10)" CHAR, "decimal(10,2)" DECIMAL and "map<string,int>" VARCHAR with raw type
          // MAP<STRING,INT>.
          if (schemaField.getType().toUpperCase().contains("ARRAY<")
              || schemaField.getType().toUpperCase().contains("STRUCT<")
              || schemaField.getType().toUpperCase().contains("MAP<")
              || schemaField.getType().toUpperCase().contains("UNIONTYPE<")) {
            SQLDataType = Types.VARCHAR;
            rawDataType = schemaField.getType().toUpperCase();
          } else if (schemaField.getType().toUpperCase().contains("VARCHAR(")) {
            SQLDataType = Types.VARCHAR;
            rawDataType = schemaField.getType();
          } else if (schemaField.getType().toUpperCase().contains("DECIMAL(")) {
            SQLDataType = Types.DECIMAL;
            rawDataType = schemaField.getType();
          } else if (schemaField.getType().toUpperCase().contains("CHAR(")) {
            SQLDataType = Types.CHAR;
            rawDataType = schemaField.getType();
          } else {
            // Plain types are looked up by their exact server string; "int" maps to INTEGER with
            // the raw type left empty, and a name missing from the map falls back to VARCHAR.
            Integer sqlType = s_hiveToSqlTypeMap.get(schemaField.getType());
            if(null != sqlType){
              SQLDataType = sqlType.shortValue();
            }else{
              SQLDataType = Types.VARCHAR;
            }
          }
          // Result-set columns carry no schema, table or description; the raw type is uppercased
          // here, unlike in getResultSetMetadataForHiveVersion_9.
          tableSchemaArray.add(DataTypeUtilities.createColumn(DSIDriverSingleton.getInstance().getCatalogName(),
              null,// schema name
            null, // table name
            schemaField.getName(),
            null,// column description
            SQLDataType,
            rawDataType.toUpperCase(), 
            1, 
            Nullable.NULLABLE.getIntValue(),
            m_settings));
        }
      }
      return tableSchemaArray;
    } catch (Exception e) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(), 
          "Metadata Result Set Error");
    }
  }

  @Override
  public short getStringColumnSize() {
    return m_settings.m_stringColumnSize;
  }
  /**
   * Returns every database name from SHOW DATABASES, collected across all fetched blocks.
   */
  public ArrayList<String> getSchemas() throws ErrorException {
    // Initialize list to hold result.
    ArrayList<String> schemalist = new ArrayList<String>();
    synchronized (this) {
      try {
          HiveExecutionContext executionContext =
              executeStatement("SHOW DATABASES",null);
          RowsetBuffer<HS1Buffer> buffer = makeRowsetBuffer(executionContext);
          do
          {
          fetchNRows(executionContext, buffer, m_settings.m_rowsFetchedPerBlock);
          checkFetchErrors(buffer);

          if (null != buffer.getBuffer().m_hiveServer1Buffer) {
            for (String rawSchemaRow : buffer.getBuffer().m_hiveServer1Buffer) {
              schemalist.add(rawSchemaRow);
            }
          }
          }while(null == buffer.getBuffer().m_hiveServer1Buffer || 
              !buffer.getBuffer().m_hiveServer1Buffer.isEmpty());
          closeOperation(executionContext);
          // Natural String order is case-sensitive, so for example "Sales" sorts before "archive".
          Collections.sort(schemalist);

      } catch (Exception e) {
          // Any failure, from execution or fetching, is reported as a schema metadata error.
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(), 
              "Schema Metadata Error");
      }
    }
    return schemalist;
  }
  public ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
      Map<MetadataSourceColumnTag, String> schemaRowPattern, 
      ArrayList<String> searchArgs)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // The pattern and search arguments are not applied: all databases are returned, each paired
    // with the current catalog.
    ArrayList<String> schemasList = getSchemas();
    ArrayList<HiveCommonSchemasMetadataSourceRow> rawMetadataSchemas =
      new ArrayList<HiveCommonSchemasMetadataSourceRow>();
    for (String schema : schemasList) {
      rawMetadataSchemas.add(
          new HiveCommonSchemasMetadataSourceRow(getCurrentCatalog(), 
          schema));
    }
    return rawMetadataSchemas;
  }
  
  public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
      String schemaName) throws ErrorException {
    // Initialize list to hold result.
    ArrayList<HiveCommonTablesMetadataSourceRow> tables_list = new ArrayList<HiveCommonTablesMetadataSourceRow>();
    // A null or empty schema resolves to the current schema, and that resolved name is what each
    // returned row carries.
    if (schemaName == null || "".equals(schemaName)) {
      schemaName = getCurrentSchema();
    }
    synchronized (this) {
      try {        
        HiveExecutionContext executionContext =
            executeStatement("SHOW TABLES IN "
                + quoteIdentifier(schemaName),null);
        RowsetBuffer<HS1Buffer> buffer = makeRowsetBuffer(executionContext);
        do 
        {
        fetchNRows(executionContext, buffer, m_settings.m_rowsFetchedPerBlock);
        checkFetchErrors(buffer);

        if (null != buffer.getBuffer().m_hiveServer1Buffer) {
          for (String rawTableRow : buffer.getBuffer().m_hiveServer1Buffer) {
             // SHOW TABLES yields only names, so every row is reported with type TABLE and null
             // remarks.
             tables_list.add(
              new HiveCommonTablesMetadataSourceRow(
                      getCurrentCatalog(), 
                      schemaName, 
                      rawTableRow, 
                      "TABLE", 
                      null));// remarks
           }
        }
        }while(null == buffer.getBuffer().m_hiveServer1Buffer || 
            !buffer.getBuffer().m_hiveServer1Buffer.isEmpty());
        closeOperation(executionContext);
      } catch (Exception e) {
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.HIVE_METADATA_TABLE_ERR.name(), 
              "Table Metadata Error");
      }
    }
    return tables_list;
  }
 
  public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
      Map<MetadataSourceColumnTag, String> tablesRowPattern,
      ArrayList<String> searchArgs) throws ErrorException {
    return null;
  }
  @Override 
  public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String catalog, String schemaName) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // The catalog argument is not passed on; only the schema narrows the listing.
    return getTables(schemaName);
  }

  public HiveJDBCPlaceholderTable getTable(
      String catalog,
      String schemaName,
      String tableName) throws ErrorException {
    // A null catalog is accepted; any other catalog not matching the platform catalog, ignoring
    // case, yields null.
    if (null != catalog && !catalog.equalsIgnoreCase(m_settings.m_platformCatalog)) {
      // Return empty metadata if the client isn't requesting catalog metadata for the Hive
      // instance.
      return null;
    }
    
    //Replace the empty schemaName by current schema
    if(schemaName == null || schemaName.equals("")){
      schemaName = getCurrentSchema();
    }

    // getColumns turns errors into an empty list, so both a missing table and a failed lookup end
    // in null here.
    ArrayList<HiveCommonColumnMetadata> columns = getColumns(schemaName, tableName);
    if ((null == columns) || (columns.isEmpty())) {
      // Table does not exist
      return null;
    } else {
      // Table exists
      return new HiveJDBCPlaceholderTable(columns);
    }
  }
  @Override
  public boolean getData(int columnIndex, 
      long dataOffset, 
      long bytesToRead, 
      DataWrapper dataBuffer,
      HiveExecutionContext executionContext,
      CurrentBufferContext bufferContext)
      throws ErrorException {
   // The column's SQL type code comes from the buffer context set up for the current result; the
   // buffer reads the value at the context's current row.
   short dataType = bufferContext.m_columnTypes[columnIndex];
      return bufferContext.m_currentBuffer.getBuffer().getData(
          columnIndex, 
          dataOffset, 
          bytesToRead, 
          dataBuffer, 
          bufferContext.m_currentRowInBuffer, 
          dataType,
          currentProcessingQuery, 
          m_settings);
  }
  
  @Override
  public IWarningListener getWarningListener() {
    return m_warningListener;
  }

  @Override
  public RowsetBuffer<HS1Buffer> makeRowsetBuffer(HiveOperationContext ctx) {
    // A fresh empty buffer on each call; the context argument is not used.
    return new RowsetBuffer<HS1Buffer>(new HS1Buffer());
  }

  @Override
  public boolean isMultiCatalogEnabled() {
    // Only the single platform catalog is exposed.
    return false;
  }
  
  public boolean IsSupportPrimaryKeysForeignKeys(){
    LogUtilities.logFunctionEntrance(m_logger);
    // Matches GetPrimaryKeys and GetForeignKeys, which always throw.
    return false;
  }
  @Override
  public boolean isSwitchRestrict() {
    return m_settings.m_switchCataANDSchema;  
  }

  @Override
  public void setCurrentCatalog(String catalog) throws ErrorException {   
  }

  @Override
  public void setCurrentSchema(String schemaName){
    synchronized (m_settings) {
      // Only the stored setting changes; no USE statement is sent to the server from here.
      m_settings.m_Schema = schemaName;
    }
  }
  
  @Override
  public void setWarningListener(IWarningListener warningListener) {
    m_warningListener = warningListener;
  }
  
  @Override
  protected TProtocol getProtocol() {
      // Output protocol of the Thrift client, handed to the base class.
      return m_client.getOutputProtocol();
  }

  /**
   * Wraps a Hive identifier in backticks, doubling any backticks it contains.
   */
  private static String quoteIdentifier(String name) {
    // Example: my`db becomes `my``db`; a null name throws NullPointerException.
    return "`" + name.replace("`", "``") + "`";
  }
  
  /**
   * Private method that executes the QueryExecution in Hive.
   * 
   * @param query
   *            SQL query
   * @throws ErrorException
   */
  private HiveExecutionContext executeStatementInternal(String query) throws ErrorException {
    try {
      // Stored before executing so that error messages and later getData calls see this text even
      // when execute fails.
      currentProcessingQuery = query;
      m_client.execute(currentProcessingQuery);

      // The statement has finished once execute returns, so the context is
      // marked as complete.
      HiveExecutionContext executionContext = new HiveExecutionContext(m_settings);
      executionContext.m_isExecutionComplete = true;
      executionContext.m_operation = currentProcessingQuery;
      
      return executionContext;
    } catch (Exception e) {
      // The message takes the server's error text, SQLSTATE HY000 and the query, with the Thrift
      // exception kept as cause; openSession relies on that cause to detect socket timeouts.
      ErrorException errorException =
          HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_GENERAL.name(),
              new String[]{e.getMessage(), "HY000",currentProcessingQuery});
      errorException.initCause(e);
      throw errorException;
    }
  }
  
  /**
   * Builds the column metadata of a table from the result set schema of the last
   * executed statement. Used for servers that don't support DESCRIBE schema.table.
   */
  private ArrayList<HiveCommonColumnMetadata> getResultSetMetadataForHiveVersion_9(
      HiveExecutionContext executionContext,
      String schemaName,
      String tableName)
      throws ErrorException {
    try {
      // Reads the schema of the SELECT * that getColumns just ran; the execution context argument
      // is not consulted.
      Schema tableSchema = m_client.getSchema();

      ArrayList<HiveCommonColumnMetadata> tableSchemaArray =
          new ArrayList<HiveCommonColumnMetadata>(tableSchema.getFieldSchemasSize());
      if (null != tableSchema.getFieldSchemas()) {
        for (FieldSchema schemaField : tableSchema.getFieldSchemas()) {
          short SQLDataType = 0;
          String rawDataType = "";
          // Only VARCHAR( is special-cased on this path; other parameterized types such as
          // "decimal(10,2)" miss the exact-name map and are reported as VARCHAR, and the raw type
          // stays empty for mapped names.
          if (schemaField.getType().toUpperCase().contains("VARCHAR(")) {
            SQLDataType = Types.VARCHAR;
            rawDataType = schemaField.getType();
          } else {
            Integer sqlType = s_hiveToSqlTypeMap.get(schemaField.getType());
            if(null != sqlType){
              SQLDataType = sqlType.shortValue();
            }else{
              SQLDataType = Types.VARCHAR;
            }
          }
          // Unlike getResultSetMetadata, these columns carry the schema and table names, and the
          // raw type is passed without uppercasing.
          tableSchemaArray.add(
              DataTypeUtilities.createColumn(DSIDriverSingleton.getInstance().getCatalogName(), 
              schemaName,
              tableName, 
              schemaField.getName(),
              null,
              SQLDataType, 
              rawDataType, 
              1, 
              Nullable.NULLABLE.getIntValue(),
              m_settings));
        }
      }
      return tableSchemaArray;
    } catch (Exception e) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(), 
          "Metadata Result Set Error");
    }
  }

  /**
   * The openSession method runs "SET -v" when the connection is opened, finds the Hive
   * version in the returned properties with regular expressions on the Hive jar names,
   * and stores the server version and the database metadata information.
   */
  private void openSession() throws ErrorException {
    // Every row of SET -v output, gathered across all fetched blocks before matching.
    final ArrayList<String> hiveVersionInfoArray = new ArrayList<>();
    String hiveVersion = "";
    // Becomes 1 once SET -v has executed; it stays 0 only when that statement itself failed, the
    // one case checked for a socket timeout below.
    int connectionState = 0;
    try {
      HiveExecutionContext executionContext = null;
      try {
      executionContext = executeStatement("SET -v", null);
        connectionState = 1;
      } catch(Exception e){
        connectionState = 0;
        throw e;
      }
      RowsetBuffer<HS1Buffer> buffer = makeRowsetBuffer(executionContext);
      // Cycle through List of Hive Version info obtained from Hive and process
      // Exit gracefully once entire query is traversed
      do {
        fetchNRows(executionContext, buffer, m_settings.m_rowsFetchedPerBlock);
        checkFetchErrors(buffer);

        if (null != buffer.getBuffer().m_hiveServer1Buffer) {
          for (String rawVersionRow : buffer.getBuffer().m_hiveServer1Buffer) {
            hiveVersionInfoArray.add(rawVersionRow);
          }
        }
      } while (null == buffer.getBuffer().m_hiveServer1Buffer
          || !buffer.getBuffer().m_hiveServer1Buffer.isEmpty());
      Pattern pattern;
      Matcher matcher;
      // Example: a row containing hive-exec-0.13.1.jar yields "0.13.1"; only three dotted numeric
      // parts are captured, and pattern order decides the winner within a row.
      final String[] patterns = {
          ".*hive-exec-(\\d+\\.\\d+\\.\\d+).*",
          ".*hive-service-(\\d+\\.\\d+\\.\\d+).*",
          ".*hive-common-(\\d+\\.\\d+\\.\\d+).*",
          ".*hive-hwi-(\\d+\\.\\d+\\.\\d+).*"};
      // Every row is tested against the patterns. Within one row the first matching pattern wins,
      // but a later row overwrites the result, so the version comes from the last row that matches
      // any pattern. When no row matches, hiveVersion stays empty and the empty string is what
      // gets parsed and stored.
      for(int i = 0; i < hiveVersionInfoArray.size(); i++) {
        for (int j = 0; j < patterns.length; j++) {
          pattern = Pattern.compile(patterns[j]);
          matcher = pattern.matcher(hiveVersionInfoArray.get(i));
          if (matcher.find()) {
            hiveVersion = matcher.group(1);
            break;
          }
        }
      }
      // The connection counts as alive only after the whole SET -v result has been drained and
      // parsed.
      m_settings.m_isConnAlive = true;
      // The parsed version is what getColumns later passes to supportsDescribeTable when choosing
      // between DESCRIBE and SELECT *.
      m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
          hiveVersion, m_logger);
      dbmdInfo = new DatabaseMetadataInfo(
      		PlatformName,
            hiveVersion);//The version of the Hive Server 1 Platform
      closeOperation(executionContext);
    } catch (Exception e) {
      // executeStatement wraps the Thrift exception as cause, so a timeout appears as
      // ErrorException caused by TTransportException caused by SocketTimeoutException; that chain
      // is reported as a socket error, anything else as a server version error without the
      // original cause.
      if (0 == connectionState && null != e.getCause()
          && e.getCause() instanceof TTransportException
          && e.getCause().getCause() instanceof SocketTimeoutException) {
        throw HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(HiveJDBCMessageKey.CONN_HS1_CLIENT_SOCKET_ERR.name());
      } else {
        throw HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(HiveJDBCMessageKey.CONN_SESSION_ERR.name(),
                "Server version error");
      }
    }
  }

  @Override
  public void removeOperationHandleFromHeartbeatThread(
	      HiveOperationContext executionContext)
	      throws ErrorException{}
  
  @Override
  public List<String> getQueryLog(HiveOperationContext hiveOperationContext,
      boolean isRetrieveConfig,
      int startRowsetStartIndex) throws ErrorException {
    // No query log is kept by this client, so the result is an empty, immutable list.
    return Collections.emptyList();
  }

  @Override
  public boolean hasMoreLogs(HiveOperationContext hiveOperationContext) {
    // Always false, in line with the empty log above.
    return false;
  }

  @Override
  public HiveExecutionContext executeStatement(String sqlCommand, IExecutorUtility executorUtility,
      HiveJDBCStatement jdbcStatement) throws ErrorException {
    return null;
  }

  @Override
  public ArrayList<String> getCatalogs(HiveJDBCStatement jdbcStatement) throws ErrorException {
    return null;
  }

  @Override
  public ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
      Map<MetadataSourceColumnTag, String> schemaRowPattern, ArrayList<String> searchArgs,
      HiveJDBCStatement jdbcStatement) throws ErrorException {
    return null;
  }

  @Override
  public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
      Map<MetadataSourceColumnTag, String> tableRowPattern, ArrayList<String> searchArgs,
      HiveJDBCStatement jdbcStatement) throws ErrorException {
    return null;
  }

  @Override
  public ArrayList<HiveCommonColumnMetadata> getColumns(String schemaName, String tableName, String tableType,
      HiveJDBCStatement jdbcStatement) throws ErrorException {
    return null;
  }

  @Override
  public ArrayList<HiveCommonColumnMetadata> getColumns(
      Map<MetadataSourceColumnTag, String> columnRowPattern, ArrayList<String> searchArgs,
      HiveJDBCStatement jdbcStatement) throws Exception {
    return null;
  }

  @Override
  public ArrayList<HiveCommonFunctionsMetadataSourceRow> getFunctions(
      Map<MetadataSourceColumnTag, String> functionRowPattern, ArrayList<String> searchArgs,
      HiveJDBCStatement jdbcStatement) throws ErrorException {
    return null;
  }

  @Override
  public HiveJDBCPlaceholderTable getTable(String catalog, String schemaName, String tableName,
      HiveJDBCStatement jdbcStatement) throws ErrorException {
    return null;
  }

}
