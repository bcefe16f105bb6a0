// Stand-in for the platform module treesql.execution (see stubs/ in the README).
package com.e1c.g5.treesql.execution;

/** Stands in for the platform's error: a statement broke a unique key. */
public class TreeSqlUniquenessViolationException extends RuntimeException {

  public TreeSqlUniquenessViolationException(Throwable cause) {
    super(cause);
  }
}
