// Stand-in for the platform module treesql.execution (see stubs/ in the README).
package com.e1c.g5.treesql.execution;

/** Stands in for the platform's scope of temp tables: closing it removes them. */
public interface ITreeSqlTempTablesScope extends AutoCloseable {

  @Override
  void close();
}
