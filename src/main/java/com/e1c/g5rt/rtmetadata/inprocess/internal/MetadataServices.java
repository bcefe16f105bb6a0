/*
 * Bundles the runtime metadata services around one shared manager and repository. The types
 * storage, resolver, writer, importer provider and exporter are each built once in the constructor
 * over that same pair, so they all read and write the same stored data. The getters return those
 * same instances on every call. Requests for older metadata versions are not served here; they are
 * passed to the supplied legacy factory.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal;

import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataExporter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataImporterProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataWriter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.ITypesStorage;
import com.e1c.g5rt.rtmetadata.inprocess.internal.manager.MetadataManager;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataRepository;

public class MetadataServices implements IRtMetadataServices {

    private final ITypesStorage typesStorage;
    private final IRtMetadataResolver resolver;
    private final IRtMetadataWriter writer;
    private final IRtMetadataImporterProvider importerProvider;
    private final IRtMetadataExporter exporter;
    private final ServicesFactory legacyFactory;

    public MetadataServices(
            MetadataManager manager,
            MetadataRepository repository,
            ServicesFactory legacyFactory) {
        this.legacyFactory = legacyFactory;

        typesStorage = new TypesStorage(repository, manager);
        resolver = new MetadataResolver(repository, manager);
        writer = new MetadataWriter(repository, manager);
        // A method reference, so an importer is created by the repository each time the provider
        // is invoked, not here.
        importerProvider = repository::createImporter;
        exporter = new MetadataExporter(repository);
    }

    @Override
    public ITypesStorage getTypesStorage() {
        return typesStorage;
    }

    @Override
    public IRtMetadataResolver getResolver() {
        return resolver;
    }

    @Override
    public IRtMetadataWriter getWriter() {
        return writer;
    }

    @Override
    public IRtMetadataImporterProvider getImporterProvider() {
        return importerProvider;
    }

    @Override
    public IRtMetadataExporter getExporter() {
        return exporter;
    }

    @Override
    public IRtMetadataServices getLegacyReadOnlyServices(int metadataVersion) {
        // Handled entirely by the factory, with the version number passed through unchanged; the
        // result is not cached here.
        return legacyFactory.create(metadataVersion);
    }
}
