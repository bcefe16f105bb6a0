// Stand-in for the platform module com.e1c.g5rt.datalayer.database (see stubs/ in the README).
package com.e1c.g5rt.datalayer.database;

/** Stands in for the platform's error: the database cannot be reached. */
public class DatabaseConnectionException extends RuntimeException {

  public DatabaseConnectionException(Throwable cause) {
    super(cause);
  }
}
