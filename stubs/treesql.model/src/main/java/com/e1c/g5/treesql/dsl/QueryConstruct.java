// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.expressions.ExpressionNodes;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.statements.IStatement;
import com.e1c.g5.treesql.ast.statements.IStatement.Assignment;
import com.e1c.g5.treesql.ast.statements.IStatement.TableRef;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

import java.util.Arrays;
import java.util.List;

/** Stands in for the platform's DSL of statements and their clauses. */
public final class QueryConstruct {

  private QueryConstruct() {
  }

  public static IExpression field(String name) {
    return new ExpressionNodes.Field(null, name);
  }

  public static IExpression field(ShortName name) {
    return field(name.getNamePlain());
  }

  public static IExpression[] fields(String... names) {
    return Arrays.stream(names).map(QueryConstruct::field).toArray(IExpression[]::new);
  }

  public static TableRef from(String table) {
    return new TableRef(table, null);
  }

  public static TableRef from(LongName table) {
    return from(table.getName());
  }

  public static TableRef from(TableRef table) {
    return table;
  }

  public static TableRef into(String table) {
    return from(table);
  }

  public static TableRef into(LongName table) {
    return from(table);
  }

  public static TableRef target(String table) {
    return from(table);
  }

  public static IExpression where(IExpression condition) {
    return condition;
  }

  public static List<IExpression> groupBy(IExpression... expressions) {
    return List.of(expressions);
  }

  /** Column names, as strings or ShortNames. */
  public static List<String> columns(Object... names) {
    return Arrays.stream(names)
        .map(name -> name instanceof ShortName ? ((ShortName) name).getNamePlain() : (String) name)
        .toList();
  }

  public static List<IExpression> values(Object... values) {
    return Arrays.stream(values).map(Expressions::toExpression).toList();
  }

  public static List<IExpression> constants(Object... values) {
    return Arrays.stream(values).map(value -> (IExpression) Expressions.constant(value)).toList();
  }

  public static List<IExpression> parameters(String... names) {
    return Arrays.stream(names).map(Expressions::namedParameter).toList();
  }

  public static List<Assignment> set(Assignment... assignments) {
    return List.of(assignments);
  }

  public static Assignment fieldValue(String column, Object value) {
    return new Assignment(column, Expressions.toExpression(value));
  }

  public static SelectStatement selectQuery(SelectList select, TableRef from) {
    return selectQuery(select, from, null);
  }

  public static SelectStatement selectQuery(SelectList select, TableRef from, IExpression where) {
    return selectQuery(select, from, where, List.of());
  }

  public static SelectStatement selectQuery(SelectList select, TableRef from, IExpression where,
      List<IExpression> groupBy) {
    return new SelectStatement(select.items(), from, where, groupBy, List.of(), null);
  }

  public static IStatement insert(TableRef into, List<String> columns, List<IExpression> values) {
    return new IStatement.Insert(into, columns, values, null);
  }

  public static IStatement insert(TableRef into, List<String> columns, SelectStatement select) {
    return new IStatement.Insert(into, columns, null, select);
  }

  public static IStatement update(TableRef target, List<Assignment> assignments, IExpression where) {
    return new IStatement.Update(target, assignments, where);
  }

  public static IStatement delete(String table, IExpression where) {
    return delete(from(table), where);
  }

  public static IStatement delete(TableRef from, IExpression where) {
    return new IStatement.Delete(from, where);
  }
}
