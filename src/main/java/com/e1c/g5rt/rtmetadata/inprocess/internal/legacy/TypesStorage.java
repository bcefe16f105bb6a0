/*
 * Serves type lookups per metadata snapshot from a TypeSet that is built once per snapshot and
 * then cached. Every public lookup goes through getTypeRegistry. It collects the type-set entries
 * stored under the resolver's root paths, reads their bytes from the metadata store, and has the
 * resolver assemble them using the two spec maps. MetadataResolver calls the same method when
 * deserializing entries.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.legacy;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IEnvironmentType;
import com.e1c.g5rt.appengine.core.rtmetadata.api.ITypesStorage;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeBundleResolver;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeSet;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.Name;
import com.e1c.g5rt.types.utils.QName;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Type storage implementation.
 *
 */
public final class TypesStorage
    implements ITypesStorage {

  private final LegacyMetadataStore metadataLoader;
  private final TypeBundleResolver typeSetFactory;
  private final Map<String, G5TypeSpec> typeSpecsById;
  private final Map<QName, G5TypeSpec> typeSpecsByQName;
  /**
   * Keyed by snapshot. Entries are added but never removed here, so each distinct snapshot keeps
   * its TypeSet for the life of this object.
   */
  private final ConcurrentMap<RtMetadataSnapshot, TypeSet> typesCache = new ConcurrentHashMap<>();

  public TypesStorage(LegacyMetadataStore metadataLoader,
      TypeBundleResolver typeSetFactory,
      Map<String, G5TypeSpec> typeSpecsById,
      Map<QName, G5TypeSpec> typeSpecsByQName) {
    this.metadataLoader = metadataLoader;
    this.typeSetFactory = typeSetFactory;
    this.typeSpecsById = typeSpecsById;
    this.typeSpecsByQName = typeSpecsByQName;
  }

  @Override
  public G5TypeSpec findTypeById(RtMetadataSnapshot metadataSnapshot, String typeId) {
    return getTypeRegistry(metadataSnapshot).findById(typeId);
  }

  @Override
  public List<G5TypeSpec> findTypesByName(RtMetadataSnapshot metadataSnapshot, Name name, @Nullable IEnvironmentType type) {
    return getTypeRegistry(metadataSnapshot).findByName(name, type);
  }

  @Override
  public <T> Set<T> findTypesByIndex(RtMetadataSnapshot metadataSnapshot, String indexName, Object typeNature,
      Class<? extends T> clazz) {
      return getTypeRegistry(metadataSnapshot).findByIndex(indexName, typeNature);
  }

  @Override
  public Collection<G5TypeSpec> getAllTypes(RtMetadataSnapshot metadataSnapshot, @Nullable IEnvironmentType type) {
    return getTypeRegistry(metadataSnapshot).getAll(type);
  }

  TypeSet getTypeRegistry(RtMetadataSnapshot snapshot) {
    TypeSet res = typesCache.get(snapshot);
    if (res != null) {
      return res;
    }

    // On a cache miss, every path under each root type-set path at this snapshot is gathered, and
    // all their bytes are read in one call.
    final List<RtMetadataPath> typeSetsPaths = typeSetFactory.getRootTypeSetPaths()
        .stream()
        .flatMap(rootTypeSetPath -> metadataLoader.listPathsUnder(rootTypeSetPath, snapshot).stream())
        .collect(Collectors.toList());
    final Map<RtMetadataPath, ByteString> typeSets = metadataLoader.readDataByPaths(typeSetsPaths, snapshot);

    // Spec lookups are plain map gets, so an unknown id or name reaches the resolver as null.
    res = typeSetFactory.createTypeSet(typeSets, typeSpecsById::get, typeSpecsByQName::get);
    // Two threads may build a TypeSet for the same snapshot at once. putIfAbsent keeps the first
    // one stored, and the other thread returns it, so all callers share one instance.
    final TypeSet old = typesCache.putIfAbsent(snapshot, res);
    if (old != null) {
      res = old;
    }
    return res;
  }
}
