/*
 * Looks up type specifications in a snapshot by id, by name, by index, or all at once. Each method
 * asks the manager for the snapshot's type set, passing the shared repository, and forwards the
 * query to that set. This class adds no filtering or caching of its own.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IEnvironmentType;
import com.e1c.g5rt.appengine.core.rtmetadata.api.ITypesStorage;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.rtmetadata.inprocess.internal.manager.MetadataManager;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataRepository;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.Name;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class TypesStorage implements ITypesStorage {

    private final MetadataRepository repository;
    private final MetadataManager manager;

    public TypesStorage(MetadataRepository repository, MetadataManager manager) {
        this.repository = repository;
        this.manager = manager;
    }

    @Override
    public G5TypeSpec findTypeById(RtMetadataSnapshot snapshot, String typeId) {
        return manager.getTypeSet(repository, snapshot).findById(typeId);
    }

    @Override
    public List<G5TypeSpec> findTypesByName(RtMetadataSnapshot snapshot, Name name,
            @Nullable IEnvironmentType environmentType) {
        // A null environment type is passed to the type set as it is; the type set decides how
        // null affects the lookup.
        return manager.getTypeSet(repository, snapshot).findByName(name, environmentType);
    }

    @Override
    public <T> Set<T> findTypesByIndex(RtMetadataSnapshot snapshot, String indexName, Object indexKey,
            Class<? extends T> constraintClass) {
        // The index name and key are forwarded unchanged; the element type of the returned set
        // comes from the caller's T.
        return manager.getTypeSet(repository, snapshot).findByIndex(indexName, indexKey);
    }

    @Override
    public Collection<G5TypeSpec> getAllTypes(RtMetadataSnapshot snapshot, @Nullable IEnvironmentType environmentType) {
        return manager.getTypeSet(repository, snapshot).getAll(environmentType);
    }
}
