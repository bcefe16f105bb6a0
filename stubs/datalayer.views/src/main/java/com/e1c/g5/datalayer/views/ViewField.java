// Stand-in for the platform module datalayer.views (see stubs/ in the README).
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.TypeDomain;

/**
 * Stands in for the platform's field of a view: its name, type, whether it takes null, and the
 * value that existing rows take when the field is added (null: none).
 */
public class ViewField {

  private final ShortName name;
  private final TypeDomain type;
  private final boolean nullable;
  private final Object defaultValue;

  public ViewField(ShortName name, TypeDomain type, boolean nullable, Object defaultValue) {
    this.name = name;
    this.type = type;
    this.nullable = nullable;
    this.defaultValue = defaultValue;
  }

  public ShortName getName() {
    return name;
  }

  public TypeDomain getType() {
    return type;
  }

  public boolean isNullable() {
    return nullable;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }
}
