// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

/**
 * Stands in for the platform's TreeSQL query; immutable, so orderBy and fetch give new queries. It
 * is an expression too, as a subquery.
 */
public record SelectStatement(List<IExpression> items, TableRef from, IExpression where,
    List<IExpression> groupBy, List<IExpression> orderings, Integer fetchCount) implements IStatement, IExpression {

  public SelectStatement orderBy(IExpression... orderings) {
    return new SelectStatement(items, from, where, groupBy, List.of(orderings), fetchCount);
  }

  public SelectStatement fetch(int count) {
    return new SelectStatement(items, from, where, groupBy, orderings, count);
  }

  /** A copy; its parts are immutable, so they are shared whatever the flag. */
  public SelectStatement deepCopyRaw(boolean copyParameters) {
    return new SelectStatement(items, from, where, groupBy, orderings, fetchCount);
  }
}
