// Stand-in for the platform module datalayer.misc (see stubs/ in the README).
package com.e1c.g5.datalayer.misc;

/** Stands in for the platform's name of a field or index: one identifier, its case kept. */
public record ShortName(String namePlain) {

  public static ShortName unqualified(String name) {
    return new ShortName(name);
  }

  public String getNamePlain() {
    return namePlain;
  }
}
