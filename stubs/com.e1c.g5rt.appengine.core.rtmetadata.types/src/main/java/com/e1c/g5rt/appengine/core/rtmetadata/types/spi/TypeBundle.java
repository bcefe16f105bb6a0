// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.types (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.types.spi;

import com.e1c.g5rt.types.G5TypeSpec;

/** Stands in for the platform's type bundle: one type that a snapshot defines. */
public record TypeBundle(G5TypeSpec spec) {
}
