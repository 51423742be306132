/*
 * Declares the questions the driver asks about a platform's server: which features, types,
 * protocols and authentication mechanisms it supports. A concrete subclass answers them for its
 * platform; the Hive connection stores a HiveJDBCServerVersionUtils in
 * HiveJDBCSettings.m_platformVersionUtils each time its defaults are set. Many queries take the
 * parsed IServerVersion, some take the whole settings or an AuthMech, and a few take no argument.
 * The one concrete helper, greaterThanOrEqualTo, orders versions by ordinal so that subclasses can
 * write "from this version on" checks.
 */
package com.wellerix.hiveserver2.hivecommon;

import com.wellerix.hiveserver2.jdbc.common.OAuthFlow;
import com.wellerix.hiveserver2.support.ILogger;

/**
 * What each server version of a platform supports; the platform answers per version.
 */
public abstract class AbstractServerVersionUtils {
    /**
     * Compares two versions of the same platform by their order of declaration.
     *
     * @param version the version to test.
     * @param other   the version to compare with.
     * @return whether version is the same as or newer than other.
     */
    protected boolean greaterThanOrEqualTo(IServerVersion version, IServerVersion other) {
        // This relies on IServerVersion.ordinal() rising with the version: ordinals 3 and 1 give
        // true, and equal ordinals also give true. It is meaningful only for two versions of the
        // same platform, because ordinals from different enums are unrelated.
        return version.ordinal() >= other.ordinal();
    }

    public abstract boolean isServerVersionSet(IServerVersion version);

    public abstract OAuthFlow getDefaultOAuthFlow();

    public abstract int getIsTemporaryColIndex(IServerVersion version);

    public abstract int getTableNameColIndex(IServerVersion version);

    public abstract IServerVersion getHighestServerVersion();

    public abstract IServerVersion parseServerVersion(String serverVersion, ILogger logger);

    public abstract boolean reportsTypeChar(HiveJDBCSettings settings);

    public abstract boolean reportsTypeVarchar(HiveJDBCSettings settings);

    public abstract AuthMech resolveDefaultAuthMech(HiveJDBCSettings settings);

    public abstract boolean supportsComplexTypesInResults();

    public abstract boolean supportsDescribeTable(IServerVersion version);

    public abstract boolean supportsV3Protocol(IServerVersion version);

    public abstract boolean supportsV6Protocol(IServerVersion version);

    public abstract boolean supportsV8Protocol(IServerVersion version);

    public abstract boolean supportsAsynchronousOperations(IServerVersion version);

    public abstract boolean supportsCharLength(IServerVersion version);

    public abstract boolean supportsGetColumnsAPINullability(IServerVersion version);

    public abstract boolean supportsVarcharLength(IServerVersion version);

    public abstract boolean supportsDecimalPrecisionAndScale(IServerVersion version);

    public abstract boolean supportsTypeBinary(IServerVersion version);

    public abstract boolean supportsTypeChar(HiveJDBCSettings settings);

    public abstract boolean supportsTypeDate(IServerVersion version);

    public abstract boolean supportsTypeDecimal(IServerVersion version);

    public abstract boolean supportSTypeReal(IServerVersion version);

    public abstract boolean supportsTypeTimestamp(IServerVersion version);

    public abstract boolean supportsTypeVarchar(HiveJDBCSettings settings);

    public abstract boolean supportsNestedDataTypes(IServerVersion version);

    public abstract boolean supportsUnionDataTypes(IServerVersion version);

    public abstract boolean supportsDMLstatement(IServerVersion version);

    public abstract boolean hqlSupportsDefaultOuterJoin(IServerVersion version);

    public abstract boolean hqlSupportsDefaultOrderBy(IServerVersion version);

    /**
     * Unlike the other supports methods, this one takes an extra value and returns a String, not a
     * flag.
     */
    public abstract String supportsBackTickedAliases(IServerVersion version, String value);

    public abstract boolean supportI16BufferForSmallInt(IServerVersion version);

    public abstract boolean supportPushdownCatalogFilter(IServerVersion version);

    public abstract boolean supportsAliasingInScalarFun(IServerVersion version);

    public abstract boolean supportsGetColumnsAPI(IServerVersion version);

    public abstract boolean supportsQueryCommentHints(IServerVersion version);

    /**
     * Takes no version, so its answer cannot depend on which server version was parsed.
     */
    public abstract boolean isDisableLimitZeroForSimpleQuery();

    public abstract boolean hasIssueWithNullTypeMetadata(IServerVersion version);

    public abstract boolean hasIssueWithNullTypeData(IServerVersion version);

    public abstract boolean supportsGetSchemasAPI(IServerVersion version);

    public abstract boolean supportsGetTablesAPI(IServerVersion version);

    public abstract boolean supportsGetPrimaryForeignKeyAPI(HiveJDBCSettings settings);

    public abstract boolean needsColumnTypeCastForInsert(IServerVersion version);

    public abstract boolean needsInsertOptimization(IServerVersion version);

    public abstract boolean preservesAliasCase(HiveJDBCSettings settings);

    public abstract boolean supportsTimeOnlyTimestamp(IServerVersion version);

    public abstract boolean supportsDateOnlyTimestamp(IServerVersion version);

    public abstract boolean supportsNewLineCharacter(IServerVersion version);

    /**
     * This method and the two after it take an AuthMech and no version, so their answers cannot
     * vary with the server version.
     */
    public abstract boolean supportsAuthMech(AuthMech authMech);

    public abstract boolean sendUidViaOpenSessionReq(AuthMech authMech);

    public abstract boolean supportsHttp(AuthMech authMech);

}
