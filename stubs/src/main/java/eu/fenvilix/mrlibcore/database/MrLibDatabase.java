// Stand-in for MrLib Core: one JDBC connection; statements run at once on the calling thread with
// every value bound as a parameter. An SQL error is logged, not thrown.
package eu.fenvilix.mrlibcore.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class MrLibDatabase {
    private static final Logger LOG = Logger.getLogger("MrLibDatabase");

    private final String url;
    private final String user;
    private final String password;
    private Connection connection;

    MrLibDatabase(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /** True when the connection opens. */
    public boolean connect() {
        try {
            connection = user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
            return true;
        } catch (SQLException e) {
            LOG.severe("Cannot connect to " + url + ": " + e.getMessage());
            return false;
        }
    }

    public void createTable(String name, String columns) {
        executeUpdate("CREATE TABLE IF NOT EXISTS " + name + " (" + columns + ")");
    }

    public void executeQuery(String sql, Consumer<ResultSet> handler, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            handler.accept(result);
        } catch (SQLException e) {
            LOG.severe("Query failed: " + sql + ": " + e.getMessage());
        }
    }

    public void executeUpdate(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            LOG.severe("Update failed: " + sql + ": " + e.getMessage());
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        if (connection == null) throw new SQLException("not connected");
        // SQLite's INSERT OR REPLACE is REPLACE on MySQL and MariaDB.
        if (url.startsWith("jdbc:mariadb:")) sql = sql.replace("INSERT OR REPLACE", "REPLACE");
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
        return statement;
    }
}
