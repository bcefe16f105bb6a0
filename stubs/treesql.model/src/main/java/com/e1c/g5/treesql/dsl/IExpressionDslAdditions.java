// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.ExpressionNodes;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.Collection;
import java.util.List;

/** Stands in for the platform's DSL on expressions; a value that is no expression is a constant. */
public interface IExpressionDslAdditions {

  private IExpression self() {
    return (IExpression) this;
  }

  default IExpression eq(Object value) {
    return new ExpressionNodes.Binary(self(), "=", Expressions.toExpression(value));
  }

  default IExpression ltOrEq(Object value) {
    return new ExpressionNodes.Binary(self(), "<=", Expressions.toExpression(value));
  }

  default IExpression and(IExpression other) {
    return new ExpressionNodes.Binary(self(), "AND", other);
  }

  default IExpression or(IExpression other) {
    return new ExpressionNodes.Binary(self(), "OR", other);
  }

  default IExpression concat(IExpression other) {
    return new ExpressionNodes.Binary(self(), "||", other);
  }

  /** In a parameter that holds a collection, or in a subquery. */
  default IExpression in(IExpression listOrQuery) {
    return new ExpressionNodes.In(self(), List.of(listOrQuery));
  }

  default IExpression in(Collection<? extends IExpression> items) {
    return new ExpressionNodes.In(self(), List.copyOf(items));
  }

  default IExpression isNull() {
    return new ExpressionNodes.IsNull(self());
  }

  default IExpression startsWith(Object prefix) {
    return new ExpressionNodes.StartsWith(self(), Expressions.toExpression(prefix));
  }

  default IExpression as(String alias) {
    return new ExpressionNodes.Aliased(self(), alias);
  }

  default IExpression asc() {
    return new ExpressionNodes.Ordered(self(), false);
  }

  default IExpression desc() {
    return new ExpressionNodes.Ordered(self(), true);
  }
}
