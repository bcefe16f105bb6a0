// Stand-in for the platform module treesql.execution (see stubs/ in the README).
package com.e1c.g5.treesql.execution;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.impl.TempTableRegularFieldData;
import com.e1c.g5.treesql.ast.statements.IStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.HostParameterContainer;

import java.util.Collection;
import java.util.List;

/**
 * Stands in for the platform's TreeSQL connection to one database. Without a transaction every
 * statement commits on its own; closing the connection rolls back what is not committed.
 */
public interface ITreeSqlConnection extends AutoCloseable {

  ITreeSqlRowSet executeQuery(SelectStatement query, TreeSqlExecuteOptions... options);

  ITreeSqlRowSet executeQuery(SelectStatement query, HostParameterContainer parameters,
      TreeSqlExecuteOptions... options);

  /** The count of rows changed. */
  int executeDml(IStatement statement);

  int executeDml(ITreeSqlTempTablesScope scope, IStatement statement);

  /** Runs the statement once for each parameter container. */
  void executeDmlBatch(IStatement statement, Collection<HostParameterContainer> parameters);

  void executeDmlBatch(ITreeSqlTempTablesScope scope, IStatement statement,
      Collection<HostParameterContainer> parameters);

  ITreeSqlTempTablesScope createTempTablesScope();

  void createTempTable(ITreeSqlTempTablesScope scope, LongName name, List<TempTableRegularFieldData> fields);

  void createTempTableIndex(ITreeSqlTempTablesScope scope, LongName name, LongName table, List<ShortName> fields);

  void beginTransaction();

  void commit();

  void rollback();

  boolean isTransactionStarted();

  boolean isClosed();

  @Override
  void close();
}
