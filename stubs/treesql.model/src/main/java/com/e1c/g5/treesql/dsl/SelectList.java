// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

/** Stands in for the platform's select list. */
public record SelectList(List<IExpression> items) {

  public static SelectList select(IExpression... items) {
    return new SelectList(List.of(items));
  }
}
