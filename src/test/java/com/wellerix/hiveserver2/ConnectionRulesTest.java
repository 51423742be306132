/*
 * Covers three connection rules: a UIDPWD URL without PWD is rejected with a message that names
 * only the missing key, updateConnectionSettings fills in the authentication and SSL defaults, and
 * server version strings map to known version levels. The check helper runs those settings steps
 * on the settings of a fresh environment's connection.
 */
package com.wellerix.hiveserver2;

import com.wellerix.hiveserver2.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.hiveserver2.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.hiveserver2.hive.core.HiveJDBCConnection;
import com.wellerix.hiveserver2.hive.core.HiveJDBCEnvironment;
import com.wellerix.hiveserver2.hive.core.HiveJDBCServerVersion;
import com.wellerix.hiveserver2.hive.core.HiveJDBCServerVersionUtils;
import com.wellerix.hiveserver2.hivecommon.AuthMech;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.HiveServerType;
import com.wellerix.hiveserver2.hivecommon.TransportMode;
import org.junit.jupiter.api.Test;

import java.sql.DriverManager;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the HiveServer2 connection rests on: setting checks and server version parsing.
 */
class ConnectionRulesTest {
    /**
     * Only the server type, mechanism and transport are set, with empty request and response maps.
     * A null mechanism or transport leaves the choice to updateConnectionSettings, and the result
     * is read back from the same settings object.
     */
    private static HiveJDBCSettings check(AuthMech authMech, TransportMode transportMode) throws Exception {
        HiveJDBCConnection connection = new HiveJDBCEnvironment().createConnection();
        HiveJDBCSettings settings = connection.getSettings();
        settings.m_hiveServerType = HiveServerType.HiveServer2;
        settings.m_authMech = authMech;
        settings.m_transportMode = transportMode;
        connection.updateConnectionSettings(settings, new ConnSettingRequestMap(), new ConnSettingResponseMap());
        return settings;
    }

    @Test
    void uidPwdWithoutPwdFailsNamingPwd() {
        // UID is given but PWD is not, so the error must name PWD and not UID.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:hive2://127.0.0.1:1/default;AuthMech=UIDPWD;UID=hive"));
        assertTrue(e.getMessage().contains("PWD"), e.getMessage());
        assertTrue(!e.getMessage().contains("UID"), e.getMessage());
    }

    @Test
    void authMechDefaultsAndSsl() throws Exception {
        assertEquals(AuthMech.SASL_PLAIN_UID, check(null, TransportMode.SASL).m_authMech);
        // With neither mechanism nor transport set, the default matches the one chosen for SASL
        // transport.
        assertEquals(AuthMech.SASL_PLAIN_UID, check(null, null).m_authMech);
        assertTrue(check(AuthMech.NOAUTH_SSL, null).m_serverSSLSettings.m_enableSSL);
    }

    @Test
    void parseServerVersion() {
        HiveJDBCServerVersionUtils utils = new HiveJDBCServerVersionUtils();
        assertEquals(HiveJDBCServerVersion.H_0_13, utils.parseServerVersion("0.13.1", null));
        assertEquals(HiveJDBCServerVersion.H_1_2, utils.parseServerVersion("1.2.1", null));
        // Versions map down to the highest known level at or below them: 2.3.7 and 3.0.0 both give
        // H_2_1, while 3.1.3000 gives H_3_1, as does a string that cannot be parsed.
        assertEquals(HiveJDBCServerVersion.H_2_1, utils.parseServerVersion("2.3.7", null));
        assertEquals(HiveJDBCServerVersion.H_2_1, utils.parseServerVersion("3.0.0", null));
        assertEquals(HiveJDBCServerVersion.H_3_1, utils.parseServerVersion("3.1.3000", null));
        assertEquals(HiveJDBCServerVersion.H_3_1, utils.parseServerVersion("not a version", null));
    }
}
