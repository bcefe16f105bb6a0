// Stand-in for the platform module datalayer (see stubs/ in the README).
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.ViewField;
import com.e1c.g5.datalayer.views.impl.TempTableRegularFieldData;
import com.e1c.g5.treesql.ast.expressions.ExpressionNodes;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.statements.IStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5.treesql.execution.TreeSqlUniquenessViolationException;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.types.base.UndefinedG5Type;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

/**
 * Stands in for the platform's TreeSQL connection: runs statements on one JDBC connection to H2,
 * every value bound as a parameter.
 */
final class JdbcTreeSqlConnection implements ITreeSqlConnection {

  private final Connection connection;
  private final ITreeSqlCache cache;

  JdbcTreeSqlConnection(Connection connection, ITreeSqlCache cache) {
    this.connection = connection;
    this.cache = cache;
  }

  @Override
  public ITreeSqlRowSet executeQuery(SelectStatement query, TreeSqlExecuteOptions... options) {
    return executeQuery(query, null, options);
  }

  @Override
  public ITreeSqlRowSet executeQuery(SelectStatement query, HostParameterContainer parameters,
      TreeSqlExecuteOptions... options) {
    try {
      PreparedStatement statement = prepare(query, parameters);
      RowSet rows = new RowSet(statement, statement.executeQuery());
      return Arrays.asList(options).contains(TreeSqlExecuteOptions.NO_CURSOR) ? rows.readAll() : rows;
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  @Override
  public int executeDml(IStatement statement) {
    try (PreparedStatement prepared = prepare(statement, null)) {
      return prepared.executeUpdate();
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  @Override
  public int executeDml(ITreeSqlTempTablesScope scope, IStatement statement) {
    // The scope argument is ignored in this stub: the statement runs just as executeDml(statement)
    // runs it.
    return executeDml(statement);
  }

  @Override
  public void executeDmlBatch(IStatement statement, Collection<HostParameterContainer> parameters) {
    List<Object> parts = cache.get(statement, SqlRenderer::render);
    PreparedStatement prepared = null;
    String preparedSql = null;
    try {
      for (HostParameterContainer container : parameters) {
        List<Object> values = new ArrayList<>();
        String sql = bind(parts, container, values);
        // A collection parameter of another size gives other SQL, which needs a statement of its own.
        if (!sql.equals(preparedSql)) {
          executeBatch(prepared);
          prepared = connection.prepareStatement(sql);
          preparedSql = sql;
        }
        setValues(prepared, values);
        prepared.addBatch();
      }
      executeBatch(prepared);
    } catch (SQLException e) {
      throw fail(e);
    } finally {
      closeQuietly(prepared);
    }
  }

  @Override
  public void executeDmlBatch(ITreeSqlTempTablesScope scope, IStatement statement,
      Collection<HostParameterContainer> parameters) {
    // The scope argument is ignored in this stub, as in the single-statement form.
    executeDmlBatch(statement, parameters);
  }

  /**
   * Temp tables are H2 local temporary tables, created TRANSACTIONAL so that creating one does not
   * commit an open transaction.
   */
  @Override
  public ITreeSqlTempTablesScope createTempTablesScope() {
    return new Scope();
  }

  @Override
  public void createTempTable(ITreeSqlTempTablesScope scope, LongName name, List<TempTableRegularFieldData> fields) {
    execute("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + SqlRenderer.quote(name.getName()) + " ("
        + fields.stream().map(field -> columnSql(field, false)).collect(Collectors.joining(", "))
        + ") TRANSACTIONAL");
    ((Scope) scope).tables.add(name.getName());
  }

  @Override
  public void createTempTableIndex(ITreeSqlTempTablesScope scope, LongName name, LongName table,
      List<ShortName> fields) {
    // H2 commits an open transaction on CREATE INDEX, so inside one the temp table goes without it.
    if (!isTransactionStarted()) {
      execute("CREATE INDEX IF NOT EXISTS " + SqlRenderer.quote(name.getName()) + " ON "
          + SqlRenderer.quote(table.getName()) + " ("
          + fields.stream().map(field -> SqlRenderer.quote(field.getNamePlain())).collect(Collectors.joining(", "))
          + ")");
    }
  }

  @Override
  public void beginTransaction() {
    try {
      connection.setAutoCommit(false);
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  @Override
  public void commit() {
    try {
      connection.commit();
      connection.setAutoCommit(true);
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  @Override
  public void rollback() {
    try {
      connection.rollback();
      connection.setAutoCommit(true);
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  @Override
  public boolean isTransactionStarted() {
    try {
      return !connection.getAutoCommit();
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  @Override
  public boolean isClosed() {
    try {
      return connection.isClosed();
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  /** What is not committed is rolled back. */
  @Override
  public void close() {
    try {
      if (!connection.isClosed()) {
        if (!connection.getAutoCommit()) {
          connection.rollback();
        }
        connection.close();
      }
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  /** A column of a table: its quoted name, H2 type and NOT NULL unless it takes null. */
  static String columnSql(ViewField field, boolean integerNumbers) {
    String type = switch (field.getType().getKind()) {
      case STRING -> field.getType().getLength() > 0 ? "VARCHAR(" + field.getType().getLength() + ")" : "VARCHAR";
      case BYTES -> field.getType().isFixedLength() ? "BINARY(" + field.getType().getLength() + ")"
          : field.getType().getLength() > 0 ? "VARBINARY(" + field.getType().getLength() + ")" : "VARBINARY";
      case INTEGER_ID -> integerNumbers ? "INTEGER" : "NUMERIC(10)";
      case UNDEFINED -> "TINYINT";
    };
    return SqlRenderer.quote(field.getName().getNamePlain()) + " " + type + (field.isNullable() ? "" : " NOT NULL");
  }

  /** The JDBC value of a TreeSQL value; the one Undefined value is stored as 0. */
  static Object jdbcValue(Object value) {
    if (value instanceof ByteString) {
      return ((ByteString) value).asUnsafeByteArray();
    }
    return value == UndefinedG5Type.VALUE_INSTANCE ? 0 : value;
  }

  static RuntimeException fail(SQLException e) {
    if ("23505".equals(e.getSQLState())) {
      return new TreeSqlUniquenessViolationException(e);
    }
    if (e.getSQLState() != null && e.getSQLState().startsWith("08")) {
      return new DatabaseConnectionException(e);
    }
    return new IllegalStateException(e.getMessage(), e);
  }

  private PreparedStatement prepare(IStatement statement, HostParameterContainer parameters) throws SQLException {
    List<Object> values = new ArrayList<>();
    String sql = bind(cache.get(statement, SqlRenderer::render), parameters, values);
    PreparedStatement prepared = connection.prepareStatement(sql);
    setValues(prepared, values);
    return prepared;
  }

  /**
   * Joins the rendered parts into SQL, a "?" for each value: a collection gives one for each of its
   * elements, and a boolean is cast, since H2 cannot tell its type from the text alone.
   */
  private static String bind(List<Object> parts, HostParameterContainer parameters, List<Object> values) {
    StringBuilder sql = new StringBuilder();
    for (Object part : parts) {
      if (part instanceof String) {
        sql.append(part);
        continue;
      }
      Object value = part instanceof ConstantExpression
          ? ((ConstantExpression) part).value()
          : parameters.get(((ExpressionNodes.NamedParameter) part).name());
      Collection<?> elements = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
      int count = 0;
      for (Object element : elements) {
        sql.append(count++ == 0 ? "" : ", ").append(element instanceof Boolean ? "CAST(? AS BOOLEAN)" : "?");
        values.add(jdbcValue(element));
      }
    }
    return sql.toString();
  }

  private static void setValues(PreparedStatement statement, List<Object> values) throws SQLException {
    for (int i = 0; i < values.size(); i++) {
      statement.setObject(i + 1, values.get(i));
    }
  }

  private static void executeBatch(PreparedStatement statement) throws SQLException {
    if (statement != null) {
      statement.executeBatch();
      statement.close();
    }
  }

  private static void closeQuietly(Statement statement) {
    try {
      if (statement != null) {
        statement.close();
      }
    } catch (SQLException e) {
      // the statement is given up either way
    }
  }

  private void execute(String sql) {
    try (Statement statement = connection.createStatement()) {
      statement.execute(sql);
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  /** The temp tables created in it. */
  private final class Scope implements ITreeSqlTempTablesScope {
    private final List<String> tables = new ArrayList<>();

    @Override
    public void close() {
      // H2 commits an open transaction on DROP TABLE: inside one, the rows go and the table stays
      // for the rest of the session, ready for the next scope that creates it.
      for (String table : tables) {
        execute((isTransactionStarted() ? "DELETE FROM " : "DROP TABLE IF EXISTS ") + SqlRenderer.quote(table));
      }
    }
  }

  /** Rows read one by one from the open result, or, after readAll, from memory. */
  private static final class RowSet implements ITreeSqlRowSet {
    private final PreparedStatement statement;
    private final ResultSet result;
    private List<ITreeSqlRow> rows;

    RowSet(PreparedStatement statement, ResultSet result) {
      this.statement = statement;
      this.result = result;
    }

    RowSet readAll() {
      List<ITreeSqlRow> all = new ArrayList<>();
      iterator().forEachRemaining(all::add);
      close();
      rows = all;
      return this;
    }

    @Override
    public Iterator<ITreeSqlRow> iterator() {
      if (rows != null) {
        return rows.iterator();
      }
      return new Iterator<>() {
        private Row next;

        @Override
        public boolean hasNext() {
          try {
            if (next == null && result.next()) {
              next = new Row(result);
            }
            return next != null;
          } catch (SQLException e) {
            throw fail(e);
          }
        }

        @Override
        public ITreeSqlRow next() {
          if (!hasNext()) {
            throw new NoSuchElementException();
          }
          Row row = next;
          next = null;
          return row;
        }
      };
    }

    @Override
    public void close() {
      closeQuietly(statement);
    }
  }

  /** The values of one row by column label. */
  private static final class Row implements ITreeSqlRow {
    private final Map<String, Object> values = new HashMap<>();

    Row(ResultSet result) throws SQLException {
      ResultSetMetaData metaData = result.getMetaData();
      for (int i = 1; i <= metaData.getColumnCount(); i++) {
        values.put(metaData.getColumnLabel(i), result.getObject(i));
      }
    }

    @Override
    public BigDecimal getNumber(String name) {
      return required(name, getNumberOrNull(name));
    }

    @Override
    public BigDecimal getNumberOrNull(String name) {
      Object value = value(name);
      return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public String getString(String name) {
      return required(name, (String) value(name));
    }

    @Override
    public ByteString getBytes(String name) {
      return required(name, getBytesOrNull(name));
    }

    @Override
    public ByteString getBytesOrNull(String name) {
      Object value = value(name);
      return value == null ? null : ByteString.wrap((byte[]) value);
    }

    @Override
    public boolean getBoolean(String name) {
      return required(name, (Boolean) value(name));
    }

    private Object value(String name) {
      if (!values.containsKey(name)) {
        throw new IllegalArgumentException("No column " + name + " in " + values.keySet());
      }
      return values.get(name);
    }

    private static <T> T required(String name, T value) {
      if (value == null) {
        throw new IllegalStateException("Column " + name + " is null");
      }
      return value;
    }
  }
}
