// Stand-in for the platform module datalayer (see stubs/ in the README).
package com.e1c.g5.datalayer;

import com._1c.dmf.common.DatabaseType;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;

import java.util.Collection;

/** Stands in for the platform's data layer: connections and table layouts of databases. */
public interface IG5DataLayer {

  ITreeSqlConnection createConnection(IDatabaseConnectionInfo connectionInfo,
      TreeSqlConnectionDerivativeDependencies dependencies, ITreeSqlCache cache);

  /**
   * Brings the tables described by {@code from} to those of {@code to}: a new table is created, a
   * table in both gets what {@code from} lacks, and a table that {@code to} lacks is dropped.
   */
  void simpleMigrate(IDatabaseConnectionInfo connectionInfo, Collection<ITableView> from, Collection<ITableView> to);

  void simpleMigrate(IDatabaseConnectionInfo connectionInfo, Collection<ITableView> from, Collection<ITableView> to,
      IDBMSSpecificConversionsProvider.Version version);

  boolean tableExists(IDatabaseConnectionInfo connectionInfo, String table);

  DatabaseType getDatabaseType(IDatabaseConnectionInfo connectionInfo);
}
