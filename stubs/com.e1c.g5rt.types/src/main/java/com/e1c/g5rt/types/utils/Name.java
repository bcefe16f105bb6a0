// Stand-in for the platform module com.e1c.g5rt.types (see stubs/ in the README).
package com.e1c.g5rt.types.utils;

/** Stands in for the platform's simple name. */
public record Name(String value) {

  public static Name of(String value) {
    return new Name(value);
  }

  @Override
  public String toString() {
    return value;
  }
}
