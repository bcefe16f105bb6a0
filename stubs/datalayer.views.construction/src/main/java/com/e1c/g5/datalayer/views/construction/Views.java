// Stand-in for the platform module datalayer.views.construction (see stubs/ in the README).
package com.e1c.g5.datalayer.views.construction;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.TypeDomain;
import com.e1c.g5.datalayer.views.ViewField;
import com.e1c.g5.datalayer.views.ViewIndex;
import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.e1c.g5rt.types.utils.QName;

import java.util.List;

/** Stands in for the platform's builders of view parts. */
public final class Views {

  private Views() {
  }

  /** An option of a field: it takes null, or existing rows take a default value when it is added. */
  public record FieldOption(boolean nullable, Object defaultValue) {
  }

  public static List<ViewField> keyFields(ViewField... fields) {
    return List.of(fields);
  }

  public static List<ViewField> fields(ViewField... fields) {
    return List.of(fields);
  }

  public static List<ViewIndex> indices(ViewIndex... indices) {
    return List.of(indices);
  }

  public static ViewIndex index(QName name, ShortName... fields) {
    return new ViewIndex(name, false, List.of(fields));
  }

  public static ViewIndex uniqueIndex(QName name, ShortName... fields) {
    return new ViewIndex(name, true, List.of(fields));
  }

  public static ShortName sysName(String name) {
    return ShortName.unqualified(name);
  }

  public static ShortName name(ShortName name) {
    return name;
  }

  public static TypeDomain string(int length) {
    return TypeDomain.string(length);
  }

  /** The flag asks for variable length, which every H2 string column has. */
  public static TypeDomain string(int length, boolean variableLength) {
    return TypeDomain.string(length);
  }

  public static BytesFacetFieldConstructorParameter bytes(int length) {
    return new BytesFacetFieldConstructorParameter(length);
  }

  public static TypeDomain type(UndefinedG5Type type) {
    return TypeDomain.undefined();
  }

  public static FieldOption nullable() {
    return new FieldOption(true, null);
  }

  public static FieldOption defaultValue(Object value) {
    return new FieldOption(false, value);
  }
}
