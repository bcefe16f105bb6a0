/*
 * Writes a batch of runtime metadata on top of a given snapshot. It delegates to the manager
 * together with the shared repository and returns whatever snapshot the manager produces for the
 * written state.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal;

import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataWriter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataToWrite;
import com.e1c.g5rt.rtmetadata.inprocess.internal.manager.MetadataManager;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataRepository;

public final class MetadataWriter implements IRtMetadataWriter {

    private final MetadataManager manager;
    private final MetadataRepository repository;

    public MetadataWriter(MetadataRepository repository, MetadataManager manager) {
        this.manager = manager;
        this.repository = repository;
    }

    @Override
    public RtMetadataSnapshot writeMetadata(RtMetadataSnapshot snapshot, RtMetadataToWrite mdToWrite) {
        return manager.writeMetadata(repository, snapshot, mdToWrite);
    }
}
