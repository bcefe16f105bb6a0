// Stand-in for the platform module com.e1c.g5rt.types (see stubs/ in the README).
package com.e1c.g5rt.types;

import com.e1c.g5rt.types.utils.Name;
import com.e1c.g5rt.types.utils.QName;

import java.util.Objects;

/** Stands in for the platform's type specification: a unique id and a qualified name. */
public final class G5TypeSpec {

  private final String uniqueId;
  private final QName qName;

  public G5TypeSpec(String uniqueId, QName qName) {
    this.uniqueId = Objects.requireNonNull(uniqueId);
    this.qName = Objects.requireNonNull(qName);
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public QName getQName() {
    return qName;
  }

  /** The simple name: the qualified name without its namespace. */
  public Name getName() {
    return qName.getName();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof G5TypeSpec
        && uniqueId.equals(((G5TypeSpec) o).uniqueId)
        && qName.equals(((G5TypeSpec) o).qName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uniqueId, qName);
  }

  @Override
  public String toString() {
    return uniqueId + " " + qName;
  }
}
