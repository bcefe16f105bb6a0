// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.types (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.types;

import com.e1c.g5rt.types.G5TypeSpec;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

/**
 * Stands in for the platform's id of a set of snapshot types, equal by its specs. The default id
 * holds none; an id is shared when it depends on no snapshot type.
 */
public final class TypeBundleId implements Iterable<G5TypeSpec> {

  private static final TypeBundleId DEFAULT_ID = new TypeBundleId(ImmutableSet.of());

  private final ImmutableSet<G5TypeSpec> specs;

  private TypeBundleId(ImmutableSet<G5TypeSpec> specs) {
    this.specs = specs;
  }

  public static TypeBundleId defaultId() {
    return DEFAULT_ID;
  }

  public static Builder builder() {
    return new Builder();
  }

  public boolean isEmpty() {
    return specs.isEmpty();
  }

  public boolean isShared() {
    return specs.isEmpty();
  }

  @Override
  public Iterator<G5TypeSpec> iterator() {
    return specs.iterator();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TypeBundleId && specs.equals(((TypeBundleId) o).specs);
  }

  @Override
  public int hashCode() {
    return specs.hashCode();
  }

  /** Collects the specs of an id. */
  public static final class Builder {
    private final ImmutableSet.Builder<G5TypeSpec> specs = ImmutableSet.builder();

    public Builder add(G5TypeSpec spec) {
      specs.add(spec);
      return this;
    }

    public TypeBundleId build() {
      return new TypeBundleId(specs.build());
    }
  }
}
