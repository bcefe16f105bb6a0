// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.ExpressionNodes;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.Arrays;

/** Stands in for the platform's alias of a rows source. */
public record RowsSourcePlaceHolder(String alias) {

  public static RowsSourcePlaceHolder t1() {
    return new RowsSourcePlaceHolder("t1");
  }

  public IExpression field(String name) {
    return new ExpressionNodes.Field(alias, name);
  }

  public IExpression[] fields(String... names) {
    return Arrays.stream(names).map(this::field).toArray(IExpression[]::new);
  }
}
