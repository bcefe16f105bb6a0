// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.dsl.IExpressionDslAdditions;

/** Stands in for the platform's TreeSQL expression. */
public interface IExpression extends IExpressionDslAdditions {
}
