// Stand-in for the platform module treesql.execution (see stubs/ in the README).
package com.e1c.g5.treesql.execution;

/** Stands in for the platform's query options. */
public enum TreeSqlExecuteOptions {
  /** Read every row at once and free the statement, instead of streaming rows until closed. */
  NO_CURSOR
}
