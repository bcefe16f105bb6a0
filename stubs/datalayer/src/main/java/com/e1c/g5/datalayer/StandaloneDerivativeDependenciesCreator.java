// Stand-in for the platform module datalayer (see stubs/ in the README).
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;

import java.util.Collection;
import java.util.List;

/** Stands in for the platform's builder of connection dependencies. */
public final class StandaloneDerivativeDependenciesCreator {

  private StandaloneDerivativeDependenciesCreator() {
  }

  public static TreeSqlConnectionDerivativeDependencies createDerivativeDependencies(ITableView... views) {
    return createDerivativeDependencies(List.of(views));
  }

  public static TreeSqlConnectionDerivativeDependencies createDerivativeDependencies(
      Collection<? extends ITableView> views) {
    return new TreeSqlConnectionDerivativeDependencies(List.copyOf(views));
  }
}
