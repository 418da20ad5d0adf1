// Stand-in for MrLib Core: opens a plug-in's database, SQLite (sqlite-jdbc) or MySQL/MariaDB (MariaDB JDBC driver).
package eu.fenvilix.mrlibcore.database;

import java.io.File;
import org.bukkit.plugin.java.JavaPlugin;

public final class MrLibDatabaseManager {
    private MrLibDatabaseManager() {}

    /** The file in the plug-in's data folder. */
    public static MrLibDatabase registerSQLite(JavaPlugin plugin, String fileName) {
        return new MrLibDatabase("jdbc:sqlite:" + new File(plugin.getDataFolder(), fileName).getAbsolutePath(), null, null);
    }

    public static MrLibDatabase registerMySQL(String name, String host, int port, String database, String user, String password) {
        return new MrLibDatabase("jdbc:mariadb://" + host + ":" + port + "/" + database, user, password);
    }
}
