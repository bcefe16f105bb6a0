/*
 * Checks services opened by layout version: stores laid in the layouts of versions 0 to 2 are read
 * through those layouts and refuse every write, while versions 3 and 4 open the current layout
 * over a migrated store. Stores lays the old tables directly, and legacyServices reaches the
 * read-only services through a factory without a default connection. Each test names its snapshot
 * the way its layout does: by a snapshot key for a layVersion2 store, or by storage id, tag and
 * revision through fromLegacy for the runtime metadata table.
 */
package com.e1c.g5rt.rtmetadata.inprocess;

import static com.e1c.g5rt.rtmetadata.inprocess.RtMetadataServicesFactoryTest.paths;
import static com.e1c.g5rt.rtmetadata.inprocess.RtMetadataServicesFactoryTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataRecord;
import com.e1c.g5rt.appengine.core.mdd.model.id.MetadataTypeKey;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PlainRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataNotFoundException;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshotImpl;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataToWrite;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeSet;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.Name;
import com.e1c.g5rt.types.utils.QName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LegacyReadOnlyServicesTest {

  /**
   * Equal to the type declared by the text "t1 app Thing" that the tests lay under types/app.
   */
  private static final G5TypeSpec THING = new G5TypeSpec("t1", new QName("app", Name.of("Thing")));
  private static final MetadataTypeKey<PlainRtMetadata> KEY_A =
      new MetadataTypeKey<>(RtMetadataPath.of("cat", "a"), PlainRtMetadata.class);

  @Test
  void version2StoreReadsThroughItsOwnLayout() {
    IDatabaseConnectionInfo info = Stores.newDatabase();
    Stores.layVersion2(info, "old", 5, Map.of("types/app", "t1 app Thing", "cat", "cat", "cat/a", "a",
        "cat/a/x", "ax", "cat/b", "b", "catalog", "other"));
    IRtMetadataServices services = legacyServices(info, 2);
    IRtMetadataResolver resolver = services.getResolver();
    RtMetadataSnapshot snapshot = new RtMetadataSnapshotImpl("old");

    assertEquals("a", resolver.getRtMetadata(KEY_A, snapshot).text());
    assertNull(resolver.findRtMetadata(new MetadataTypeKey<>(RtMetadataPath.of("none"), PlainRtMetadata.class), snapshot));
    // The tree of cat holds cat and everything below it by path segment, so catalog, which only
    // shares the string prefix, is left out.
    assertEquals(Map.of("cat", "cat", "cat/a", "a", "cat/a/x", "ax", "cat/b", "b"),
        texts(resolver.getObjectsTree(RtMetadataPath.of("cat"), PlainRtMetadata.class, snapshot)));
    // Direct children only: cat/a/x is one level too deep.
    assertEquals(Set.of("a", "b"), resolver.getChildNames(RtMetadataPath.of("cat"), snapshot));
    assertEquals(Map.of("cat/a", "a", "cat/b", "b"),
        texts(resolver.getChildObjects(RtMetadataPath.of("cat"), PlainRtMetadata.class, snapshot)));
    assertEquals(paths("types/app", "cat", "cat/a", "cat/a/x", "cat/b", "catalog"), resolver.getAllPaths(snapshot));
    assertEquals(THING, services.getTypesStorage().findTypeById(snapshot, "t1"));
    // Six records, one for each laid path, catalog and types/app included.
    assertEquals(6, Stores.export(services.getExporter(), snapshot).size());
    assertRefusesWrites(services, snapshot);
  }

  @Test
  void runtimeMetadataStoreOfEachOldVersionReadsARevision() {
    // The same rows go into the runtime metadata table of each layout 0, 1 and 2, and every
    // assertion must hold for each.
    for (int version = 0; version <= 2; version++) {
      IDatabaseConnectionInfo info = Stores.newDatabase();
      // Columns in order: storage id, tag, revision, path, text; a null text is a row without
      // data.
      Stores.layRuntimeMetadata(info, version, List.of(
          new Object[] {"st1", "main", 1, "types/app", "t1 app Thing"},
          new Object[] {"st1", "main", 1, "cat/a", "a1"},
          new Object[] {"st1", "main", 2, "cat/a", "a2"},
          new Object[] {"st1", "main", 1, "cat/a/x", "ax"},
          new Object[] {"st1", "main", 1, "cat/b", "b"},
          new Object[] {"st1", "main", 2, "cat/b", null},
          new Object[] {"st1", "main", 3, "cat/a", "a3"},
          new Object[] {"st1", "main", 2, "cat/c", "c"},
          new Object[] {"st1", "dev", 2, "cat/d", "dev"},
          new Object[] {"st2", "main", 2, "cat/e", "st2"}));
      IRtMetadataServices services = legacyServices(info, version);
      IRtMetadataResolver resolver = services.getResolver();
      // Revision 2 of st1/main sees, per path, its newest row at revision 2 or below of that
      // storage and tag: cat/a gives a2 (a3 is revision 3), cat/b is hidden by its null row, cat/c
      // shows c, cat/d belongs to tag dev and cat/e to st2.
      RtMetadataSnapshot snapshot = RtMetadataSnapshotImpl.fromLegacy("st1", "main", 2);
      RtMetadataPath cat = RtMetadataPath.of("cat");

      assertEquals("a2", resolver.getRtMetadata(KEY_A, snapshot).text());
      assertEquals(Map.of("cat/a", "a2", "cat/a/x", "ax", "cat/c", "c"),
          texts(resolver.getObjectsTree(cat, PlainRtMetadata.class, snapshot)));
      assertEquals(Set.of("a", "c"), resolver.getChildNames(cat, snapshot));
      assertEquals(Map.of("cat/a", "a2", "cat/c", "c"), texts(resolver.getChildObjects(cat, PlainRtMetadata.class, snapshot)));
      assertEquals(paths("types/app", "cat/a", "cat/a/x", "cat/c"), resolver.getAllPaths(snapshot));
      assertEquals(THING, services.getTypesStorage().findTypeById(snapshot, "t1"));
      // The namespace index finds types by namespace; app holds only THING.
      assertEquals(Set.of(THING), services.getTypesStorage().findTypesByIndex(snapshot, TypeSet.NAMESPACE_INDEX, "app", G5TypeSpec.class));
      assertEquals(Map.of("types/app", "t1 app Thing", "cat/a", "a2", "cat/a/x", "ax", "cat/c", "c"),
          Stores.export(services.getExporter(), snapshot));
      assertRefusesWrites(services, snapshot);
    }
  }

  @Test
  void rowWithoutDataHidesItsPath() {
    IDatabaseConnectionInfo info = Stores.newDatabase();
    // cat/a has data at revision 1 and a row without data at revision 2.
    Stores.layRuntimeMetadata(info, 0, List.of(
        new Object[] {"st1", "main", 1, "cat/a", "a1"},
        new Object[] {"st1", "main", 2, "cat/a", null},
        new Object[] {"st1", "main", 1, "cat/b", "b"}));
    IRtMetadataServices services = legacyServices(info, 0);
    IRtMetadataResolver resolver = services.getResolver();
    RtMetadataSnapshot snapshot = RtMetadataSnapshotImpl.fromLegacy("st1", "main", 2);

    assertNull(resolver.findRtMetadata(KEY_A, snapshot));
    assertThrows(RtMetadataNotFoundException.class, () -> resolver.getRtMetadata(KEY_A, snapshot));
    assertEquals(paths("cat/b"), resolver.getAllPaths(snapshot));
    assertEquals(Set.of("b"), resolver.getChildNames(RtMetadataPath.of("cat"), snapshot));
    assertEquals(Map.of("cat/b", "b"), Stores.export(services.getExporter(), snapshot));
    // Revision 1 still sees a1, so the null row hides the path only from revision 2 on.
    assertEquals("a1", resolver.getRtMetadata(KEY_A, RtMetadataSnapshotImpl.fromLegacy("st1", "main", 1)).text());
  }

  @Test
  void exportBatchesNeverReturnAnOlderRevision() {
    IDatabaseConnectionInfo info = Stores.newDatabase();
    Stores.layRuntimeMetadata(info, 0, List.of(
        new Object[] {"st1", "main", 1, "a", "a1"},
        new Object[] {"st1", "main", 2, "a", "a2"},
        new Object[] {"st1", "main", 3, "a", "a3"},
        new Object[] {"st1", "main", 1, "b", "b1"},
        new Object[] {"st1", "main", 3, "b", "b3"},
        new Object[] {"st1", "main", 2, "c", "c2"}));
    RtMetadataSnapshot snapshot = RtMetadataSnapshotImpl.fromLegacy("st1", "main", 3);
    List<String> read = new ArrayList<>();

    try (MetadataReader reader = legacyServices(info, 0).getExporter().getMetadataReader(snapshot)) {
      for (List<? extends MetadataRecord> batch; (batch = reader.readBatch(1)) != null; ) {
        batch.forEach(record -> read.add(record.getPath() + "=" + Stores.text(record.getHash())));
      }
    }

    assertEquals(List.of("a=a3", "b=b3", "c=c2"), read);
  }

  @Test
  void currentVersionsOpenTheCurrentLayout() {
    // One migrated store serves both versions; each write starts from EMPTY_SNAPSHOT, so each
    // snapshot holds only its own cat/a text.
    IDatabaseConnectionInfo info = RtMetadataServicesFactoryTest.newStore();
    for (int version = 3; version <= 4; version++) {
      IRtMetadataServices services = legacyServices(info, version);
      RtMetadataSnapshot snapshot = RtMetadataServicesFactoryTest.write(services,
          RtMetadataSnapshot.EMPTY_SNAPSHOT, "cat/a", "v" + version);

      assertEquals("v" + version, services.getResolver().getRtMetadata(KEY_A, snapshot).text());
    }
  }

  /**
   * Services from getServices refuse getLegacyReadOnlyServices (RtMetadataServicesFactoryTest
   * checks this), so a factory without a default connection is bound to the database through
   * getServicesFor first.
   */
  private static IRtMetadataServices legacyServices(IDatabaseConnectionInfo info, int version) {
    return Stores.factory(null).getServicesFor(info).getLegacyReadOnlyServices(version);
  }

  /**
   * Both ways of writing must fail: the writer at writeMetadata, and the importer provider already
   * at createImporter, before any record is given.
   */
  private static void assertRefusesWrites(IRtMetadataServices services, RtMetadataSnapshot snapshot) {
    assertThrows(UnsupportedOperationException.class, () -> services.getWriter().writeMetadata(snapshot,
        new RtMetadataToWrite(List.of(new RtMetadataToWrite.Data(KEY_A.getPath(), new PlainRtMetadata("w"))))));
    assertThrows(UnsupportedOperationException.class, () -> services.getImporterProvider().createImporter());
  }
}
