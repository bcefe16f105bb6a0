// Stand-in for the platform module datalayer.types (see stubs/ in the README).
package com.e1c.g5.datalayer.types.misc;

import com.e1c.g5.datalayer.misc.ShortName;

/** Stands in for the platform's names of system fields. */
public final class ShortNameUtil {

  private ShortNameUtil() {
  }

  public static ShortName sysEnName(String name) {
    return ShortName.unqualified(name);
  }
}
