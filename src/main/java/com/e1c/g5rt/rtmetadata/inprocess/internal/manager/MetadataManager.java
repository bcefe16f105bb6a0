/*
 * Caches runtime metadata read from a MetadataRepository, keyed by content hash and by path,
 * repository and snapshot key, and deserializes it lazily against each snapshot's type set. A read
 * first resolves the SnapshotInfo, then the snapshot's TypeSet (built once per snapshot hash by
 * loadTypeSet). Next, loadMissing fills metadataByPath with entries for each first segment not yet
 * loaded for that repository and key. Finally collectMetadata picks the version visible in the
 * snapshot chain and fetchMetadata deserializes any placeholders. Metadata cached as a
 * MetadataInfo is split into TypeBundleId variants, which are stored at the reading snapshot's own
 * key rather than at the key the entry was written under. The shared maps are concurrent and
 * filled with putIfAbsent or compare-and-replace, so racing readers may load twice but converge on
 * the first stored instance, while writeMetadata and getPaths go straight to the repository and
 * leave the caches untouched.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.manager;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshotImpl;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataToWrite;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataDeserializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeBundleId;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeBundleResolver;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeBundleResolver.ResolvedBundle;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeSet;
import com.e1c.g5rt.appengine.core.rtmetadata.types.spi.TypeBundle;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.rtmetadata.inprocess.internal.DigestUtils;
import com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.MetadataServices;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataEntry;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataRepository;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.NamedHash;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.SnapshotInfo;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.QName;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Singleton;

/**
 * Each cache below is split by MetadataRepository and snapshot key, so one instance can serve
 * several repositories and snapshots at once.
 */
@Singleton
public final class MetadataManager {

  /**
   * Stands for an entry whose hash is DigestUtils.EMPTY_HASH, written when an object is null; the
   * anonymous class keeps identity equals, and such paths are left out of the maps collectMetadata
   * returns.
   */
  private static final IRtMetadata emptyMarker = new IRtMetadata() {};

  /**
   * Metadata by content hash, shared across paths and snapshots; a value is the metadata itself, a
   * MetadataForTypes, or a MetadataInfo whose metadatas map holds variants keyed by TypeBundleId.
   */
  private final ConcurrentMap<ByteString, IRtMetadata> metadataByHash = new ConcurrentHashMap<>();

  /**
   * Interns SnapshotInfo by snapshot hash, so equal snapshots reached through different handles or
   * repositories share one instance.
   */
  private final ConcurrentMap<ByteString, SnapshotInfo> snapshotInfoByHash = new ConcurrentHashMap<>();

  /**
   * Per-repository lookup from a snapshot handle to its interned SnapshotInfo, filled by
   * getSnapshotInfo.
   */
  private final ConcurrentMap<MetadataRepository, ConcurrentMap<RtMetadataSnapshot, SnapshotInfo>>
      snapshotInfosByRepo = new ConcurrentHashMap<>();

  /**
   * TypeSet per snapshot hash, built by loadTypeSet on first use.
   */
  private final ConcurrentMap<ByteString, TypeSet> typeSetByHash = new ConcurrentHashMap<>();

  /**
   * Path, then repository, then snapshot key; the inner maps are sorted so findFloorKey can step
   * down to the newest usable key, and the outer map is sorted so entriesFrom can walk a subtree
   * as one contiguous range.
   */
  private final ConcurrentNavigableMap<RtMetadataPath, ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>>>
      metadataByPath = new ConcurrentSkipListMap<>();

  /**
   * First path segments already loaded per repository and snapshot key; loadMissing records a
   * segment only after all its entries are in metadataByPath.
   */
  private final ConcurrentMap<MetadataRepository, ConcurrentMap<Integer, ConcurrentSkipListSet<String>>>
      segmentsByRepoAndKey = new ConcurrentHashMap<>();

  private final MetadataDeserializer deserializer;
  private final MetadataSerializer serializer;

  /**
   * Fixed specs known at construction, consulted before any snapshot's TypeSet when resolving
   * types.
   */
  private final ImmutableMap<String, G5TypeSpec> specsById;
  private final ImmutableMap<QName, G5TypeSpec> specsByQName;

  private final TypeBundleResolver typeBundleResolver;

  public MetadataManager(
      Collection<G5TypeSpec> specs,
      TypeBundleResolver typeBundleResolver,
      MetadataDeserializer deserializer,
      MetadataSerializer serializer) {
    // Guava's uniqueIndex throws IllegalArgumentException if two specs share a unique id.
    specsById = Maps.uniqueIndex(specs, G5TypeSpec::getUniqueId);
    specsByQName = TypeSet.byQName(specs);

    this.deserializer = deserializer;
    this.serializer = serializer;
    this.typeBundleResolver = typeBundleResolver;
  }

  public IRtMetadataServices createServices(
      IG5DataLayer g5DataLayer,
      IDatabaseConnectionInfo g5DatabaseConnectionInfo) {
    // The callback keeps only the metadata from deserialize and drops the collected TypeBundleId.
    return new MetadataServices(g5DataLayer, g5DatabaseConnectionInfo, typeBundleResolver,
        (hash, typeSet) -> deserialize(hash, typeSet).metadata,
        specsById, specsByQName);
  }

  /**
   * Throws IllegalArgumentException, through getSnapshotInfo, when the repository does not know
   * the snapshot.
   */
  public TypeSet getTypeSet(MetadataRepository repository, RtMetadataSnapshot snapshot) {
    SnapshotInfo snapshotInfo = getSnapshotInfo(repository, snapshot);
    return resolveTypeSet(snapshot, repository, snapshotInfo);
  }

  private TypeSet resolveTypeSet(
      RtMetadataSnapshot snapshot,
      MetadataRepository repository,
      SnapshotInfo snapshotInfo) {
    // Cached by snapshot hash rather than by handle, so each handle of the same snapshot shares
    // one TypeSet.
    TypeSet typeSet = this.typeSetByHash.get(snapshotInfo.getHash());

    if (typeSet == null) {
      // Two threads may both run loadTypeSet here; putIfAbsentOrGet keeps the first result and
      // both return it.
      typeSet = putIfAbsentOrGet(
          this.typeSetByHash,
          snapshotInfo.getHash(),
          loadTypeSet(snapshot, repository, snapshotInfo));
    }

    return typeSet;
  }

  /**
   * Returns entries only for paths with a version visible in the snapshot that is not emptyMarker;
   * other requested paths are simply absent from the map.
   */
  public Map<RtMetadataPath, IRtMetadata> getMetadata(
      MetadataRepository repository,
      RtMetadataSnapshot snapshot,
      Collection<RtMetadataPath> paths) {
    SnapshotInfo snapshotInfo = getSnapshotInfo(repository, snapshot);
    TypeSet typeSet = resolveTypeSet(snapshot, repository, snapshotInfo);
    // Must run before the lookups below so that each requested path's first segment has entries in
    // metadataByPath.
    loadMissing(snapshot, repository, paths, snapshotInfo, typeSet);

    List<PathEntry> entries = new ArrayList<>(paths.size());

    for (RtMetadataPath path : paths) {
      ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>> repositoryMap
          = this.metadataByPath.get(path);

      if (repositoryMap != null) {
        // The version map is taken for the snapshot's own repository, the one loadMissing filled,
        // which can differ from the repository argument because SnapshotInfo is interned by hash.
        ConcurrentNavigableMap<Integer, IRtMetadata> metadataMap = repositoryMap.get(snapshotInfo.getRepository());

        if (metadataMap != null) {
          entries.add(new PathEntry(path, metadataMap));
        }
      }
    }

    return collectMetadata(repository, snapshotInfo, typeSet, entries);
  }

  /**
   * @param all если true, то достаются все элементы под путем
   */
  public Map<RtMetadataPath, IRtMetadata> getMetadataTree(
      MetadataRepository repository,
      RtMetadataSnapshot snapshot,
      RtMetadataPath path,
      boolean all) {
    G5Preconditions.checkArgumentNotNull(snapshot);
    G5Preconditions.checkArgumentNotNull(path);
    SnapshotInfo snapshotInfo = getSnapshotInfo(repository, snapshot);
    TypeSet typeSet = resolveTypeSet(snapshot, repository, snapshotInfo);
    // Loading only the given path is enough, because loadMissing loads whole first segments and
    // every descendant shares the path's first segment.
    loadMissing(snapshot, repository, Collections.singleton(path), snapshotInfo, typeSet);

    // With all false only direct children pass: for a 2-segment path level is 3, so a 4-segment
    // descendant is skipped, and so is the path's own entry.
    int level = path.getSegmentsCount() + 1;

    List<PathEntry> entries = new ArrayList<>();

    for (Map.Entry<RtMetadataPath, ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>>>
        entry : entriesFrom(path)) {
      RtMetadataPath entryPath = entry.getKey();

      if (!all && entryPath.getSegmentsCount() != level) {
        continue;
      }

      ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>> valueMap = entry.getValue();
      ConcurrentNavigableMap<Integer, IRtMetadata> metadataMap = valueMap.get(snapshotInfo.getRepository());

      if (metadataMap != null) {
        entries.add(new PathEntry(entryPath, metadataMap));
      }
    }

    return collectMetadata(repository, snapshotInfo, typeSet, entries);
  }

  /**
   * Resolves each entry to the version visible in the snapshot, unwraps MetadataForTypes, and
   * defers NotLoadedRtMetadata placeholders to one batched fetchMetadata call.
   */
  private Map<RtMetadataPath, IRtMetadata> collectMetadata(
      MetadataRepository repository,
      SnapshotInfo snapshotInfo,
      TypeSet typeSet,
      Collection<PathEntry> entries) {
    int snapshotKey = snapshotInfo.getSnapshotKey();
    Map<RtMetadataPath, IRtMetadata> resultMap = new HashMap<>(entries.size());
    List<ToLoadInfo> toLoadInfos = new ArrayList<>();

    for (PathEntry entry : entries) {
      Integer foundKey = findFloorKey(snapshotKey, entry.metadataMap, snapshotInfo.getSnapshotChain());

      if (foundKey != null) {
        IRtMetadata metadata = entry.metadataMap.get(foundKey);

        if (metadata instanceof MetadataForTypes) {
          metadata = ((MetadataForTypes) metadata).metadata;
        } else if (metadata instanceof NotLoadedRtMetadata) {
          // The placeholder itself still goes into resultMap below; it is overwritten later
          // because fetchMetadata returns a value for each queued path.
          toLoadInfos.add(new ToLoadInfo(entry.path, ((NotLoadedRtMetadata) metadata).hash, entry.metadataMap, foundKey));
        }

        if (!emptyMarker.equals(metadata)) {
          resultMap.put(entry.path, metadata);
        }
      }
    }

    // Must come after the loop so fetched values replace the placeholders put above.
    resultMap.putAll(fetchMetadata(repository, snapshotKey, typeSet, toLoadInfos));

    return resultMap;
  }

  /**
   * Also creates the nested maps for the repository and key when absent, which loadMissing relies
   * on when it records segments at its end. Example: with segment a recorded and paths whose first
   * segments are a and b, the result is {b}.
   */
  private Set<String> missingSegments(
      MetadataRepository repository,
      int snapshotKey,
      Collection<RtMetadataPath> paths) {
    Set<String> missingSegments = new HashSet<>();
    ConcurrentMap<Integer, ConcurrentSkipListSet<String>> segmentsByKey
        = segmentsByRepoAndKey.get(repository);

    if (segmentsByKey == null) {
      segmentsByKey = putIfAbsentOrGet(segmentsByRepoAndKey, repository, new ConcurrentHashMap<>());
    }

    Set<String> segmentsForKey = segmentsByKey.get(snapshotKey);

    if (segmentsForKey == null) {
      segmentsForKey = putIfAbsentOrGet(segmentsByKey, snapshotKey, new ConcurrentSkipListSet<>());
    }

    for (RtMetadataPath path : paths) {
      String head = path.getSegment(0);

      if (!segmentsForKey.contains(head)) {
        missingSegments.add(head);
      }
    }

    return missingSegments;
  }

  /**
   * Finds the newest key in metadataMap that is snapshotKey itself or belongs to the ascending
   * snapshotChain, stepping past keys from other snapshots. Example: chain {2,5,9}, key 9, map
   * keys {3,7}: floorKey gives 7, not in the chain, binarySearch returns -3, so it retries with
   * chain[1]=5; floorKey gives 3, binarySearch returns -2, so it retries with chain[0]=2; floorKey
   * is null, so the result is null.
   */
  @Nullable
  private Integer findFloorKey(
      int snapshotKey,
      @Nullable ConcurrentNavigableMap<Integer, IRtMetadata> metadataMap,
      int[] snapshotChain) {
    if (metadataMap == null) {
      return null;
    }

    Integer foundKey = metadataMap.floorKey(snapshotKey);

    if (foundKey == null) {
      return null;
    }

    if (foundKey.equals(snapshotKey)) {
      return foundKey;
    }

    int arrayIndex = Arrays.binarySearch(snapshotChain, foundKey);

    if (arrayIndex >= 0) {
      return foundKey;
    }

    // Insertion point 0 means no chain key lies below foundKey, so nothing older can be visible.
    if (arrayIndex == -1) {
      return null;
    }

    // -arrayIndex - 2 is the insertion point minus one, the newest chain key below foundKey.
    return findFloorKey(snapshotChain[-arrayIndex - 2], metadataMap, snapshotChain);
  }

  /**
   * Bypasses the caches and asks the repository directly; the snapshot must be an
   * RtMetadataSnapshotImpl because of the cast.
   */
  public Set<RtMetadataPath> getPaths(
      MetadataRepository repository,
      RtMetadataSnapshot snapshot) {
    SnapshotInfo snapshotInfo = repository.findSnapshot((RtMetadataSnapshotImpl) snapshot);

    if (snapshotInfo == null) {
      throw new IllegalArgumentException("Snapshot " + snapshot.serializeToString() + " not found");
    }

    return repository.listPaths(snapshotInfo);
  }

  /**
   * Serializes each object, stores its bytes under their digest and saves a new snapshot on top of
   * the old snapshot's chain; the caches here are not touched.
   */
  public RtMetadataSnapshot writeMetadata(
      MetadataRepository repository,
      RtMetadataSnapshot snapshot,
      RtMetadataToWrite rtMetadataToWrite) {
    SnapshotInfo oldSnapshotInfo = repository.findSnapshot((RtMetadataSnapshotImpl) snapshot);

    if (oldSnapshotInfo == null) {
      throw new IllegalArgumentException("Snapshot " + snapshot.serializeToString() + " not found");
    }

    // Keyed by serialized path, so a path listed twice keeps only its last entry.
    Map<String, NamedHash> hashMap = new HashMap<>(rtMetadataToWrite.getData().size());
    // Keyed by digest, so identical objects are handed over once.
    HashMap<ByteString, ByteString> dataMap = new HashMap<>();
    MessageDigest messageDigest = DigestUtils.newMessageDigest();

    for (RtMetadataToWrite.Data data : rtMetadataToWrite.getData()) {
      // A null object is written as EMPTY_HASH, which loadMissing later maps to emptyMarker, so
      // the path drops out of read results.
      ByteString hash = DigestUtils.EMPTY_HASH;

      if (data.getObj() != null) {
        ByteString bytes = serializer.serialize(data.getObj());
        messageDigest.update(bytes.asReadOnlyByteBuffer());
        // digest() also resets the MessageDigest, so one instance serves each item in turn.
        hash = ByteString.wrap(messageDigest.digest());
        dataMap.put(hash, bytes);
      }

      String pathStr = data.getPath().serializeToString();

      hashMap.put(pathStr, new NamedHash(pathStr, hash));
    }

    return repository.saveSnapshot(oldSnapshotInfo.getSnapshotChain(), hashMap.values(), dataMap);
  }

  /**
   * Builds the snapshot's TypeSet from the resolver's required paths and everything cached beneath
   * them: bundles already recorded are reused, cached variants are matched against the bundles
   * found so far, and the rest is read and handed to typeBundleResolver along with what was
   * already found.
   */
  private TypeSet loadTypeSet(
      RtMetadataSnapshot snapshot,
      MetadataRepository repository,
      SnapshotInfo snapshotInfo) {
    Set<RtMetadataPath> requestedPaths = this.typeBundleResolver.requiredPaths();

    // Passed no type set, so hashes cached as MetadataInfo stay NotLoadedRtMetadata placeholders
    // here and are matched in the loop below.
    loadMissing(snapshot, repository, requestedPaths, snapshotInfo, null);

    // Дальше действуем так
    // ищем для первых якорей всех
    // потом ищем вторые якоря добавляя их и так пока не найдем все
    // потом пускаем алгоритм
    Map<String, TypeBundle> typeBundleMap = new HashMap<>();
    List<ToLoadInfo> toLoadInfos = new ArrayList<>();

    for (RtMetadataPath path : requestedPaths) {
      for (Map.Entry<RtMetadataPath, ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>>>
          entry : entriesFrom(path)) {
        RtMetadataPath metadataPath = entry.getKey();
        ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>> valueMap = entry.getValue();
        ConcurrentNavigableMap<Integer, IRtMetadata> metadataMap = valueMap.get(snapshotInfo.getRepository());
        Integer foundKey = findFloorKey(
            snapshotInfo.getSnapshotKey(),
            metadataMap,
            snapshotInfo.getSnapshotChain());

        if (foundKey != null) {
          IRtMetadata metadata = metadataMap.get(foundKey);

          if (metadata instanceof MetadataForTypes) {
            MetadataForTypes metadataForTypes = (MetadataForTypes) metadata;
            // Bundles are recorded per path on a MetadataForTypes shared by hash, so a hash used
            // at several paths may carry bundles for some of them only; a missing path is queued.
            Collection<TypeBundle> typeBundles = metadataForTypes.typeBundleMap.get(metadataPath);

            if (typeBundles != null) {
              addTypes(typeBundleMap, typeBundles);
            } else {
              toLoadInfos.add(new ToLoadInfo(
                  metadataPath,
                  metadataForTypes.hash,
                  metadataMap,
                  foundKey));
            }
          } else if (metadata instanceof NotLoadedRtMetadata) {
            toLoadInfos.add(new ToLoadInfo(
                metadataPath,
                ((NotLoadedRtMetadata) metadata).hash,
                metadataMap,
                foundKey));
          } else if (!metadata.equals(emptyMarker)) {
            // Only MetadataForTypes, placeholders and emptyMarker are accepted here; anything else
            // throws with the requested path.
            throw new IllegalStateException(path.serializeToString());
          }
        }
      }
    }

    Map<RtMetadataPath, ToLoadInfo> toResolve = new HashMap<>(toLoadInfos.size());
    int oldSize;

    // Repeats while a pass removes at least one item, because bundles added by one match can let
    // another variant match on the next pass; items whose hash is not cached at all move straight
    // to toResolve.
    do {
      oldSize = toLoadInfos.size();

      for (Iterator<ToLoadInfo> iterator = toLoadInfos.iterator(); iterator.hasNext(); ) {
        ToLoadInfo toLoadInfo = iterator.next();

        IRtMetadata metadata = metadataByHash.get(toLoadInfo.hash);

        if (metadata == null) {
          iterator.remove();
          toResolve.put(toLoadInfo.path, toLoadInfo);
          continue;
        }

        if (metadata instanceof MetadataInfo) {
          MetadataInfo metadataInfo = (MetadataInfo) metadata;
          // The lookup answers from the bundles collected so far; when findTypeSet returns null
          // the item stays in the list and may match on a later pass.
          TypeBundleId foundId = metadataInfo.findTypeSet(id -> {
            TypeBundle typeBundle = typeBundleMap.get(id);
            return typeBundle == null ? null : typeBundle.spec();
          });
          metadata = foundId == null
              ? null
              : toLoadInfo.putNewMetadataIntoMap(metadataInfo, foundId, snapshotInfo.getSnapshotKey());
        }

        if (metadata != null) {
          if (!(metadata instanceof MetadataForTypes)) {
            throw new IllegalStateException(metadata.toString());
          }

          MetadataForTypes metadataForTypes = (MetadataForTypes) metadata;

          iterator.remove();

          Collection<TypeBundle> typeBundles = metadataForTypes.typeBundleMap.get(toLoadInfo.path);

          if (typeBundles != null) {
            addTypes(typeBundleMap, typeBundles);
          } else {
            toResolve.put(toLoadInfo.path, toLoadInfo);
          }
        }
      }
    } while (oldSize > toLoadInfos.size()); // Цикл работает пока есть что вытаскивать из мета-модели

    // Items that still matched no variant are resolved from their bytes.
    for (ToLoadInfo toLoadInfo : toLoadInfos) {
      toResolve.put(toLoadInfo.path, toLoadInfo);
    }

    // Разрешаем типы
    if (!toResolve.isEmpty()) {
      // Reads each distinct hash once even when several paths share it.
      Map<ByteString, ByteString> dataByHash = repository.readMetadataData(StreamSupport
          .stream(toResolve.values())
          .map(toLoadInfo -> toLoadInfo.hash)
          .collect(Collectors.toSet()));
      TypeSet alreadyFound = new TypeSet(typeBundleMap.values());
      Collection<ResolvedBundle> resolvedBundles = typeBundleResolver.resolve(
          Maps.transformValues(toResolve, toLoad -> dataByHash.get(toLoad.hash)),
          specsById::get,
          specsByQName::get,
          alreadyFound);

      for (TypeBundleResolver.ResolvedBundle resolvedBundle : resolvedBundles) {
        ToLoadInfo toLoadInfo = toResolve.get(resolvedBundle.path());

        MetadataForTypes metadataForTypes = new MetadataForTypes(toLoadInfo.hash, resolvedBundle.bundles());

        // Shared ids are cached directly under the hash, or as the default variant when the hash
        // already maps to a MetadataInfo; other ids always end up inside a MetadataInfo.
        if (resolvedBundle.typeBundleId().isShared()) {
          IRtMetadata preResolved = putIfAbsentOrGet(metadataByHash, toLoadInfo.hash, metadataForTypes);

          if (preResolved instanceof MetadataInfo) {
            // the hash already holds per-type-bundle variants
            preResolved = putIfAbsentOrGet(
                ((MetadataInfo) preResolved).metadatas,
                TypeBundleId.defaultId(),
                metadataForTypes);
          }

          metadataForTypes = (MetadataForTypes) preResolved;
        } else {
          IRtMetadata preResolved = metadataByHash.get(toLoadInfo.hash);

          // Turns a plainly cached value into a MetadataInfo holding it as the default variant;
          // replace is compare-and-set, so if another thread changed the hash meanwhile the value
          // is re-read and the loop tries again.
          while (!(preResolved instanceof MetadataInfo)) {
            if (preResolved == null) {
              preResolved = putIfAbsentOrGet(metadataByHash, toLoadInfo.hash, new MetadataInfo());
            } else {
              MetadataInfo metadataInfo = new MetadataInfo();

              metadataInfo.metadatas.put(TypeBundleId.defaultId(), preResolved); // keep the existing metadata as the default variant

              metadataByHash.replace(toLoadInfo.hash, preResolved, metadataInfo);

              preResolved = metadataByHash.get(toLoadInfo.hash);
            }
          }

          MetadataInfo metadataInfo = (MetadataInfo) preResolved;
          // An existing variant for this id wins, so concurrent resolutions of the same id share
          // one MetadataForTypes.
          metadataForTypes = (MetadataForTypes) putIfAbsentOrGet(
              metadataInfo.metadatas,
              resolvedBundle.typeBundleId(),
              metadataForTypes);
        }

        // A variant goes in as its MetadataInfo, so that it is stored at this snapshot's key.
        MetadataForTypes newMetadataForTypes = (MetadataForTypes) toLoadInfo.putNewMetadataIntoMap(
            resolvedBundle.typeBundleId().isShared() ? metadataForTypes : metadataByHash.get(toLoadInfo.hash),
            resolvedBundle.typeBundleId(),
            snapshotInfo.getSnapshotKey());
        // Records the bundles for this path on the stored MetadataForTypes; if another thread
        // already recorded some, those are the ones added.
        Collection<TypeBundle> preResolvedTypes = putIfAbsentOrGet(
            newMetadataForTypes.typeBundleMap,
            resolvedBundle.path(),
            ImmutableSet.copyOf(resolvedBundle.specs()));

        addTypes(typeBundleMap, preResolvedTypes);
      }
    }

    return new TypeSet(typeBundleMap.values());
  }

  /**
   * Pairs a path with its version map for the snapshot's repository, gathered before
   * collectMetadata picks versions.
   */
  private static final class PathEntry {
    final RtMetadataPath path;
    final ConcurrentNavigableMap<Integer, IRtMetadata> metadataMap;

    private PathEntry(
        RtMetadataPath path,
        ConcurrentNavigableMap<Integer, IRtMetadata> metadataMap) {
      this.path = path;
      this.metadataMap = metadataMap;
    }
  }

  /**
   * Walks metadataByPath from path in sorted order and stops at the first key that does not begin
   * with path, so it relies on descendants sorting directly after their prefix. The underlying
   * iterator is created once, so every iterator of the returned Iterable shares it and the
   * Iterable can be walked only once.
   */
  private Iterable<Map.Entry<RtMetadataPath, ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>>>>
  entriesFrom(RtMetadataPath path) {
    final Iterator<Map.Entry<RtMetadataPath, ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>>>>
        iterator = this.metadataByPath.tailMap(path).entrySet().iterator();

    return () -> new AbstractIterator<>() {
      @Override
      protected Map.Entry<RtMetadataPath, ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>>>
      computeNext() {
        Map.Entry<RtMetadataPath, ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>>>
            entry;

        if (!iterator.hasNext()
            || !((entry = iterator.next()).getKey().beginsWith(path))) {
          return endOfData();
        }

        return Map.entry(entry.getKey(), entry.getValue());
      }
    };
  }

  /**
   * Merges bundles by spec unique id and throws IllegalStateException on any id already present,
   * even when the same bundle arrives a second time.
   */
  private void addTypes(Map<String, TypeBundle> typeBundleMap, Collection<TypeBundle> typeBundles) {
    for (TypeBundle typeBundle : typeBundles) {
      if (typeBundleMap.put(typeBundle.spec().getUniqueId(), typeBundle) != null) {
        throw new IllegalStateException("Duplicate type id " + typeBundle.spec().getUniqueId());
      }
    }
  }

  /**
   * Remembers where a placeholder was found, its path, hash, version map and key, so the loaded
   * value can be written back to that map.
   */
  private static final class ToLoadInfo implements IRtMetadata {
    final RtMetadataPath path;
    final ByteString hash;
    final ConcurrentNavigableMap<Integer, IRtMetadata> metadataMap;
    final int snapshotKey;

    private ToLoadInfo(RtMetadataPath path, ByteString hash, ConcurrentNavigableMap<Integer, IRtMetadata> metadataMap, int snapshotKey) {
      this.path = path;
      this.hash = hash;
      this.metadataMap = metadataMap;
      this.snapshotKey = snapshotKey;
    }

    /**
     * Plain metadata goes back at the key where the placeholder was found; a MetadataInfo is
     * replaced by its variant for typeBundleId and stored at currentSnapshotKey instead. An empty
     * slot is filled, a NotLoadedRtMetadata there is swapped by compare-and-replace, any other
     * value is kept, and the method returns what the slot finally holds. Example: placeholder at
     * key 5, current key 9, a variant: the variant lands at 9 and the placeholder at 5 stays.
     */
    IRtMetadata putNewMetadataIntoMap(IRtMetadata metadata, TypeBundleId typeBundleId, int currentSnapshotKey) {
      int snapshotKeyToSave = this.snapshotKey;
      IRtMetadata metadataToSave = metadata;

      if (metadata instanceof MetadataInfo) {
        snapshotKeyToSave = currentSnapshotKey;

        metadataToSave = ((MetadataInfo) metadata).metadatas.get(typeBundleId);
      }

      boolean stored = false;
      IRtMetadata preResolved = this.metadataMap.get(snapshotKeyToSave);

      if (preResolved == null) {
        preResolved = putIfAbsentOrGet(this.metadataMap, snapshotKeyToSave, metadataToSave);
      }

      if (preResolved instanceof NotLoadedRtMetadata) {
        stored = this.metadataMap.replace(snapshotKeyToSave, preResolved, metadataToSave);
      }

      return stored ? metadataToSave : this.metadataMap.get(snapshotKeyToSave);
    }
  }

  /**
   * Placeholder in a version map for an entry whose bytes, named by hash, have not yet been
   * deserialized for that slot.
   */
  private static final class NotLoadedRtMetadata implements IRtMetadata {
    final ByteString hash;

    private NotLoadedRtMetadata(ByteString hash) {
      this.hash = hash;
    }
  }

  /**
   * Reads the bytes for all queued hashes in one repository call, deserializes each against
   * typeSet, caches it by hash and writes it back to its slot; the returned value per path is the
   * instance that won in the cache.
   */
  private Map<RtMetadataPath, IRtMetadata> fetchMetadata(
      MetadataRepository repository,
      int snapshotKey,
      TypeSet typeSet,
      List<ToLoadInfo> toLoadInfos) {
    if (toLoadInfos.isEmpty()) {
      return ImmutableMap.of();
    }

    Map<ByteString, ByteString> dataMap = repository.readMetadataData(StreamSupport
        .stream(toLoadInfos)
        .map(o -> o.hash)
        .collect(Collectors.toSet()));
    Map<RtMetadataPath, IRtMetadata> loadedMetadata = new HashMap<>();

    for (ToLoadInfo info : toLoadInfos) {
      ByteString hash = info.hash;
      // Runs once per queued path, even when two paths share a hash.
      TypeSetMetadata typeSetMetadata = deserialize(dataMap.get(hash), typeSet);
      IRtMetadata resolvedMetadata;

      // When hasTypes() holds, the metadata is kept as a variant under the TypeBundleId built
      // during deserialization; otherwise it is cached directly under the hash.
      if (typeSetMetadata.hasTypes()) {
        MetadataInfo metadataInfo = (MetadataInfo) putIfAbsentOrGet(
            this.metadataByHash,
            hash,
            new MetadataInfo());

        resolvedMetadata = putIfAbsentOrGet(metadataInfo.metadatas, typeSetMetadata.typeSet, typeSetMetadata.metadata);
      } else {
        resolvedMetadata = putIfAbsentOrGet(this.metadataByHash, hash, typeSetMetadata.metadata);
      }

      // A variant goes in as its MetadataInfo, so that it is stored at this snapshot's key.
      info.putNewMetadataIntoMap(
          typeSetMetadata.hasTypes() ? this.metadataByHash.get(hash) : resolvedMetadata, typeSetMetadata.typeSet, snapshotKey);

      loadedMetadata.put(info.path, resolvedMetadata);
    }

    return loadedMetadata;
  }

  /**
   * Lists repository entries under first segments not yet loaded for this repository and key and
   * files each in metadataByPath: emptyMarker for EMPTY_HASH, the cached metadata or a matching
   * variant when there is one, else a NotLoadedRtMetadata placeholder.
   */
  private void loadMissing(
      RtMetadataSnapshot snapshot,
      MetadataRepository repository,
      Collection<RtMetadataPath> requestedPaths,
      SnapshotInfo snapshotInfo,
      @Nullable TypeSet typeSet) {
    Set<String> segments = missingSegments(
        snapshotInfo.getRepository(),
        snapshotInfo.getSnapshotKey(),
        requestedPaths);

    if (segments.isEmpty()) {
      return;
    }

    // When the interned SnapshotInfo belongs to the repository passed in, entries keep the key
    // they were written at; otherwise the snapshot is looked up in that repository and every entry
    // is filed under this snapshot's own key.
    boolean commonSnapshot = repository == snapshotInfo.getRepository();
    Iterable<MetadataEntry> entries = repository.findEntries(
        commonSnapshot ? snapshotInfo : repository.findSnapshot((RtMetadataSnapshotImpl) snapshot),
        segments);

    for (MetadataEntry entry : entries) {
      ByteString hash = entry.getHash();
      int foundKey = commonSnapshot ? entry.getSnapshotKey() : snapshotInfo.getSnapshotKey();
      IRtMetadata metadata = hash.equals(DigestUtils.EMPTY_HASH)
          ? emptyMarker
          : this.metadataByHash.get(hash);

      if (metadata instanceof MetadataInfo) {
        MetadataInfo metadataInfo = (MetadataInfo) metadata;

        metadata = null;
        // A variant, or the placeholder for one, is valid only for this snapshot's type set, so it
        // is stored at this snapshot's key.
        foundKey = snapshotInfo.getSnapshotKey();

        // without a type set the variant cannot be chosen, so the entry stays not loaded
        if (typeSet != null) {
          // findTypeSet checks the variants' ids against typeSet::findById; with no match the
          // entry becomes a placeholder and fetchMetadata deserializes it again.
          TypeBundleId foundId = metadataInfo.findTypeSet(typeSet::findById);

          if (foundId != null) {
            metadata = metadataInfo.metadatas.get(foundId);
          }
        }
      }

      if (metadata == null) {
        metadata = new NotLoadedRtMetadata(hash);
      }

      RtMetadataPath path = entry.getPath();

      ConcurrentMap<MetadataRepository, ConcurrentNavigableMap<Integer, IRtMetadata>> repositoryMap
          = this.metadataByPath.get(path);

      if (repositoryMap == null) {
        repositoryMap = putIfAbsentOrGet(this.metadataByPath, path, new ConcurrentHashMap<>());
      }

      ConcurrentNavigableMap<Integer, IRtMetadata> metadataMap
          = repositoryMap.get(snapshotInfo.getRepository());

      if (metadataMap == null) {
        metadataMap = putIfAbsentOrGet(repositoryMap, snapshotInfo.getRepository(), new ConcurrentSkipListMap<>());
      }

      // putIfAbsent keeps a value already loaded by an earlier call or another thread rather than
      // downgrading it to a placeholder.
      metadataMap.putIfAbsent(foundKey, metadata);
    }

    // Runs after every entry is in place; the nested maps exist because missingSegments created
    // them.
    this.segmentsByRepoAndKey
        .get(snapshotInfo.getRepository())
        .get(snapshotInfo.getSnapshotKey())
        .addAll(segments);
  }

  /**
   * Resolves type references first against the fixed specs and then against typeSet; only types
   * found in typeSet go into the builder, so the returned TypeBundleId names the snapshot-specific
   * types the metadata used. An unknown id, or a qName matching zero or several types in typeSet,
   * throws IllegalArgumentException.
   */
  private TypeSetMetadata deserialize(ByteString byteString, TypeSet typeSet) {
    TypeBundleId.Builder builder = TypeBundleId.builder();
    IRtMetadata rtMetadata = deserializer.read(byteString, id -> {
      G5TypeSpec g5TypeSpec = specsById.get(id);

      if (g5TypeSpec != null) {
        return g5TypeSpec;
      }

      g5TypeSpec = typeSet.findById(id);

      if (g5TypeSpec == null) {
        throw new IllegalArgumentException("Type with id " + id + " not found");
      }

      builder.add(g5TypeSpec);

      return g5TypeSpec;
    }, qName -> {
      G5TypeSpec g5TypeSpec = specsByQName.get(qName);

      if (g5TypeSpec != null) {
        return g5TypeSpec;
      }

      List<G5TypeSpec> g5TypeSpecs = typeSet.findByQName(qName, null);

      if (g5TypeSpecs.size() != 1) {
        throw new IllegalArgumentException("Type with qName " + qName + " no found");
      }

      G5TypeSpec typeSpec = g5TypeSpecs.get(0);

      builder.add(typeSpec);

      return typeSpec;
    });

    return new TypeSetMetadata(
        builder.build(),
        rtMetadata);
  }

  /**
   * Returns whichever value the map holds after the call: value if it was inserted, else the one
   * another thread put first, so racing callers continue with the same instance.
   */
  private static <K, V> V putIfAbsentOrGet(ConcurrentMap<K, V> concurrentMap, K key, V value) {
    V preResult = concurrentMap.putIfAbsent(key, value);

    return preResult == null ? value : preResult;
  }

  /**
   * Caches the repository's SnapshotInfo per handle and interns it by snapshot hash, so the
   * returned object may come from another repository with the same hash; throws
   * IllegalArgumentException without a message when the repository does not know the snapshot.
   */
  private SnapshotInfo getSnapshotInfo(MetadataRepository repository, RtMetadataSnapshot snapshot) {
    ConcurrentMap<RtMetadataSnapshot, SnapshotInfo> map = this.snapshotInfosByRepo.get(repository);

    if (map == null) {
      map = putIfAbsentOrGet(this.snapshotInfosByRepo, repository, new ConcurrentHashMap<>());
    }

    SnapshotInfo snapshotInfo = map.get(snapshot);

    if (snapshotInfo == null) {
      SnapshotInfo newSnapshotInfo = repository.findSnapshot((RtMetadataSnapshotImpl) snapshot);

      if (newSnapshotInfo == null) {
        throw new IllegalArgumentException();
      }

      snapshotInfo = putIfAbsentOrGet(
          this.snapshotInfoByHash,
          newSnapshotInfo.getHash(),
          newSnapshotInfo);

      snapshotInfo = putIfAbsentOrGet(map, snapshot, snapshotInfo);
    }

    return snapshotInfo;
  }
}
