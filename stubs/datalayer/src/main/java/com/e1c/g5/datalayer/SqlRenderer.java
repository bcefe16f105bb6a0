// Stand-in for the platform module datalayer (see stubs/ in the README).
package com.e1c.g5.datalayer;

import com.e1c.g5.treesql.ast.expressions.ExpressionNodes;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.statements.IStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's TreeSQL translator: renders a statement to H2 SQL as text parts
 * and value slots (constants and named parameters), which are bound as JDBC parameters when the
 * statement runs. Identifiers are quoted, so their case stays.
 */
final class SqlRenderer {

  private final List<Object> parts = new ArrayList<>();

  private SqlRenderer() {
  }

  /** Strings of SQL text and the ConstantExpression or NamedParameter nodes between them. */
  static List<Object> render(IStatement statement) {
    SqlRenderer renderer = new SqlRenderer();
    renderer.statement(statement);
    return renderer.parts;
  }

  static String quote(String identifier) {
    return '"' + identifier.replace("\"", "\"\"") + '"';
  }

  private void statement(IStatement statement) {
    if (statement instanceof SelectStatement select) {
      select(select);
    } else if (statement instanceof IStatement.Insert insert) {
      text("INSERT INTO ").table(insert.into()).text(" (").text(String.join(", ",
          insert.columns().stream().map(SqlRenderer::quote).toList())).text(") ");
      if (insert.values() != null) {
        text("VALUES (").list(insert.values()).text(")");
      } else {
        select(insert.select());
      }
    } else if (statement instanceof IStatement.Update update) {
      text("UPDATE ").table(update.target()).text(" SET ");
      for (int i = 0; i < update.assignments().size(); i++) {
        IStatement.Assignment assignment = update.assignments().get(i);
        text(i == 0 ? "" : ", ").text(quote(assignment.column())).text(" = ").expression(assignment.value());
      }
      where(update.where());
    } else {
      IStatement.Delete delete = (IStatement.Delete) statement;
      text("DELETE FROM ").table(delete.from());
      where(delete.where());
    }
  }

  private void select(SelectStatement select) {
    text("SELECT ").list(select.items()).text(" FROM ").table(select.from());
    where(select.where());
    if (!select.groupBy().isEmpty()) {
      text(" GROUP BY ").list(select.groupBy());
    }
    if (!select.orderings().isEmpty()) {
      text(" ORDER BY ").list(select.orderings());
    }
    if (select.fetchCount() != null) {
      text(" FETCH FIRST ").slot(new ConstantExpression(select.fetchCount())).text(" ROWS ONLY");
    }
  }

  private void where(IExpression condition) {
    if (condition != null) {
      text(" WHERE ").expression(condition);
    }
  }

  private SqlRenderer table(IStatement.TableRef table) {
    text(quote(table.name()));
    return table.alias() == null ? this : text(" ").text(quote(table.alias()));
  }

  private SqlRenderer list(List<IExpression> expressions) {
    for (int i = 0; i < expressions.size(); i++) {
      text(i == 0 ? "" : ", ").expression(expressions.get(i));
    }
    return this;
  }

  private SqlRenderer expression(IExpression expression) {
    if (expression instanceof ExpressionNodes.Field field) {
      return text(field.source() == null ? "" : quote(field.source()) + ".").text(quote(field.name()));
    } else if (expression instanceof ConstantExpression || expression instanceof ExpressionNodes.NamedParameter) {
      return slot(expression);
    } else if (expression instanceof ExpressionNodes.Binary binary) {
      return text("(").expression(binary.left()).text(" " + binary.operator() + " ")
          .expression(binary.right()).text(")");
    } else if (expression instanceof ExpressionNodes.IsNull isNull) {
      return text("(").expression(isNull.operand()).text(" IS NULL)");
    } else if (expression instanceof ExpressionNodes.StartsWith startsWith) {
      // LOCATE finds the prefix as it is, with no pattern characters; 1 means at the start.
      return text("(LOCATE(").expression(startsWith.prefix()).text(", ")
          .expression(startsWith.value()).text(") = 1)");
    } else if (expression instanceof ExpressionNodes.In in) {
      text("(").expression(in.value()).text(" IN (");
      if (in.items().size() == 1 && in.items().get(0) instanceof SelectStatement subquery) {
        select(subquery);
      } else {
        list(in.items());
      }
      return text("))");
    } else if (expression instanceof ExpressionNodes.Maximum maximum) {
      return text("MAX(").expression(maximum.operand()).text(")");
    } else if (expression instanceof ExpressionNodes.Case caseExpression) {
      text("CASE");
      for (ExpressionNodes.When when : caseExpression.whens()) {
        text(" WHEN ").expression(when.condition()).text(" THEN ").expression(when.result());
      }
      return text(" ELSE ").expression(caseExpression.otherwise()).text(" END");
    } else if (expression instanceof ExpressionNodes.Aliased aliased) {
      return expression(aliased.expression()).text(" AS ").text(quote(aliased.alias()));
    } else if (expression instanceof ExpressionNodes.Ordered ordered) {
      return expression(ordered.expression()).text(ordered.descending() ? " DESC" : " ASC");
    }
    throw new IllegalArgumentException("Cannot render " + expression);
  }

  private SqlRenderer text(String text) {
    parts.add(text);
    return this;
  }

  private SqlRenderer slot(IExpression valueNode) {
    parts.add(valueNode);
    return this;
  }
}
