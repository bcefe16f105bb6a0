// Stand-in for the platform module com.e1c.g5rt.utils.common (see stubs/ in the README).
package com.e1c.g5rt.utils.common.collections;

/** Stands in for the platform's pair: two values, equal when both are equal. */
public record Pair<A, B>(A first, B second) {

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }
}
