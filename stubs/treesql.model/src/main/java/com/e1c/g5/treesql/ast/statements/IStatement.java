// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

/** Stands in for the platform's TreeSQL statements; equal by structure. */
public interface IStatement {

  /** A table, with an alias or null. */
  record TableRef(String name, String alias) {
  }

  /** Rows of values, or the rows of a query when values is null. */
  record Insert(TableRef into, List<String> columns, List<IExpression> values, SelectStatement select)
      implements IStatement {
  }

  record Update(TableRef target, List<Assignment> assignments, IExpression where) implements IStatement {
  }

  record Assignment(String column, IExpression value) {
  }

  /** Deletes every row when where is null. */
  record Delete(TableRef from, IExpression where) implements IStatement {
  }
}
