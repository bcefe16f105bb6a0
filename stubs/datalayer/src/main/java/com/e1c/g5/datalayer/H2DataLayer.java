// Stand-in for the platform module datalayer (see stubs/ in the README).
package com.e1c.g5.datalayer;

import com._1c.dmf.common.DatabaseType;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.ViewField;
import com.e1c.g5.datalayer.views.ViewIndex;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stands in for the platform's data layer over an embedded H2 database, reached through JDBC: each
 * connection is a JDBC connection of its own.
 */
public final class H2DataLayer implements IG5DataLayer, IDatabaseConnectionsManager {

  @Override
  public ITreeSqlConnection createConnection(IDatabaseConnectionInfo connectionInfo,
      TreeSqlConnectionDerivativeDependencies dependencies, ITreeSqlCache cache) {
    // The dependencies argument is ignored in this stub; the connection gets only a JDBC
    // connection of its own and the cache.
    return new JdbcTreeSqlConnection(open(connectionInfo), cache);
  }

  @Override
  public void simpleMigrate(IDatabaseConnectionInfo connectionInfo, Collection<ITableView> from,
      Collection<ITableView> to) {
    simpleMigrate(connectionInfo, from, to, IDBMSSpecificConversionsProvider.Version.ACTUAL);
  }

  @Override
  public void simpleMigrate(IDatabaseConnectionInfo connectionInfo, Collection<ITableView> from,
      Collection<ITableView> to, IDBMSSpecificConversionsProvider.Version version) {
    boolean integerNumbers = version == IDBMSSpecificConversionsProvider.Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES;
    Map<String, ITableView> existing = new LinkedHashMap<>();
    from.forEach(view -> existing.put(view.getName(), view));
    try (Connection connection = open(connectionInfo)) {
      for (ITableView view : to) {
        ITableView before = existing.remove(view.getName());
        if (before == null) {
          List<String> columns = new ArrayList<>();
          allFields(view).forEach(field -> columns.add(JdbcTreeSqlConnection.columnSql(field, integerNumbers)));
          columns.add("PRIMARY KEY (" + quoteAll(view.getKeyFields()) + ")");
          execute(connection, "CREATE TABLE " + SqlRenderer.quote(view.getName()) + " (" + String.join(", ", columns) + ")");
        } else {
          addFields(connection, before, view, integerNumbers);
        }
        Set<String> indices = before == null ? Set.of()
            : before.getIndices().stream().map(index -> index.name().getName().value()).collect(Collectors.toSet());
        for (ViewIndex index : view.getIndices()) {
          if (!indices.contains(index.name().getName().value())) {
            execute(connection, "CREATE " + (index.unique() ? "UNIQUE " : "") + "INDEX "
                + SqlRenderer.quote(index.name().getName().value()) + " ON " + SqlRenderer.quote(view.getName()) + " ("
                + index.fields().stream().map(field -> SqlRenderer.quote(field.getNamePlain())).collect(Collectors.joining(", "))
                + ")");
          }
        }
      }
      for (ITableView view : existing.values()) {
        execute(connection, "DROP TABLE " + SqlRenderer.quote(view.getName()));
      }
    } catch (SQLException e) {
      throw JdbcTreeSqlConnection.fail(e);
    }
  }

  /**
   * Each field that the table lacks is added; existing rows take its default value, bound as a
   * parameter, before NOT NULL is set.
   */
  private static void addFields(Connection connection, ITableView before, ITableView view, boolean integerNumbers)
      throws SQLException {
    Set<String> names = allFields(before).stream().map(field -> field.getName().getNamePlain()).collect(Collectors.toSet());
    String table = SqlRenderer.quote(view.getName());
    for (ViewField field : allFields(view)) {
      String column = SqlRenderer.quote(field.getName().getNamePlain());
      if (names.contains(field.getName().getNamePlain())) {
        continue;
      }
      String columnSql = JdbcTreeSqlConnection.columnSql(field, integerNumbers);
      execute(connection, "ALTER TABLE " + table + " ADD COLUMN " + columnSql.replace(" NOT NULL", ""));
      if (field.getDefaultValue() != null) {
        try (PreparedStatement update = connection.prepareStatement("UPDATE " + table + " SET " + column + " = ?")) {
          update.setObject(1, JdbcTreeSqlConnection.jdbcValue(field.getDefaultValue()));
          update.executeUpdate();
        }
      }
      if (!field.isNullable()) {
        execute(connection, "ALTER TABLE " + table + " ALTER COLUMN " + column + " SET NOT NULL");
      }
    }
  }

  @Override
  public boolean tableExists(IDatabaseConnectionInfo connectionInfo, String table) {
    try (Connection connection = open(connectionInfo);
        PreparedStatement query = connection.prepareStatement(
            "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = ?")) {
      query.setString(1, table);
      try (ResultSet result = query.executeQuery()) {
        result.next();
        return result.getInt(1) > 0;
      }
    } catch (SQLException e) {
      throw JdbcTreeSqlConnection.fail(e);
    }
  }

  /** The type named in the JDBC URL, "jdbc:h2:...". */
  @Override
  public DatabaseType getDatabaseType(IDatabaseConnectionInfo connectionInfo) {
    // For a URL such as "jdbc:h2:mem:db" the second part, "h2", becomes H2; since this stub's enum
    // holds H2 alone, any other database named there makes valueOf throw IllegalArgumentException.
    return DatabaseType.valueOf(connectionInfo.getJdbcUrl().split(":")[1].toUpperCase());
  }

  @Override
  public IDataSource getDataSource(IDatabaseConnectionInfo connectionInfo) {
    return () -> table -> tableExists(connectionInfo, table.name());
  }

  private static Connection open(IDatabaseConnectionInfo connectionInfo) {
    try {
      return DriverManager.getConnection(connectionInfo.getJdbcUrl());
    } catch (SQLException e) {
      throw new DatabaseConnectionException(e);
    }
  }

  private static List<ViewField> allFields(ITableView view) {
    List<ViewField> fields = new ArrayList<>(view.getKeyFields());
    fields.addAll(view.getFields());
    return fields;
  }

  private static String quoteAll(List<ViewField> fields) {
    return fields.stream().map(field -> SqlRenderer.quote(field.getName().getNamePlain())).collect(Collectors.joining(", "));
  }

  private static void execute(Connection connection, String sql) throws SQLException {
    try (var statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }
}
