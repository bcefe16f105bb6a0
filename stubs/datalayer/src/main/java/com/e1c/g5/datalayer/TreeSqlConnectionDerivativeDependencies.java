// Stand-in for the platform module datalayer (see stubs/ in the README).
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;

import java.util.List;

/**
 * Stands in for the platform's description of the views a connection works with. The stand-in
 * connection reaches every table of its database, so nothing reads them back.
 */
public final class TreeSqlConnectionDerivativeDependencies {

  private final List<ITableView> views;

  TreeSqlConnectionDerivativeDependencies(List<ITableView> views) {
    this.views = views;
  }
}
