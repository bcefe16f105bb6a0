/*
 * Hands out readers over stored runtime metadata for a given snapshot by delegating to the
 * repository, which opens a cursor for it. The exporter holds no state beyond that one repository
 * reference.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal;

import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataExporter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataRepository;

public final class MetadataExporter implements IRtMetadataExporter {

    private final MetadataRepository repository;

    public MetadataExporter(MetadataRepository repository) {
        this.repository = repository;
    }

    @Override
    public MetadataReader getMetadataReader(RtMetadataSnapshot snapshot) {
        return repository.openCursor(snapshot);
    }

}
