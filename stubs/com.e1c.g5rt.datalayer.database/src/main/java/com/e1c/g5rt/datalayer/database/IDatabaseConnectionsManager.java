// Stand-in for the platform module com.e1c.g5rt.datalayer.database (see stubs/ in the README).
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.sql.SqlIdentifier;

/** Stands in for the platform's manager of databases: what a database holds. */
public interface IDatabaseConnectionsManager {

  IDataSource getDataSource(IDatabaseConnectionInfo connectionInfo);

  /** One database. */
  interface IDataSource {
    IIntrospection getIntrospection();
  }

  /** What one database holds. */
  interface IIntrospection {
    boolean tableExists(SqlIdentifier table);
  }
}
