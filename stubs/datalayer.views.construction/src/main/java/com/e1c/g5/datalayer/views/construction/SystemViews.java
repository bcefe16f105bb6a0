// Stand-in for the platform module datalayer.views.construction (see stubs/ in the README).
package com.e1c.g5.datalayer.views.construction;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.TypeDomain;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.ViewField;
import com.e1c.g5.datalayer.views.ViewIndex;

import java.util.List;

/** Stands in for the platform's builders of system tables. */
public final class SystemViews {

  private SystemViews() {
  }

  public static ITableView systemView(String name, List<ViewField> keyFields, List<ViewField> fields) {
    return systemView(name, keyFields, fields, List.of());
  }

  public static ITableView systemView(String name, List<ViewField> keyFields, List<ViewField> fields,
      List<ViewIndex> indices) {
    return new TableView(name, keyFields, fields, indices);
  }

  public static ViewField systemField(ShortName name, TypeDomain type, Views.FieldOption... options) {
    boolean nullable = false;
    Object defaultValue = null;
    for (Views.FieldOption option : options) {
      if (option.nullable()) {
        nullable = true;
      } else {
        defaultValue = option.defaultValue();
      }
    }
    return new ViewField(name, type, nullable, defaultValue);
  }

  public static TypeDomain integerId() {
    return TypeDomain.integerId();
  }

  private record TableView(String name, List<ViewField> keyFields, List<ViewField> fields, List<ViewIndex> indices)
      implements ITableView {

    @Override
    public String getName() {
      return name;
    }

    @Override
    public List<ViewField> getKeyFields() {
      return keyFields;
    }

    @Override
    public List<ViewField> getFields() {
      return fields;
    }

    @Override
    public List<ViewIndex> getIndices() {
      return indices;
    }
  }
}
