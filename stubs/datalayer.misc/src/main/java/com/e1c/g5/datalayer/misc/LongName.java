// Stand-in for the platform module datalayer.misc (see stubs/ in the README).
package com.e1c.g5.datalayer.misc;

/** Stands in for the platform's name of a table, here always unqualified. */
public record LongName(String name) {

  public static LongName unqualified(String name) {
    return new LongName(name);
  }

  public String getName() {
    return name;
  }
}
