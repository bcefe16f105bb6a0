// Stand-in for the platform module com.e1c.g5rt.datalayer.database (see stubs/ in the README).
package com.e1c.g5rt.datalayer.database;

/** Stands in for the platform's database-specific conversions; only their versions are used. */
public interface IDBMSSpecificConversionsProvider {

  /** How numbers are stored in new columns: integer ids as INTEGER, or the current NUMERIC. */
  enum Version {
    USE_DB_INT_TYPE_FOR_NUMERIC_VALUES,
    ACTUAL
  }
}
