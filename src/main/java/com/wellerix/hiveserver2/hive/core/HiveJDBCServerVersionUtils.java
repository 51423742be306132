/*
 * Turns a reported Hive server version string into a HiveJDBCServerVersion and answers feature and
 * capability questions for the driver. parseServerVersion maps "major.minor..." text onto the
 * nearest known constant, falling back to the newest one. Most capability checks compare a
 * version, or the version stored in HiveJDBCSettings, against a threshold constant with
 * greaterThanOrEqualTo. A few switch on exact constants instead, so a newly added constant lands
 * in their default branch. Several methods cast IServerVersion to HiveJDBCServerVersion, so
 * passing any other implementation throws ClassCastException.
 */
package com.wellerix.hiveserver2.hive.core;

import com.wellerix.hiveserver2.hivecommon.AbstractServerVersionUtils;
import com.wellerix.hiveserver2.hivecommon.AuthMech;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCCasePreservingAlias;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.IServerVersion;
import com.wellerix.hiveserver2.hivecommon.TransportMode;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.jdbc.common.OAuthFlow;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.LogUtilities;

/**
 * Hive JDBC server version utils
 */
public class HiveJDBCServerVersionUtils extends AbstractServerVersionUtils {

    @Override
    public boolean isServerVersionSet(IServerVersion version) {
        // AUTO means the version has not been resolved yet, and every concrete constant counts as
        // set. A null version makes the enum switch throw NullPointerException.
        switch ((HiveJDBCServerVersion) version) {
            case AUTO:
                return false;
            default:
                return true;
        }
    }

    @Override
    public OAuthFlow getDefaultOAuthFlow() {
        return OAuthFlow.CLIENT_CREDENTIALS;
    }

    /**
     * Both column indexes are fixed and ignore the version argument: the table name is read from
     * index 0 and this column from index 1.
     */
    @Override
    public int getIsTemporaryColIndex(IServerVersion version) {
        return 1;
    }

    @Override
    public int getTableNameColIndex(IServerVersion version) {
        return 0;
    }

    @Override
    public IServerVersion getHighestServerVersion() {
        // Relies on declaration order in HiveJDBCServerVersion, which currently yields H_3_1.
        // Appending a constant changes this result and the fallbacks in parseServerVersion.
        HiveJDBCServerVersion[] values = HiveJDBCServerVersion.values();
        return values[values.length - 1];
    }

    @Override
    public IServerVersion parseServerVersion(String serverVersion, ILogger logger) {
        // Any exception inside this block, including a NullPointerException from split on a null
        // string, is caught below and resolves to the newest version.
        try {
            // is automatic 
            if ("AUTO".equals(serverVersion)) {
                return HiveJDBCServerVersion.AUTO;
            }

            // cannot be null to process
            String[] versionParts = serverVersion.split("\\.");
            // Only a string made entirely of dots splits into no parts, because split drops
            // trailing empty strings; that case maps to H_0_9.
            if (versionParts.length < 1) {
                return HiveJDBCServerVersion.H_0_9;
            }

            // use version parts
            int major = new Integer(versionParts[0]);
            int minor = 0;
            // With a single part, such as "1", minor stays 0, so "1" maps to H_0_14.
            if (versionParts.length >= 2) {
                minor = new Integer(versionParts[1]);
            }

            if (0 == major) {
                // Every 0.x release up to 0.9 collapses to H_0_9, so parsing never yields H_0_7 or
                // H_0_8. For example, "0.7.0" gives H_0_9, "0.12.0" gives H_0_12 and "0.15" gives
                // H_0_14.
                if (9 >= minor) {
                    return HiveJDBCServerVersion.H_0_9;
                } else if (10 == minor) {
                    return HiveJDBCServerVersion.H_0_10;
                } else if (11 == minor) {
                    return HiveJDBCServerVersion.H_0_11;
                } else if (12 == minor) {
                    return HiveJDBCServerVersion.H_0_12;
                } else if (13 == minor) {
                    return HiveJDBCServerVersion.H_0_13;
                } else {
                    return HiveJDBCServerVersion.H_0_14;
                }
            } else if (1 == major) {
                // "1.1.0" has minor 1, which is less than 2, so it maps to H_0_14; "1.2.1" maps to
                // H_1_2.
                if (2 > minor) {
                    return HiveJDBCServerVersion.H_0_14;
                } else {
                    return HiveJDBCServerVersion.H_1_2;
                }
            } else if (2 == major) {
                // "2.0.1" gives H_1_2 and "2.3.7" gives H_2_1.
                if (1 > minor) {
                    return HiveJDBCServerVersion.H_1_2;
                } else {
                    return HiveJDBCServerVersion.H_2_1;
                }
            } else if (3 == major) {
                // "3.0.0" gives H_2_1 and "3.1.3000" gives H_3_1.
                if (1 > minor) {
                    return HiveJDBCServerVersion.H_2_1;
                } else {
                    return HiveJDBCServerVersion.H_3_1;
                }
            } else {
                // newer major versions map to the newest known version
                return getHighestServerVersion();
            }

        } catch (Exception parseEx) {

            // parse error (assume newest version)
            HiveJDBCServerVersion newestVersion = (HiveJDBCServerVersion) getHighestServerVersion();

            // warning hive server parse error
            if (null != logger) {
                LogUtilities.logWarning(HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.CONN_SERVER_VERSION_SET_HIGHEST_ERR.name(),
                        new String[]{newestVersion.name(), parseEx.getMessage()}), logger);
            }

            return newestVersion;
        }
    }

    @Override
    public boolean reportsTypeChar(HiveJDBCSettings settings) {
        // Uses the same threshold as supportsTypeChar; both read the version from the settings
        // object rather than from an argument.
        return greaterThanOrEqualTo(settings.m_serverVersion, HiveJDBCServerVersion.H_0_13);
    }

    @Override
    public boolean reportsTypeVarchar(HiveJDBCSettings settings) {
        return greaterThanOrEqualTo(settings.m_serverVersion, HiveJDBCServerVersion.H_0_12);
    }

    /**
     * The transport only matters for server types other than HiveServer1. BINARY gives NOAUTH,
     * HTTP gives UIDPWD, and any other transport, including a null one, gives SASL_PLAIN_UID. A
     * null server type makes the switch throw NullPointerException.
     */
    @Override
    public AuthMech resolveDefaultAuthMech(HiveJDBCSettings settings) {

        // HiveServer1 servers use no authentication
        switch (settings.m_hiveServerType) {
            case HiveServer1:
                return AuthMech.NOAUTH;
            default:
                if (TransportMode.BINARY == settings.m_transportMode) {
                    return AuthMech.NOAUTH;
                } else if (TransportMode.HTTP == settings.m_transportMode) {
                    return AuthMech.UIDPWD;
                } else {
                    return AuthMech.SASL_PLAIN_UID;
                }
        }
    }

    @Override
    public boolean supportsComplexTypesInResults() {
        return true;
    }

    @Override
    public boolean supportsDescribeTable(IServerVersion version) {
        // Only H_0_9 is excluded. AUTO, H_0_7 and H_0_8 return true because they fall to the
        // default branch.
        switch ((HiveJDBCServerVersion) version) {
            case H_0_9:
                return false;
            default:
                return true;
        }
    }

    @Override
    public boolean supportsV3Protocol(IServerVersion version) {
        // This is an exact list rather than a threshold, so H_1_2 and every later version answer
        // false here, while supportsV8Protocol answers true for them.
        switch ((HiveJDBCServerVersion) version) {
            case H_0_12:
            case H_0_13:
            case H_0_14:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean supportsV6Protocol(IServerVersion version) {
        // This is an exact list like supportsV3Protocol: only H_0_13 and H_0_14 answer true.
        switch ((HiveJDBCServerVersion) version) {
            case H_0_13:
            case H_0_14:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean supportsV8Protocol(IServerVersion version) {
        // Open-ended threshold: H_1_2, H_2_1, H_3_1 and any constant declared after them answer
        // true.
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_1_2);
    }

    @Override
    public boolean supportsAsynchronousOperations(IServerVersion version) {
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_13);
    }

    @Override
    public boolean supportsCharLength(IServerVersion version) {
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_13);
    }

    @Override
    public boolean supportsGetColumnsAPINullability(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsVarcharLength(IServerVersion version) {
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_12);
    }

    @Override
    public boolean supportsDecimalPrecisionAndScale(IServerVersion version) {
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_13);
    }

    @Override
    public boolean supportsTypeBinary(IServerVersion version) {
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_8);
    }

    @Override
    public boolean supportsTypeChar(HiveJDBCSettings settings) {
        return greaterThanOrEqualTo(settings.m_serverVersion, HiveJDBCServerVersion.H_0_13);
    }

    @Override
    public boolean supportsTypeDate(IServerVersion version) {
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_12);
    }

    @Override
    public boolean supportsTypeDecimal(IServerVersion version) {
        // For example, H_0_11 and later answer true, while H_0_10 and H_0_9 answer false.
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_11);
    }

    @Override
    public boolean supportSTypeReal(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsTypeTimestamp(IServerVersion version) {
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_8);
    }

    @Override
    public boolean supportsTypeVarchar(HiveJDBCSettings settings) {
        return greaterThanOrEqualTo(settings.m_serverVersion, HiveJDBCServerVersion.H_0_12);
    }

    @Override
    public boolean supportsNestedDataTypes(IServerVersion version) {
        return true;
    }

    @Override
    public boolean supportsUnionDataTypes(IServerVersion version) {
        return true;
    }

    @Override
    public boolean supportsDMLstatement(IServerVersion version) {
        // H_0_14 is the first version for which DML statements are reported as supported.
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_14);
    }

    @Override
    public boolean hqlSupportsDefaultOuterJoin(IServerVersion version) {
        // Two ranges are accepted, H_0_9 exactly and H_0_12 onward, so H_0_10 and H_0_11 answer
        // false.
        return HiveJDBCServerVersion.H_0_9.equals(version) || greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_0_12);
    }

    @Override
    public boolean hqlSupportsDefaultOrderBy(IServerVersion version) {
        // Only H_3_1, or a constant declared after it, answers true.
        return greaterThanOrEqualTo(version, HiveJDBCServerVersion.H_3_1);
    }

    @Override
    public String supportsBackTickedAliases(IServerVersion version, String value) {
        // Wraps the value in backticks for every version, so col becomes `col`.
        return '`' + value + '`';
    }

    @Override
    public boolean supportI16BufferForSmallInt(IServerVersion version) {
        return true;
    }

    @Override
    public boolean supportPushdownCatalogFilter(IServerVersion version) {
        return true;
    }

    @Override
    public boolean supportsAliasingInScalarFun(IServerVersion version) {
        return true;
    }

    @Override
    public boolean supportsGetColumnsAPI(IServerVersion version) {
        return true;
    }

    @Override
    public boolean supportsQueryCommentHints(IServerVersion version) {
        return false;
    }

    @Override
    public boolean isDisableLimitZeroForSimpleQuery() {
        return false;
    }

    @Override
    public boolean hasIssueWithNullTypeMetadata(IServerVersion version) {
        return false;
    }

    @Override
    public boolean hasIssueWithNullTypeData(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsGetSchemasAPI(IServerVersion version) {
        // supported by all Hive versions
        return true;
    }

    @Override
    public boolean supportsGetTablesAPI(IServerVersion version) {
        // supported by all Hive versions
        return true;
    }

    @Override
    public boolean supportsGetPrimaryForeignKeyAPI(HiveJDBCSettings settings) {

        // supported only in Hive versions greater than or equal to 2.1
        return greaterThanOrEqualTo(settings.m_serverVersion, HiveJDBCServerVersion.H_2_1);
    }

    @Override
    public boolean needsColumnTypeCastForInsert(IServerVersion version) {
        return false;
    }

    @Override
    public boolean needsInsertOptimization(IServerVersion version) {
        return false;
    }

    @Override
    public boolean preservesAliasCase(HiveJDBCSettings settings) {
        // Case is preserved only when the column alias setting is exactly PRESERVE_CASE; any other
        // value, including null, answers false.
        return HiveJDBCCasePreservingAlias.PRESERVE_CASE == settings.m_columnNameAliaseCase;
    }

    @Override
    public boolean supportsTimeOnlyTimestamp(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsDateOnlyTimestamp(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsNewLineCharacter(IServerVersion version) {
        return true;
    }

    @Override
    public boolean supportsAuthMech(AuthMech authMech) {
        // Every mechanism is accepted here. Whether a mechanism works over HTTP is decided
        // separately by supportsHttp.
        return true;
    }

    @Override
    public boolean sendUidViaOpenSessionReq(AuthMech authMech) {
        return false;
    }

    @Override
    public boolean supportsHttp(AuthMech authMech) {
        // The switch has no default branch, so any mechanism not listed, such as NOAUTH or
        // SASL_PLAIN_UID, falls through to false. A null authMech makes the switch throw
        // NullPointerException.
        switch (authMech) {
            case UIDPWD:
            case SASL_KERBEROS:
            case OAUTH_2:
            case SAML_2_0:
            case JWT:
                return true;
        }
        return false;
    }
}
