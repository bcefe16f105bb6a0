// Stand-in for the platform module treesql.execution (see stubs/ in the README).
package com.e1c.g5.treesql.execution.cache;

import com.e1c.g5.treesql.ast.statements.IStatement;

import java.util.function.Function;

/** Stands in for the platform's cache of rendered statements. */
public interface ITreeSqlCache {

  /** The rendered form of the statement, rendered anew unless the cache keeps it. */
  <R> R get(IStatement statement, Function<IStatement, R> render);
}
