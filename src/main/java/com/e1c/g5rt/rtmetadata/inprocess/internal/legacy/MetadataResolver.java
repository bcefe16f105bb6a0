/*
 * Answers metadata lookups for a snapshot by combining stored entry bytes with the snapshot's type
 * registry. Every method that returns objects goes through resolveEntries. Paths are chosen first:
 * one path, all paths under a parent, or only the direct children. Their bytes are then read from
 * the shared store, and each entry is deserialized with the registry and cast to the requested
 * class. Name and path queries use only the store's path listings and deserialize nothing.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.legacy;

import com.e1c.g5rt.appengine.core.mdd.model.id.MetadataTypeKey;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PathMetadataPair;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeSet;
import com.e1c.g5rt.bytes.ByteString;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Implements {@link IRtMetadataResolver}, looks up metadata entries using a {@link LegacyMetadataStore}.
 *
 */
public final class MetadataResolver implements IRtMetadataResolver {

  private final LegacyMetadataStore metadataLoader;
  private final BiFunction<ByteString, TypeSet, IRtMetadata> entryDeserializer;
  private final TypesStorage typesStorage;

  public MetadataResolver(
      LegacyMetadataStore metadataLoader,
      TypesStorage typesStorage,
      BiFunction<ByteString, TypeSet, IRtMetadata > entryDeserializer) {
    this.metadataLoader = metadataLoader;
    this.entryDeserializer = entryDeserializer;
    this.typesStorage = typesStorage;
  }

  @Override
  public <TRtMetadata extends IRtMetadata> TRtMetadata findRtMetadata(
      MetadataTypeKey<TRtMetadata> metadataKey,
      RtMetadataSnapshot snapshot) {
    // A missing entry yields the null default and so a null result. More than one resolved pair
    // makes Guava's getOnlyElement throw IllegalArgumentException.
    PathMetadataPair<TRtMetadata> onlyElement = Iterables.getOnlyElement(
        resolveEntries(
            List.of(metadataKey.getPath()),
            metadataKey.getMetadataClass(),
            snapshot),
        null
        );
    return onlyElement != null ? onlyElement.getMetadata() : null;
  }

  @Override
  public <TRtMetadata extends IRtMetadata> Collection<PathMetadataPair<TRtMetadata>> getObjectsTree(
      RtMetadataPath parentPath,
      Class<TRtMetadata> metadataType,
      RtMetadataSnapshot snapshot) {
    // This resolves every path listed under the parent, not only the direct children;
    // getChildObjects is the children-only variant.
    Collection<RtMetadataPath> paths = metadataLoader.listPathsUnder(parentPath, snapshot);
    return resolveEntries(paths, metadataType, snapshot);
  }

  /**
   * Does the actual job of resolving a set of metadata entries.
   *
   * @param paths          paths to resolve
   * @param metadataClass  thetype of the metadata
   * @param snapshot       at which to resolve metadata
   * @param <TRtMetadata>  metadata type
   * @return List of resolved metadata entries.
   */
  private <TRtMetadata extends IRtMetadata> Collection<PathMetadataPair<TRtMetadata>> resolveEntries(
      Collection<RtMetadataPath> paths,
      Class<TRtMetadata> metadataClass,
      RtMetadataSnapshot snapshot) {
    Map<RtMetadataPath, ByteString> metadata = metadataLoader.readDataByPaths(paths, snapshot);
    // The registry comes from TypesStorage, which caches it per snapshot, so repeated resolutions
    // at one snapshot reuse the same instance.
    TypeSet typeRegistry = typesStorage.getTypeRegistry(snapshot);
    // Only paths the store returned data for appear, in map iteration order. The cast throws
    // ClassCastException when the deserializer produces a different metadata type.
    return metadata.entrySet().stream()
        .map(
            e -> new PathMetadataPair<>(
                e.getKey(),
                metadataClass.cast(entryDeserializer.apply(e.getValue(), typeRegistry))
            )
        )
        .collect(Collectors.toList());
  }

  @Override
  public Set<String> getChildNames(RtMetadataPath parentPath, RtMetadataSnapshot snapshot) {
    Collection<RtMetadataPath> paths = metadataLoader.listPathsUnder(parentPath, snapshot);

    // Keeps paths exactly one segment deeper than the parent and takes that last segment. For a
    // parent of 2 segments, a 3-segment path yields its segment at index 2, and 4-segment
    // descendants are dropped. The set removes repeated names.
    return paths.stream()
        .filter(p -> p.getSegmentsCount() == parentPath.getSegmentsCount() + 1)
        .map(p -> p.getSegment(parentPath.getSegmentsCount()))
        .collect(Collectors.toSet());
  }

  @Override
  public Set<RtMetadataPath> getAllPaths(RtMetadataSnapshot snapshot) {
    return metadataLoader.getAllPaths(snapshot);
  }

  @Override
  public <TRtMetadata extends IRtMetadata> Collection<PathMetadataPair<TRtMetadata>> getChildObjects(
      RtMetadataPath parentPath,
      Class<TRtMetadata> metadataType,
      RtMetadataSnapshot snapshot) {
    // Child paths are rebuilt from the names, which limits resolution to direct children.
    Collection<RtMetadataPath> childPaths = getChildNames(parentPath, snapshot).stream()
        .map(parentPath::createChildPath)
        .collect(Collectors.toList());
    return resolveEntries(childPaths, metadataType, snapshot);
  }
}
