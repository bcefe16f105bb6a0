/*
 * Runs the metadata services end to end against one database. The store is migrated first, then
 * the services are built from the factory and fed four records through a single importer, whose
 * completed import gives the first snapshot. The writer derives a second snapshot from it,
 * changing one path and removing another. Every later call (resolver lookup, child names, object
 * tree, type lookup and export) takes that second snapshot as its argument, so the snapshot value
 * carries state from step to step.
 */
package com.e1c.g5rt.rtmetadata.inprocess.example;

import com.e1c.g5.datalayer.H2DataLayer;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataRecord;
import com.e1c.g5rt.appengine.core.mdd.model.id.MetadataTypeKey;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PathMetadataPair;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PlainRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataImporter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataToWrite;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.PlainMetadataFormat;
import com.e1c.g5rt.appengine.core.rtmetadata.types.StoredTypesResolver;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.rtmetadata.inprocess.RtMetadataServicesFactory;
import com.e1c.g5rt.rtmetadata.inprocess.StorageMigrator;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.G5Types;
import com.e1c.g5rt.types.utils.Name;
import com.e1c.g5rt.types.utils.QName;

import java.util.List;

/**
 * Plays the platform's part: creates a store on an H2 database (the JDBC URL of a new database is
 * the first argument, an in-memory one by default), hands the module the stand-in serializer,
 * type resolver and global types, and prints what the module computes.
 */
public final class RtMetadataExample {

  private RtMetadataExample() {
  }

  public static void main(String[] args) {
    // With no argument an in-memory H2 database is used; DB_CLOSE_DELAY=-1 keeps it for the life
    // of the JVM instead of dropping it when its last connection closes.
    IDatabaseConnectionInfo database =
        IDatabaseConnectionInfo.of(args.length > 0 ? args[0] : "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
    H2DataLayer dataLayer = new H2DataLayer();
    // One format object fills two arguments of the factory and also serializes the records built
    // by record(), so the imported bytes and the services share one format.
    PlainMetadataFormat format = new PlainMetadataFormat();

    // Creates the current tables and must run before the services are used; migrating an already
    // migrated store throws RtMetadataStorageException, so a file URL must name a new database.
    StorageMigrator.migrate(dataLayer, database);
    System.out.println("store layout version: " + StorageMigrator.getStorageVersion(dataLayer, dataLayer, database));

    IRtMetadataServices services = new RtMetadataServicesFactory(dataLayer, database, format, format,
        G5Types.GLOBAL_SPECS, new StoredTypesResolver()).getServices();

    // Its id and name match the text "customer-1 app Customer" under types/app (id, namespace,
    // name), so the reference in catalogs/customers resolves to this type.
    G5TypeSpec customerType = new G5TypeSpec("customer-1", new QName("app", Name.of("Customer")));
    RtMetadataSnapshot imported;
    try (IRtMetadataImporter importer = services.getImporterProvider().createImporter()) {
      importer.writeMetadata(List.of(
          record(format, "types/app", new PlainRtMetadata("customer-1 app Customer")),
          record(format, "catalogs/customers", new PlainRtMetadata("Customers", customerType)),
          record(format, "catalogs/customers/form", new PlainRtMetadata("Customer form")),
          record(format, "catalogs/goods", new PlainRtMetadata("Goods", G5Types.GLOBAL_SPECS.get(1)))));
      imported = importer.completeImport();
    }
    System.out.println("imported snapshot: " + imported.serializeToString());

    // The imported snapshot stays unchanged; a null object removes its path, so
    // catalogs/customers/form is gone while catalogs/customers remains.
    RtMetadataSnapshot written = services.getWriter().writeMetadata(imported, new RtMetadataToWrite(List.of(
        new RtMetadataToWrite.Data(RtMetadataPath.of("catalogs", "goods"), new PlainRtMetadata("Goods and services")),
        new RtMetadataToWrite.Data(RtMetadataPath.of("catalogs", "customers", "form"), null))));
    System.out.println("written snapshot: " + written.serializeToString()
        + " (catalogs/goods changed, catalogs/customers/form removed)");

    PlainRtMetadata customers = services.getResolver().getRtMetadata(
        new MetadataTypeKey<>(RtMetadataPath.of("catalogs", "customers"), PlainRtMetadata.class), written);
    System.out.println("catalogs/customers: " + customers.text() + ", refers to " + customers.types());

    RtMetadataPath catalogs = RtMetadataPath.of("catalogs");
    // Names one level down only: customers and goods; the removed form sat below customers.
    System.out.println("children of catalogs: " + services.getResolver().getChildNames(catalogs, written));
    for (PathMetadataPair<PlainRtMetadata> pair
        : services.getResolver().getObjectsTree(catalogs, PlainRtMetadata.class, written)) {
      System.out.println("  tree " + pair.getPath() + ": " + pair.getMetadata().text());
    }
    System.out.println("type customer-1: " + services.getTypesStorage().findTypeById(written, "customer-1"));

    try (MetadataReader reader = services.getExporter().getMetadataReader(written)) {
      for (List<? extends MetadataRecord> batch; (batch = reader.readBatch(2)) != null; ) {
        for (MetadataRecord exported : batch) {
          // getHash() carries the serialized object, the kind of bytes record() puts there, so
          // this prints each object's serialized length.
          System.out.println("  export " + exported.getPath() + ": " + exported.getHash().size() + " bytes");
        }
      }
    }
  }

  private static MetadataRecord record(PlainMetadataFormat format, String path, PlainRtMetadata metadata) {
    return new MetadataRecord(path, format.serialize(metadata));
  }
}
