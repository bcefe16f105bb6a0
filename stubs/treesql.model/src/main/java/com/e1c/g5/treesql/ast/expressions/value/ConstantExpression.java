// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.ast.expressions.value;

import com.e1c.g5.treesql.ast.expressions.IExpression;

/** Stands in for the platform's constant: a value that is bound as a parameter when run. */
public record ConstantExpression(Object value) implements IExpression {
}
