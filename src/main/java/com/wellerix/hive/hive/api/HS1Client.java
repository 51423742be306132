/*
 * Talks to a Hive Server 1 through a Thrift ThriftHive.Client: it sends statements with execute
 * and reads results back as tab-separated text lines with fetchN. The constructor calls
 * openSession, which runs "SET -v" and finds a Hive version in the output, and then issues USE for
 * the configured schema. Metadata calls (schemas, tables, columns) each run a statement and drain
 * it with repeated fetchNRows into an HS1Buffer held inside a RowsetBuffer. Result reading goes
 * fetchRows, then parseRow, which splits the current line on tabs, then getData, which converts
 * one field by its SQL type. The contexts passed in are ignored, so schema and fetch calls act on
 * whatever this client last executed.
 */
package com.wellerix.hive.hive.api;

import com.wellerix.hive.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.hive.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hive.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.dsi.exceptions.OperationCanceledException;
import com.wellerix.hive.dsi.utilities.StringConverter;
import com.wellerix.hive.hivecommon.DatabaseMeatadataInfo;
import com.wellerix.hive.hivecommon.HiveJDBCSettings;
import com.wellerix.hive.hivecommon.IServerVersion;
import com.wellerix.hive.hivecommon.api.CurrentBufferContext;
import com.wellerix.hive.hivecommon.api.DataTypeUtilities;
import com.wellerix.hive.hivecommon.api.HiveExecutionContext;
import com.wellerix.hive.hivecommon.api.IExecutorUtility;
import com.wellerix.hive.hivecommon.api.IHiveClient;
import com.wellerix.hive.hivecommon.api.RowsetBuffer;
import com.wellerix.hive.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hive.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.wellerix.hive.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils;
import com.wellerix.hive.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hive.support.ILogger;
import com.wellerix.hive.support.IWarningListener;
import com.wellerix.hive.support.Warning;
import com.wellerix.hive.support.WarningCode;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Schema;
import org.apache.hadoop.hive.service.ThriftHive;
import org.apache.thrift.protocol.TProtocol;

/**
 * 
 * class HS1Client implements the communication with Hive Server 1
 */
public class HS1Client implements IHiveClient {
  /**
   * class HS1Buffer implements temporary storage for results of execute/fetch.
   */
  private static class HS1Buffer {
    /**
     * Raw lines from the most recent fetchN. It is null until the first fetch and is replaced, not
     * appended to, on every fetch.
     */
    public List<String> m_hiveServer1Buffer = null;
    /**
     * Fields of the line chosen by parseRow; getData reads column values from this array by index.
     */
    public String[] m_hiveServer1ParsedRow = null;
  }

  // Information (static.)
  private final String PlatformName = "Apache Hive";
  protected IServerVersion m_serverVersionName;
  protected int m_serverVersionNum;
  /**
   * Set by openSession from the platform name and the version string found in the "SET -v" output;
   * stays null if construction fails before that point.
   */
  protected DatabaseMeatadataInfo dbmdInfo;

  // Utilities.
  // The one and only Thrift connections. TODO: concurrency control.
  private HiveJDBCSettings m_settings;
  private IWarningListener m_warningListener;
  private ILogger m_logger;
  private ThriftHive.Client m_client;
  private final String DESCRIBE_CASE = "DESCRIBE";
  /**
   * Keys are exact lower-case Hive type names. Parameterized names such as "varchar(10)" or
   * "decimal(10,2)" are not keys, so callers test for those before looking up. "void" is reported
   * as VARCHAR.
   */
  static private final HashMap<String, Integer> s_hiveToSqlTypeMap = new HashMap<String, Integer>();

  /**
   * The last statement passed to executeStatementInternal; getData classifies it to decide whether
   * VARCHAR values are trimmed.
   */
  private String currentProcessingQuery;
  static {
    s_hiveToSqlTypeMap.put("void", Types.VARCHAR);// need check;
    s_hiveToSqlTypeMap.put("string", Types.VARCHAR);
    s_hiveToSqlTypeMap.put("boolean", Types.BOOLEAN);
    s_hiveToSqlTypeMap.put("double", Types.DOUBLE);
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
   * Constructor.
   * 
   * @param settings
   *          is the HiveJDBCSettings instance.
   * @param protocol
   *          descibes the transport configurations.
   * @param logger
   *          is the ILogger instance.
   * @param warningListener
   *          is the IWarningListener instance.
   * @throws ErrorException
   *           if fails to connect to Hive Server.
   */
  public HS1Client(HiveJDBCSettings settings,
      TProtocol protocol, ILogger logger,
      IWarningListener warningListener) throws ErrorException {
    m_settings = settings;
    // The client must exist before openSession runs below, because openSession executes statements
    // through it.
    m_client = new ThriftHive.Client(protocol);
    m_logger = logger;
    m_warningListener = warningListener;
    // init session.
    openSession();
    // USE runs after openSession, so the server version is already known. A failure here does not
    // stop the connection: a warning is posted and m_Schema is reset to "default", so later
    // getCurrentSchema callers see "default" instead of the unusable name.
    try {
      // using default db schema.
      HiveExecutionContext ctx = executeStatement("USE "
          + quoteIdentifier(m_settings.m_Schema), null);
      closeOperation(ctx);
    } catch (Exception e) {
      // this does not involve in stoping connection.
      m_warningListener
          .postWarning(new Warning(
              WarningCode.GENERAL_WARNING,
              101,
              HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
              new String[] { e.getMessage() }));
      m_settings.m_Schema = "default";
    }

  }

  @Override
  public void disconnect() throws ErrorException {
    // send a close session command.
    try {
      // closeSession does nothing for this server, so in practice only the transport close below
      // can fail.
      closeSession();
    } catch (ErrorException e) {
      ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
          .createGeneralException(
              HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(),
              "Close Session Error");
      retEx.initCause(e);
      throw retEx;
    }
    // close transport.
    try {
      // The client was built from one protocol, so the input protocol's transport is the TSocket
      // opened by the factory; closing it ends the connection.
      m_client.getInputProtocol().getTransport().close();
    } catch (Exception e) {
      ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
          .createGeneralException(
              HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(),
              "Close socket Error");
      retEx.initCause(e);
      throw retEx;
    }
    return;
  }

  @Override
  public HiveExecutionContext executeStatement(String statement,
      IExecutorUtility executor) throws ErrorException {
    HiveExecutionContext currentctx = null;
    // Locking this keeps the execute call and the currentProcessingQuery update together. Metadata
    // methods also hold this monitor when they call back in; Java monitors are reentrant, so those
    // nested calls do not block.
    synchronized (this) {
      currentctx = executeStatementInternal(statement);

    }
    return currentctx;

  }

  /**
   * Nothing is released, so callers may call this after every statement at no cost.
   */
  @Override
  public void closeOperation(HiveExecutionContext ctx) {
    // NOP for Server 1.
    return;
  }

  @Override
  public void cancelOperation(HiveExecutionContext ctx) {
    // NOP for Server 1.
    return;
  }

  @Override
  public ArrayList<ColumnMetadata> getResultSetMetadata(HiveExecutionContext ctx)
      throws ErrorException {
    try {
      // The ctx argument is not used; the schema is that of the statement this client last
      // executed.
      Schema schema = m_client.getSchema();
      ArrayList<ColumnMetadata> ret = new ArrayList<ColumnMetadata>(
          schema.getFieldSchemasSize());
      if (null != schema.getFieldSchemas()) {
        for (FieldSchema field : schema.getFieldSchemas()) {
          short typeId;
          String typeName;
          // The order of the tests matters. "VARCHAR(10)" also contains "CHAR(", so VARCHAR is
          // tested first; "varchar(20)" matches after toUpperCase. Parameterized types keep the
          // full type name, while the others pass an empty name.
          if (field.getType().toUpperCase().contains("VARCHAR(")) {
            typeId = ((Integer) Types.VARCHAR).shortValue();
            typeName = field.getType();
          } else if (field.getType().toUpperCase().contains("DECIMAL(")) {
            typeId = ((Integer) Types.DECIMAL).shortValue();
            typeName = field.getType();
          } else if (field.getType().toUpperCase().contains("CHAR(")) {
            typeId = ((Integer) Types.CHAR).shortValue();
            typeName = field.getType();
          } else {
            // Names missing from the map, for example "array<int>", fall back to VARCHAR.
            Integer typeIdInt = s_hiveToSqlTypeMap.get(field.getType());
            if (null != typeIdInt) {
              typeId = typeIdInt.shortValue();
            } else {
              // unknown types are reported as VARCHAR.
              typeId = Types.VARCHAR;
            }
            typeName = "";
          }
          // The schema and table are null because these columns describe a result and not a stored
          // table.
          ret.add(DataTypeUtilities.createColumn(((HiveJDBCCommonDriver) DSIDriverSingleton
              .getInstance()).getCatalogName(), null, null, field.getName(),
              typeId, typeName, 1, m_settings));
        }
      }
      return ret;
    } catch (Exception e) {
      // Every exception, including runtime ones, is wrapped into HIVE_METADATA_RESULTSET_ERR with
      // the original kept as the cause.
      ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
          .createGeneralException(
              HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(),
              "Metadata Result Set Error");
      retEx.initCause(e);
      throw retEx;
    }
  }

  public short getStringColumnSize() {
    return m_settings.m_stringColumnSize;
  }

  @Override
  public void fetchRows(HiveExecutionContext ctx, RowsetBuffer buf)
      throws ErrorException, OperationCanceledException {
    // The block size comes from the settings; see fetchNRows.
    fetchNRows(ctx, buf, m_settings.m_rowsFetchedPerBlock);
  }

  @Override
  public void fetchNRows(HiveExecutionContext ctx, RowsetBuffer buf, int n)
      throws ErrorException, OperationCanceledException {
    try {
      ((HS1Buffer) buf.m_buffer).m_hiveServer1Buffer = m_client.fetchN(n);
      // A null or empty batch means the result is exhausted. m_numRows is updated only when lines
      // arrive, so after the final empty fetch it still holds the previous batch's count.
      buf.m_serverHasMoreRows = (null != ((HS1Buffer) buf.m_buffer).m_hiveServer1Buffer && !((HS1Buffer) buf.m_buffer).m_hiveServer1Buffer
          .isEmpty());

      if (buf.m_serverHasMoreRows) {
        buf.m_numRows = ((HS1Buffer) buf.m_buffer).m_hiveServer1Buffer.size();
      }
    } catch (Exception e) {
      ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
          .createGeneralException(
              HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
              "Row Fetching Error");
      retEx.initCause(e);
      throw retEx;
    }
  }

  /**
   * Returns a collection of catalog names.
   * 
   * @return String containing catalogs.
   * @throws ErrorException
   *           if result set is closed.
   */
  @Override
  public ArrayList<String> getCatalogs() throws ErrorException {
    ArrayList<String> catalogs = new ArrayList<String>();
    synchronized (this) {
      try {
        // No server call is made: the list always holds exactly the one catalog name from the
        // settings.
        catalogs.add(m_settings.m_platformCatalog);
      } catch (Exception e) {
        ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.HIVE_METADATA_CATALOG_ERR.name(),
                "Catalog Metadata Error");
        retEx.initCause(e);
        throw retEx;
      }
    }// end sync.
    return catalogs;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.wellerix.hive.hivecommon.api.IHiveClient#getColumns(java.lang.String,
   * java.lang.String)
   */
  @Override
  public ArrayList<ColumnMetadata> getColumns(String schemaName, String tableName) {
    ArrayList<ColumnMetadata> tableColumns = new ArrayList<ColumnMetadata>();
    ArrayList<String> tempbuffer = new ArrayList<String>();
    // A null or empty schema means the session's current schema.
    if (schemaName == null || schemaName.equals("")) {
      schemaName = getCurrentSchema();
    }
    synchronized (this) {
      try {
        // Without DESCRIBE support, the table's columns come from the result schema of a SELECT *
        // that is executed but never fetched.
        if (!m_settings.m_platformVersionUtils.supportsDescribeTable(m_settings.m_serverVersion)) {
          // DESCRIBE is not supported: take the columns from the schema of a SELECT.
          HiveExecutionContext currentctx = executeStatement("SELECT * FROM "
              + quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName), null);
          ArrayList<ColumnMetadata> selectColumns = getResultSetMetadataForHiveVersion_9(
              currentctx, schemaName, tableName);
          closeOperation(currentctx);
          return selectColumns;
        }
        // Both names are quoted with backticks, so dots or spaces in them cannot change the
        // statement.
        HiveExecutionContext currentctx = executeStatement("DESCRIBE "
            + quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName), null);
        RowsetBuffer colbuf = makeRowsetBuffer();
        // The loop ends only when a fetch returns a non-null, empty batch; each earlier batch is
        // appended to tempbuffer.
        do {
          fetchNRows(currentctx, colbuf,m_settings.m_rowsFetchedPerBlock);
          checkFetchErrors(colbuf);
          if (null != ((HS1Buffer) colbuf.m_buffer).m_hiveServer1Buffer) {
            for (String buf : ((HS1Buffer) colbuf.m_buffer).m_hiveServer1Buffer) {
              tempbuffer.add(buf);
            }
          }
        } while (null == ((HS1Buffer) colbuf.m_buffer).m_hiveServer1Buffer
            || !((HS1Buffer) colbuf.m_buffer).m_hiveServer1Buffer.isEmpty());
        closeOperation(currentctx);
        // DESCRIBE return 3 columns, columnname/columntype/commment
        for (String col : tempbuffer) {
          String[] parts = col.split("\t");
          if (null != parts && parts.length > 0 && null != parts[0]
              && 0 == parts[0].trim().length()) {
            // return when hit a comment column.
            break;
          }
          tableColumns.add(DataTypeUtilities.createColumn(
              ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance())
                  .getCatalogName(), schemaName, tableName, parts[0].trim(),
              DataTypeUtilities.mapHiveTypeNameToSqltype(parts[1].trim()
                  .toUpperCase(), 1, m_settings),
              parts[1].trim().toUpperCase(), 1,m_settings));
        }
      } catch (Exception e) {
        // Errors become a warning and an empty list instead of an exception; getTable then treats
        // the table as not found.
        m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
            101,
            HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
            new String[] { e.getMessage() }));
        return new ArrayList<ColumnMetadata>();
      }
    } // end of sync
    return tableColumns;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.wellerix.hive.hivecommon.api.IHiveClient#getCurrentSchema()
   */
  @Override
  public String getCurrentSchema() {
    // Locking m_settings instead of this lets schema reads and setCurrentSchema proceed while a
    // statement holds this client's monitor.
    synchronized (m_settings) {
      return m_settings.m_Schema;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.wellerix.hive.hivecommon.api.IHiveClient#getDatabaseMetadataInfo()
   */
  @Override
  public DatabaseMeatadataInfo getDatabaseMetadataInfo() {
    return this.dbmdInfo;
  }

  /**
   * Builds column metadata for the given table from the schema of the last
   * executed statement.
   */
  private ArrayList<ColumnMetadata> getResultSetMetadataForHiveVersion_9(
      HiveExecutionContext ctx, String schemaName, String tableName)
      throws ErrorException {
    try {
      // This works like getResultSetMetadata, but only "VARCHAR(" is special-cased, and the
      // columns are tagged with the given schema and table.
      Schema schema = m_client.getSchema();
      ArrayList<ColumnMetadata> ret = new ArrayList<ColumnMetadata>(
          schema.getFieldSchemasSize());
      if (null != schema.getFieldSchemas()) {
        for (FieldSchema field : schema.getFieldSchemas()) {
          short typeId;
          String typeName;
          if (field.getType().toUpperCase().contains("VARCHAR(")) {
            typeId = ((Integer) Types.VARCHAR).shortValue();
            typeName = field.getType();
          } else {
            typeId = s_hiveToSqlTypeMap.get(field.getType()).shortValue();
            typeName = "";
          }
          ret.add(DataTypeUtilities.createColumn(((HiveJDBCCommonDriver) DSIDriverSingleton
              .getInstance()).getCatalogName(), schemaName, tableName,
              field.getName(), typeId, typeName, 1, m_settings));
        }
      }
      return ret;
    } catch (Exception e) {
      ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
          .createGeneralException(
              HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(),
              "Metadata Result Set Error");
      retEx.initCause(e);
      throw retEx;
    }
  }

  /**
   * @throws ErrorException
   *           if getting server version fails.
   */
  private void openSession() throws ErrorException {
    // fetch Server version.
    ArrayList<String> tempbuffer = new ArrayList<String>();
    // This stays "" if no output line matches any pattern, and is passed on to parseServerVersion
    // unchanged.
    String lastversion = "";
    try {
      // The "SET -v" output is read completely, using the same drain loop as the metadata methods.
      HiveExecutionContext currentctx = executeStatement("SET -v", null);
      RowsetBuffer fetchBuf = makeRowsetBuffer();
      do {
        fetchNRows(currentctx, fetchBuf, m_settings.m_rowsFetchedPerBlock);
        checkFetchErrors(fetchBuf);
        if (null != ((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer) {
          for (String buf : ((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer) {
            tempbuffer.add(buf);
          }
        }
      } while (null == ((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer
          || !((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer.isEmpty());

      // version is taken from the jar names of the Hive libraries.
      String[] patterns = { ".*hive-exec-(\\d+\\.\\d+\\.\\d+).*",
          ".*hive-service-(\\d+\\.\\d+\\.\\d+).*",
          ".*hive-common-(\\d+\\.\\d+\\.\\d+).*",
          ".*hive-hwi-(\\d+\\.\\d+\\.\\d+).*" };

      Pattern pattern;
      Matcher matcher;

      // Every line is tried against the patterns in order. The break only stops at the first
      // pattern that matches a line; the outer loop keeps going, so the last matching line
      // decides. For example, a line containing "hive-exec-0.9.0.jar" yields "0.9.0".
      for (int i = 0; i < tempbuffer.size(); i++) {
        for (int j = 0; j < patterns.length; j++) {
          pattern = Pattern.compile(patterns[j]);
          matcher = pattern.matcher(tempbuffer.get(i));
          if (matcher.find()) {
            lastversion = matcher.group(1);
            break;
          }
        }
      }
     

      // The parsed version goes into the settings, where platformVersionUtils checks such as
      // supportsDescribeTable in getColumns read it; dbmdInfo keeps the raw string.
      m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(lastversion);
      this.dbmdInfo = new DatabaseMeatadataInfo(this.PlatformName,
          lastversion);

      closeOperation(currentctx);// close current.
    } catch (Exception e) {
      // This exception propagates out of the constructor, so a failed version query means no
      // client is created.
      ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
          .createGeneralException(
              HiveJDBCMessageKey.CONN_SESSION_ERR.name(),
              "Server version error");
      retEx.initCause(e);
      throw retEx;
    }
    // No session support for HW server 1.
  }

  /**
   * @throws ErrorException
   *           Reuse session. Do nothing.
   */
  public void closeSession() throws ErrorException {
    // No session support for HW server 1.
  }

  @Override
  public IWarningListener getWarningListener() {
    return m_warningListener;
  }

  @Override
  public RowsetBuffer makeRowsetBuffer() {
    RowsetBuffer ret = new RowsetBuffer();
    // The new HS1Buffer has null lists until fetchNRows fills them.
    ret.m_buffer = new HS1Buffer();//Return an empty buffer.
    return ret;
  }

  @Override
  public void parseRow(CurrentBufferContext currentBufferContext)
      throws ErrorException {
    String[] parsedRow;
    // format assumption: tab separated, returned by client.
    HS1Buffer b = (HS1Buffer) currentBufferContext.m_currentBuffer.m_buffer;
    // m_currentRowInBuffer indexes into the most recently fetched batch.
    String row = b.m_hiveServer1Buffer
        .get(currentBufferContext.m_currentRowInBuffer);
    // split drops trailing empty strings: "a\t\t" gives one field, not three. getData therefore
    // treats indexes past the end as empty strings.
    parsedRow = row.split("\t");
    b.m_hiveServer1ParsedRow = parsedRow;
  }

  @Override
  public boolean isSwitchRestrict() {
    return this.m_settings.m_switchCataANDSchema;
  }

  /**
   * @param buffer
   *          the fetched rowset buffer; fetch errors are not reported by Hive
   *          Server 1.
   */
  public void checkFetchErrors(RowsetBuffer buffer) throws ErrorException {
    return; // no op for Hive Server 1.
  }

  /**
   * @param schemaName
   *          Sets the current schema according to the input value.
   */
  public void setCurrentSchema(String schemaName) {
    synchronized (m_settings) {
      // Only the locally recorded name changes; no USE statement is sent to the server.
      m_settings.m_Schema = schemaName;
    }
  }

  @Override
  public ArrayList<String> getSchemas() throws ErrorException {
    ArrayList<String> schemas = new ArrayList<String>();
    synchronized (this) {
      try {
        // Each returned line is one database name; the list is sorted so callers get a stable
        // order.
        HiveExecutionContext currentctx = executeStatement("SHOW DATABASES",
            null);
        RowsetBuffer fetchBuf = makeRowsetBuffer();
        do {
          fetchNRows(currentctx, fetchBuf, m_settings.m_rowsFetchedPerBlock);
          checkFetchErrors(fetchBuf);
          if (null != ((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer) {
            for (String buf : ((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer) {
              schemas.add(buf);
            }
          }
        } while (null == ((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer
            || !((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer.isEmpty());
        closeOperation(currentctx);// close.
        // sort.
        Collections.sort(schemas);
      } catch (Exception e) {
        ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(),
                "Schema Metadata Error");
        retEx.initCause(e);
        throw retEx;
      }
    }
    return schemas;
  }

  @Override
  public ArrayList<String> getTables(String schema) throws ErrorException {
    ArrayList<String> tables = new ArrayList<String>();
    // Every Hive Client Thread must be in a schema.
    if (schema == null || "".equals(schema)) {
      schema = getCurrentSchema();
    }
    synchronized (this) {
      try {
        // The schema is quoted with backticks; each returned line is one table name.
        HiveExecutionContext currentctx = executeStatement("SHOW TABLES IN "
            + quoteIdentifier(schema), null);
        RowsetBuffer fetchBuf = makeRowsetBuffer();
        do {
          fetchNRows(currentctx, fetchBuf, m_settings.m_rowsFetchedPerBlock);
          checkFetchErrors(fetchBuf);
          if (null != ((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer) {
            for (String buf : ((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer) {
              tables.add(buf);
            }
          }
        } while (null == ((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer
            || !((HS1Buffer) fetchBuf.m_buffer).m_hiveServer1Buffer.isEmpty());
        closeOperation(currentctx);// close.
        // sort.
        Collections.sort(tables);
      } catch (Exception e) {
        ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.HIVE_METADATA_TABLE_ERR.name(),
                "Table Metadata Error");
        retEx.initCause(e);
        throw retEx;
      }
    } // end sync.
    return tables;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.wellerix.hive.hivecommon.api.IHiveClient#getTable(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  @Override
  public HiveJDBCPlaceholderTable getTable(String cat, String schema,
      String table) throws ErrorException {
    // A null catalog matches any catalog; a different name (compared ignoring case) yields null.
    if (cat != null && !cat.equalsIgnoreCase(m_settings.m_platformCatalog)) {
      return null;
    }
    if (schema == null || schema.equals("")) {
      schema = getCurrentSchema();
    }
    // getColumns turns failures into an empty list, so both a missing table and an error produce
    // null here.
    ArrayList<ColumnMetadata> columns = getColumns(schema, table);
    if (null == columns || columns.isEmpty()) {
      return null;
    }
    return new HiveJDBCPlaceholderTable(columns);
  }

  @Override
  public boolean getData(int colIdx, long offset, long length,
      DataWrapper data, CurrentBufferContext currentBufferContext)
      throws ErrorException {
    boolean ret = false;
    // Column types are indexed by colIdx, the same index used for the parsed fields.
    short dataType = currentBufferContext.m_columnTypes[colIdx];
    HS1Buffer b = ((HS1Buffer) currentBufferContext.m_currentBuffer.m_buffer);
    // Trailing fields that split dropped are returned as empty strings for every column type.
    if (b.m_hiveServer1ParsedRow.length <= colIdx) {
      return DSITypeUtilities.outputVarCharStringData("", data, offset, length);
    }
    String val;
    val = b.m_hiveServer1ParsedRow[colIdx];
    // The literal text "NULL" is read as an SQL null, and false is returned.
    if ("NULL".equals(val)) {
      data.setNull(dataType);
      return ret;
    }
    switch (dataType) {
      case Types.INTEGER:
        // Malformed numbers throw an unchecked NumberFormatException from parseInt, which is not
        // wrapped into an ErrorException here.
        data.setInteger(Integer.parseInt(val));
        break;
      case Types.VARCHAR:
        // using helper implementation by DSI.
        if (HiveJDBCQueryAnalyserUtils.queryAnalysis(currentProcessingQuery).equalsIgnoreCase(
            DESCRIBE_CASE)) {
          ret = DSITypeUtilities.outputVarCharStringData(val.trim(), data,
              offset, length);
        } else {
          ret = DSITypeUtilities.outputVarCharStringData(val, data, offset,
              length);
        }
        break;
      case Types.DECIMAL:
        data.setDecimal(new BigDecimal(val));
        break;
      case Types.DOUBLE:
        data.setDouble(Double.parseDouble(val));
        break;
      case Types.CHAR:
        data.setChar(val);
        break;
      case Types.TINYINT:
        data.setTinyInt(Byte.parseByte(val));
        break;
      case Types.BOOLEAN:
        data.setBoolean(Boolean.parseBoolean(val));
        break;
      case Types.SMALLINT:
        data.setSmallInt(Short.parseShort(val));
        break;
      case Types.REAL:
        data.setReal(Float.parseFloat(val));
        break;
      case Types.BIGINT:
        data.setInteger(Long.parseLong(val));
        break;
      case Types.DATE:
        // Date.valueOf accepts only the yyyy-[m]m-[d]d form and otherwise throws
        // IllegalArgumentException.
        data.setDate(Date.valueOf(val));
        break;
      case Types.TIMESTAMP:
        data.setTimestamp(StringConverter.parseTimestamp(val, null));
        break;
      // Any type without a case above, for example VARBINARY from "binary", ends here with
      // HIVE_RESULTSET_DATA_RETRIEVING_ERR.
      default:
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
            new String[] { "Data Type May Not Supported" });
    }
    return ret;

  }

  /**
   * Quotes a database or table name as a HiveQL identifier.
   */
  private static String quoteIdentifier(String name) {
    // Embedded backticks are doubled, so "my`db" becomes "`my``db`".
    return "`" + name.replace("`", "``") + "`";
  }

  /**
   * Executes statement internally.
   * @param statement
   *          the statement to execute.
   * @return a new execution context.
   * @throws ErrorException
   *           if the server fails to execute the statement.
   */
  private HiveExecutionContext executeStatementInternal(String statement)
      throws ErrorException {
    try {
    	// The statement is recorded before execute, so it is set even when execution fails.
    	this.currentProcessingQuery = statement;
      m_client.execute(statement);
      return new HiveExecutionContext();
    } catch (Exception e) {
      ErrorException retEx = HiveJDBCCommonDriver.s_HiveMessages
          .createGeneralException(
              HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR.name(),
              new String[] { e.getMessage(), "HY000", statement });
      // The original exception is kept as the cause, and the statement text is added to the
      // message arguments.
      retEx.initCause(e);// e contains server-side ErrorCode & ErrorMessage.
      throw retEx;
    }
  }

}
