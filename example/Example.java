/*
 * One connection, closed by try-with-resources, carries every step in order: the table is created
 * before the batch insert runs, and the query then reads back what the batch wrote.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects through DriverManager, prints the server's product name and version, creates a table,
 * inserts rows with a prepared statement and reads them back with a parameterised query.
 * Usage: java -cp CLASSPATH example/Example.java JDBC_URL
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any connection is
        // attempted.
        try (Connection connection = DriverManager.getConnection(args[0])) {
            DatabaseMetaData metaData = connection.getMetaData();
            System.out.println(metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion());
            try (Statement statement = connection.createStatement()) {
                // IF NOT EXISTS keeps an existing table and its rows, so each rerun adds three
                // more rows and the query prints duplicates.
                statement.execute("CREATE TABLE IF NOT EXISTS example_fruit (id INT, name STRING)");
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO example_fruit VALUES (?, ?)")) {
                String[] names = {"apple", "pear", "plum"};
                for (int i = 0; i < names.length; i++) {
                    // Ids are one-based: apple gets 1, pear 2 and plum 3.
                    insert.setInt(1, i + 1);
                    insert.setString(2, names[i]);
                    insert.addBatch();
                }
                // Rows reach the database only here, since addBatch just queues them.
                insert.executeBatch();
            }
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT id, name FROM example_fruit WHERE id >= ? ORDER BY id")) {
                // On a first run, id >= 2 prints "2 pear" then "3 plum".
                query.setInt(1, 2);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        System.out.println(rows.getInt("id") + " " + rows.getString("name"));
                    }
                }
            }
        }
    }
}
