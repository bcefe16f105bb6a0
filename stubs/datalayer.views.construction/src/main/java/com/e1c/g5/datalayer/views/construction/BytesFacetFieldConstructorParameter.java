// Stand-in for the platform module datalayer.views.construction (see stubs/ in the README).
package com.e1c.g5.datalayer.views.construction;

import com.e1c.g5.datalayer.types.TypeDomain;

/** Stands in for the platform's bytes type of a view field: a length, 0 for no bound. */
public final class BytesFacetFieldConstructorParameter extends TypeDomain {

  BytesFacetFieldConstructorParameter(int length) {
    super(Kind.BYTES, length, false);
  }
}
