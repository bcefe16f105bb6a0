// Stand-in for the platform module com.e1c.g5rt.types (see stubs/ in the README).
package com.e1c.g5rt.types.base;

/** Stands in for the platform's Undefined type, whose one value is VALUE_INSTANCE. */
public final class UndefinedG5Type {

  public static final UndefinedG5Type INSTANCE = new UndefinedG5Type();

  public static final Object VALUE_INSTANCE = new Object() {
    @Override
    public String toString() {
      return "Undefined";
    }
  };

  private UndefinedG5Type() {
  }
}
