// Stand-in for the platform module datalayer.views (see stubs/ in the README).
package com.e1c.g5.datalayer.views.impl;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.TypeDomain;
import com.e1c.g5.datalayer.views.ViewField;

/** Stands in for the platform's field of a temp table; it takes no null. */
public final class TempTableRegularFieldData extends ViewField {

  public TempTableRegularFieldData(ShortName name, TypeDomain type, Object defaultValue) {
    super(name, type, false, defaultValue);
  }
}
