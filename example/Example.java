import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;

/**
 * Connects through DriverManager and prints the server's product name and version.
 * Usage: java -cp CLASSPATH example/Example.java JDBC_URL
 */
public class Example {
    public static void main(String[] args) throws Exception {
        try (Connection connection = DriverManager.getConnection(args[0])) {
            DatabaseMetaData metaData = connection.getMetaData();
            System.out.println(metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion());
        }
    }
}
