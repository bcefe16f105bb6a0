// Stand-in for the platform module treesql.execution (see stubs/ in the README).
package com.e1c.g5.treesql.execution.cache;

import com.e1c.g5.treesql.ast.statements.IStatement;

import java.util.function.Function;

/** Stands in for the platform's cache that keeps nothing. */
public final class FakeTreeSqlCache implements ITreeSqlCache {

  public static final FakeTreeSqlCache INSTANCE = new FakeTreeSqlCache();

  private FakeTreeSqlCache() {
  }

  @Override
  public <R> R get(IStatement statement, Function<IStatement, R> render) {
    return render.apply(statement);
  }
}
