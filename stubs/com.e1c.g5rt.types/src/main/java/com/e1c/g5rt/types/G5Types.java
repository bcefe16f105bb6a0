// Stand-in for the platform module com.e1c.g5rt.types (see stubs/ in the README).
package com.e1c.g5rt.types;

import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.e1c.g5rt.types.utils.Name;
import com.e1c.g5rt.types.utils.QName;

import java.util.List;

/**
 * Stands in for the platform's built-in types: Undefined, and the specs of a few global types that
 * the platform hands to the runtime metadata module.
 */
public final class G5Types {

  public static final UndefinedG5Type UNDEFINED = UndefinedG5Type.INSTANCE;

  public static final List<G5TypeSpec> GLOBAL_SPECS = List.of(
      new G5TypeSpec("std-string", new QName("std", Name.of("String"))),
      new G5TypeSpec("std-number", new QName("std", Name.of("Number"))),
      new G5TypeSpec("std-boolean", new QName("std", Name.of("Boolean"))));

  private G5Types() {
  }
}
