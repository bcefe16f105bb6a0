// Stand-in for the platform module datalayer.misc (see stubs/ in the README).
package com._1c.dmf.common;

/**
 * Stands in for the platform's kinds of database; the stand-in data layer knows H2 alone. It lies
 * in the data layer's lowest module, so that TreeSQL's caches can use it.
 */
public enum DatabaseType {
  H2
}
