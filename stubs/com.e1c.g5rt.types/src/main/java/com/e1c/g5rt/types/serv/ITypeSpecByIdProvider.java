// Stand-in for the platform module com.e1c.g5rt.types (see stubs/ in the README).
package com.e1c.g5rt.types.serv;

import com.e1c.g5rt.types.G5TypeSpec;

/** Stands in for the platform's lookup of a type by its unique id; null when there is none. */
@FunctionalInterface
public interface ITypeSpecByIdProvider {

  G5TypeSpec findById(String uniqueId);
}
