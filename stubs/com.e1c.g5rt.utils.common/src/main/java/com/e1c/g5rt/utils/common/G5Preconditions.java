// Stand-in for the platform module com.e1c.g5rt.utils.common (see stubs/ in the README).
package com.e1c.g5rt.utils.common;

/** Stands in for the platform's argument checks. */
public final class G5Preconditions {

  private G5Preconditions() {
  }

  public static <T> T checkArgumentNotNull(T argument) {
    if (argument == null) {
      throw new IllegalArgumentException("Argument must not be null");
    }
    return argument;
  }
}
