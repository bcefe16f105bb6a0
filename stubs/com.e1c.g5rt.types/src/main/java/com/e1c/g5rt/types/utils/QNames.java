// Stand-in for the platform module com.e1c.g5rt.types (see stubs/ in the README).
package com.e1c.g5rt.types.utils;

/** Stands in for the platform's qualified name factory. */
public final class QNames {

  public static final String SYS_NAMESPACE = "sys";

  private QNames() {
  }

  public static QName inSys(String name) {
    return new QName(SYS_NAMESPACE, Name.of(name));
  }
}
