// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.types (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.types;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IEnvironmentType;
import com.e1c.g5rt.appengine.core.rtmetadata.types.spi.TypeBundle;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.Name;
import com.e1c.g5rt.types.utils.QName;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stands in for the platform's type set: the types one snapshot defines, looked up by id, name,
 * qualified name and index. The one index is {@link #NAMESPACE_INDEX}, keyed by a namespace. The
 * stand-in types belong to every environment.
 */
public final class TypeSet {

  public static final String NAMESPACE_INDEX = "namespace";

  private final ImmutableMap<String, G5TypeSpec> specsById;

  public TypeSet(Collection<TypeBundle> bundles) {
    specsById = Maps.uniqueIndex(
        bundles.stream().map(TypeBundle::spec).iterator(), G5TypeSpec::getUniqueId);
  }

  public static ImmutableMap<QName, G5TypeSpec> byQName(Collection<G5TypeSpec> specs) {
    return Maps.uniqueIndex(specs, G5TypeSpec::getQName);
  }

  @Nullable
  public G5TypeSpec findById(String uniqueId) {
    return specsById.get(uniqueId);
  }

  public List<G5TypeSpec> findByName(Name name, @Nullable IEnvironmentType environmentType) {
    return select(spec -> spec.getName().equals(name));
  }

  public List<G5TypeSpec> findByQName(QName qName, @Nullable IEnvironmentType environmentType) {
    return select(spec -> spec.getQName().equals(qName));
  }

  @SuppressWarnings("unchecked")
  public <T> Set<T> findByIndex(String indexName, Object indexKey) {
    if (!NAMESPACE_INDEX.equals(indexName)) {
      throw new IllegalArgumentException("Unknown type index " + indexName);
    }
    return (Set<T>) ImmutableSet.copyOf(select(spec -> spec.getQName().getNamespace().equals(indexKey)));
  }

  public Collection<G5TypeSpec> getAll(@Nullable IEnvironmentType environmentType) {
    return specsById.values();
  }

  private List<G5TypeSpec> select(Predicate<G5TypeSpec> condition) {
    return specsById.values().stream().filter(condition).collect(Collectors.toList());
  }
}
