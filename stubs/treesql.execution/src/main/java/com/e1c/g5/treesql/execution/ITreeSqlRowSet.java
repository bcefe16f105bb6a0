// Stand-in for the platform module treesql.execution (see stubs/ in the README).
package com.e1c.g5.treesql.execution;

/** Stands in for the platform's rows of a query. */
public interface ITreeSqlRowSet extends Iterable<ITreeSqlRow>, AutoCloseable {

  @Override
  void close();
}
