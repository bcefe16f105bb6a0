// Stand-in for the platform module com.e1c.g5rt.datalayer.database (see stubs/ in the README).
package com.e1c.g5rt.datalayer.database;

/** Stands in for the platform's connection settings: the JDBC URL of an embedded H2 database. */
public interface IDatabaseConnectionInfo {

  String getJdbcUrl();

  static IDatabaseConnectionInfo of(String jdbcUrl) {
    return new JdbcUrl(jdbcUrl);
  }

  /** Settings that hold the URL alone. */
  record JdbcUrl(String jdbcUrl) implements IDatabaseConnectionInfo {
    @Override
    public String getJdbcUrl() {
      return jdbcUrl;
    }
  }
}
