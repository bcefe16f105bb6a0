/*
 * Answers lookups of runtime metadata within a snapshot: single objects by type key, subtrees and
 * direct children of a path, child names, and all known paths. Every query goes through the shared
 * manager, with the repository passed along. This class only shapes the results, casting entries
 * to the requested metadata class and wrapping them in path and metadata pairs.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal;

import com.e1c.g5rt.appengine.core.mdd.model.id.MetadataTypeKey;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PathMetadataPair;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataNotFoundException;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.rtmetadata.inprocess.internal.manager.MetadataManager;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataRepository;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.Maps;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class MetadataResolver implements IRtMetadataResolver {

    private final MetadataRepository repository;
    private final MetadataManager manager;

    public MetadataResolver(MetadataRepository repository, MetadataManager manager) {
        this.repository = repository;
        this.manager = manager;
    }

    @Override
    public <TRtMetadata extends IRtMetadata> TRtMetadata getRtMetadata(MetadataTypeKey<TRtMetadata> typeKey,
            RtMetadataSnapshot snapshot) {
        // Delegates to findRtMetadata, so the only difference is that a missing object becomes
        // RtMetadataNotFoundException carrying the requested path instead of null.
        var rtMetadata = findRtMetadata(typeKey, snapshot);
        if (rtMetadata != null) {
            return rtMetadata;
        }
        throw new RtMetadataNotFoundException(typeKey.getPath());
    }

    @Override
    public <TRtMetadata extends IRtMetadata> TRtMetadata findRtMetadata(MetadataTypeKey<TRtMetadata> typeKey,
            RtMetadataSnapshot snapshot) {
        // Asks for exactly one path, so an empty map means the object is absent in this snapshot.
        // getOnlyElement below throws if the manager returns more than one entry.
        var metadata = manager.getMetadata(repository, snapshot, Collections.singletonList(typeKey.getPath()));
        if (metadata.isEmpty()) {
            return null;
        }

        // The cast uses the class carried by the type key, so a stored object of another class
        // fails here with ClassCastException rather than later at the caller.
        return typeKey.getMetadataClass().cast(Iterables.getOnlyElement(metadata.values()));
    }

    @Override
    public <TRtMetadata extends IRtMetadata> Collection<PathMetadataPair<TRtMetadata>> getObjectsTree(
            RtMetadataPath path, Class<TRtMetadata> metadataClass, RtMetadataSnapshot snapshot) {
        // Same manager call as getChildObjects except that the last flag is true; both convert the
        // map the same way, so they differ only in which entries the manager returns.
        Map<RtMetadataPath, IRtMetadata> subtree = manager.getMetadataTree(
                repository, snapshot, path, true);
        return toTreeNodes(subtree, metadataClass);
    }

    @Override
    public Set<String> getChildNames(RtMetadataPath path, RtMetadataSnapshot snapshot) {
        var subtree = manager.getMetadataTree(repository, snapshot, path, false);
        // Each child name is the last segment of a key path; collecting to a set merges keys that
        // end in the same segment.
        return StreamSupport.stream(subtree.keySet())
                .map(RtMetadataPath::getLastSegment)
                .collect(Collectors.toSet());
    }

    @Override
    public <TRtMetadata extends IRtMetadata> Collection<PathMetadataPair<TRtMetadata>> getChildObjects(
            RtMetadataPath path, Class<TRtMetadata> metadataClass, RtMetadataSnapshot snapshot) {
        var subtree = manager.getMetadataTree(repository, snapshot, path, false);
        return toTreeNodes(subtree, metadataClass);
    }

    @SuppressWarnings("unchecked")
    private <TRtMetadata extends IRtMetadata> Collection<PathMetadataPair<TRtMetadata>> toTreeNodes(
            Map<RtMetadataPath, IRtMetadata> subtree, Class<TRtMetadata> metadataClass) {
        // Every entry is cast with metadataClass, so one entry of an unrelated class aborts the
        // whole conversion. The list follows the map's iteration order.
        List<PathMetadataPair<TRtMetadata>> result = new ArrayList<>(subtree.size());

        Maps.forEach(subtree, (partPath, partMetadata) -> {
            result.add(new PathMetadataPair<>(partPath, metadataClass.cast(partMetadata)));
        });

        return result;
    }

    @Override
    public Set<RtMetadataPath> getAllPaths(RtMetadataSnapshot snapshot) {
        return manager.getPaths(repository, snapshot);
    }
}
