/*
 * Hands out runtime metadata services objects, each pairing one shared MetadataManager with a
 * repository bound to a database connection. getServices uses the repository built in the
 * constructor from the default connection and fails when none was given. getServicesFor goes
 * through the inner factory, which looks at a storage version and either builds a
 * MetadataRepository for that layout or falls back to services made by the manager itself. The
 * inner factory reads the outer dataLayer and metadataManager directly.
 */
package com.e1c.g5rt.rtmetadata.inprocess;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataDeserializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeBundleResolver;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.rtmetadata.inprocess.internal.MetadataServices;
import com.e1c.g5rt.rtmetadata.inprocess.internal.manager.MetadataManager;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataRepository;
import com.e1c.g5rt.types.G5TypeSpec;

import java.util.Collection;

public final class RtMetadataServicesFactory
    implements ServicesFactory {

  private final IG5DataLayer dataLayer;

  /**
   * Null when the constructor got no default connection; getServices checks this before use.
   */
  private final MetadataRepository repository;
  private final MetadataManager metadataManager;

  public RtMetadataServicesFactory(
      IG5DataLayer dataLayer,
      @Nullable IDatabaseConnectionInfo defaultConnectionInfo,
      MetadataSerializer metadataSerializer,
      MetadataDeserializer metadataDeserializer,
      Collection<G5TypeSpec> typeSpecs,
      TypeBundleResolver typeBundleResolver) {
    this.dataLayer = dataLayer;

    repository =
        (defaultConnectionInfo != null
            ? new MetadataRepository(
                dataLayer, defaultConnectionInfo, StorageMigrator.CURRENT_VERSION)
            : null);

    // Built once and shared by every services object this factory returns, whichever connection
    // they use.
    metadataManager =
        new MetadataManager(
            typeSpecs, typeBundleResolver, metadataDeserializer, metadataSerializer);
  }

  @Override
  public IRtMetadataServices getServices() {

    if (repository == null) {
      throw new UnsupportedOperationException();
    }

    // The third argument is a callback that throws UnsupportedOperationException whenever called;
    // the getServicesFor path passes the inner factory in this slot instead.
    return new MetadataServices(
        metadataManager,
        repository,
        creator -> {
          throw new UnsupportedOperationException();
        });
  }

  @Override
  public IRtMetadataServices getServicesFor(IDatabaseConnectionInfo connectionInfo) {
    // CURRENT_VERSION is 4, so create skips the version 2 branch and builds a repository for
    // version 4.
    return new ConnectionServicesFactory(connectionInfo)
        .create(StorageMigrator.CURRENT_VERSION);
  }

  private class ConnectionServicesFactory implements com.e1c.g5rt.rtmetadata.inprocess.internal.ServicesFactory {
    private final IDatabaseConnectionInfo connectionInfo;

    private ConnectionServicesFactory(IDatabaseConnectionInfo connectionInfo) {
      this.connectionInfo = connectionInfo;
    }

    @Override
    public IRtMetadataServices create(int storageVersion) {
      // Versions below 2, and version 2 without the mdd_snapshots table, fall through to the
      // manager's own services; StorageMigrator.upgrade uses the same table check to tell the two
      // version 2 layouts apart.
      if (storageVersion >= StorageMigrator.VERSION_2
          && (storageVersion != StorageMigrator.VERSION_2
              || StorageMigrator.snapshotTableExists(dataLayer, connectionInfo))) {
        if (storageVersion == StorageMigrator.VERSION_2) {
          return new MetadataServices(
              metadataManager,
              new MetadataRepository(dataLayer, connectionInfo, StorageMigrator.VERSION_2),
              this);
        }

        // Any version from 3 up is served with a current-version repository.
        return new MetadataServices(
            metadataManager,
            new MetadataRepository(dataLayer, connectionInfo, StorageMigrator.CURRENT_VERSION),
            this);
      }

      return metadataManager.createServices(dataLayer, connectionInfo);
    }
  }
}
