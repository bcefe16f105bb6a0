// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.statements.IStatement;

/** Stands in for the platform's table named in a query, before it gets an alias. */
public record ViewWithoutAlias(String name) {

  public static ViewWithoutAlias view(String name) {
    return new ViewWithoutAlias(name);
  }

  public IStatement.TableRef as(RowsSourcePlaceHolder alias) {
    return new IStatement.TableRef(name, alias.alias());
  }
}
