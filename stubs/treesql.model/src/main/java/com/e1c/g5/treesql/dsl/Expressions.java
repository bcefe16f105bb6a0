// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.ExpressionNodes;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;

import java.util.List;

/** Stands in for the platform's DSL of expressions. */
public final class Expressions {

  private Expressions() {
  }

  public static ConstantExpression constant(Object value) {
    return new ConstantExpression(value);
  }

  public static IExpression namedParameter(String name) {
    return new ExpressionNodes.NamedParameter(name);
  }

  public static IExpression maximum(IExpression operand) {
    return new ExpressionNodes.Maximum(operand);
  }

  public static IExpression caseExpr(ElseClause otherwise, ExpressionNodes.When... whens) {
    return new ExpressionNodes.Case(List.of(whens), otherwise.result());
  }

  public static ElseClause elseExpr(IExpression result) {
    return new ElseClause(result);
  }

  public static WhenClause when(IExpression condition) {
    return new WhenClause(condition);
  }

  static IExpression toExpression(Object value) {
    return value instanceof IExpression ? (IExpression) value : constant(value);
  }

  /** The result of a CASE when no condition holds. */
  public record ElseClause(IExpression result) {
  }

  /** A CASE condition waiting for its result. */
  public record WhenClause(IExpression condition) {
    public ExpressionNodes.When then(IExpression result) {
      return new ExpressionNodes.When(condition, result);
    }
  }
}
