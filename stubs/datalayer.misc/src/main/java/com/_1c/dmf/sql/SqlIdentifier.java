// Stand-in for the platform module datalayer.misc (see stubs/ in the README).
package com._1c.dmf.sql;

/**
 * Stands in for the platform's SQL identifier, its case kept. It lies in the data layer's lowest
 * module, so that the connections manager can take it.
 */
public record SqlIdentifier(String name) {

  public static SqlIdentifier name(String name) {
    return new SqlIdentifier(name);
  }
}
