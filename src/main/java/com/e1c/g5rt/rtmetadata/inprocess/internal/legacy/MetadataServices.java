/*
 * Builds the standalone, read-only set of metadata services from one data layer and connection. A
 * single LegacyMetadataStore is shared by the type storage and the resolver, and the resolver also
 * takes its type registries from that same TypesStorage. The exporter opens connections of its
 * own. Writing and importing are not supported.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.legacy;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataExporter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataImporterProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataWriter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.ITypesStorage;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeBundleResolver;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeSet;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.QName;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * An implementation of {@link IRtMetadataServices} for the standalone mode.
 *
 */
public final class MetadataServices
    implements IRtMetadataServices {

  private final TypesStorage typesStorage;

  private final IRtMetadataResolver resolver;
  private final IRtMetadataExporter exporter;

  public MetadataServices(
      IG5DataLayer dataLayer,
      IDatabaseConnectionInfo connectionInfo,
      TypeBundleResolver typeBundleResolver,
      BiFunction<ByteString, TypeSet, IRtMetadata> entryFactory,
      Map<String, G5TypeSpec> specsById,
      Map<QName, G5TypeSpec> specsByQName
      ) {
    // Construction order matters: the resolver is given the finished TypesStorage.
    final LegacyMetadataStore metadataLoader = new LegacyMetadataStore(dataLayer, connectionInfo);
    this.typesStorage = new TypesStorage(metadataLoader, typeBundleResolver, specsById, specsByQName);
    this.resolver = new MetadataResolver(metadataLoader, typesStorage, entryFactory);
    this.exporter = new DbMetadataExporter(dataLayer, connectionInfo);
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
    // The writer is returned normally; it throws UnsupportedOperationException only when it is
    // called.
    return (sn, data) -> {throw new UnsupportedOperationException();};
  }

  @Override
  public IRtMetadataImporterProvider getImporterProvider() {
    // As with the writer, obtaining the provider succeeds and only using it throws.
    return () -> {throw new UnsupportedOperationException();};
  }

  @Override
  public IRtMetadataExporter getExporter() {
    return exporter;
  }
  @Override
  public IRtMetadataServices getLegacyReadOnlyServices(int snapshotVersion) {
    // The snapshot version is ignored, and this same read-only instance is returned for every
    // version.
    return this;
  }
}
