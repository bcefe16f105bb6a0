// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.ast.expressions;

import java.util.List;

/** Stands in for the platform's TreeSQL expression nodes; equal by structure. */
public final class ExpressionNodes {

  private ExpressionNodes() {
  }

  /** A field, of the source with the given alias or, with null, of the one source. */
  public record Field(String source, String name) implements IExpression {
  }

  public record NamedParameter(String name) implements IExpression {
  }

  /** An infix operation: =, <=, AND, OR or || (concatenation). */
  public record Binary(IExpression left, String operator, IExpression right) implements IExpression {
  }

  public record IsNull(IExpression operand) implements IExpression {
  }

  /** True when the value begins with the prefix, taken as it is. */
  public record StartsWith(IExpression value, IExpression prefix) implements IExpression {
  }

  /** Items are expressions, a parameter that holds a collection, or a subquery. */
  public record In(IExpression value, List<IExpression> items) implements IExpression {
  }

  public record Maximum(IExpression operand) implements IExpression {
  }

  public record Case(List<When> whens, IExpression otherwise) implements IExpression {
  }

  public record When(IExpression condition, IExpression result) {
  }

  public record Aliased(IExpression expression, String alias) implements IExpression {
  }

  public record Ordered(IExpression expression, boolean descending) implements IExpression {
  }
}
