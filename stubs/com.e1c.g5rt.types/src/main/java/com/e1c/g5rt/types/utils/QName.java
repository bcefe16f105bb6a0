// Stand-in for the platform module com.e1c.g5rt.types (see stubs/ in the README).
package com.e1c.g5rt.types.utils;

/** Stands in for the platform's qualified name: a namespace and a simple name. */
public record QName(String namespace, Name name) {

  public Name getName() {
    return name;
  }

  public String getNamespace() {
    return namespace;
  }

  @Override
  public String toString() {
    return namespace + "." + name;
  }
}
