/*
 * Exercises the current-layout services over a database that newStore migrates afresh for each
 * test instance: importing in batches, writing on top of a snapshot, resolving by key, browsing
 * the path tree, finding types and exporting. Snapshots pass between these calls as plain values,
 * and several tests chain them, a write building on an import or on an earlier write, to check
 * that each snapshot keeps its own content. Some checks read the tables directly through
 * Stores.selectAll to see what is stored. The static helpers at the end are also used by
 * LegacyReadOnlyServicesTest and StorageMigratorTest.
 */
package com.e1c.g5rt.rtmetadata.inprocess;

import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fields;
import static com.e1c.g5rt.rtmetadata.inprocess.Stores.DATA_LAYER;
import static com.e1c.g5rt.rtmetadata.inprocess.Stores.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataRecord;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5rt.appengine.core.mdd.model.id.MetadataTypeKey;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PathMetadataPair;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PlainRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataImporter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;
import com.e1c.g5rt.appengine.core.rtmetadata.api.ITypesStorage;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataNotFoundException;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataToWrite;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeSet;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.G5Types;
import com.e1c.g5rt.types.utils.Name;
import com.e1c.g5rt.types.utils.QName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RtMetadataServicesFactoryTest {

  private static final MetadataTypeKey<PlainRtMetadata> KEY_A =
      new MetadataTypeKey<>(RtMetadataPath.of("cat", "a"), PlainRtMetadata.class);

  /**
   * JUnit creates a new instance for each test method by default, so each test gets its own
   * migrated database and services.
   */
  private final IDatabaseConnectionInfo info = newStore();
  private final IRtMetadataServices services = Stores.factory(info).getServices();

  @Test
  void servicesNeedTheDefaultConnection() {
    RtMetadataSnapshot snapshot = importRecords(services, List.of(record("cat/a", "a")));
    assertEquals("a", services.getResolver().getRtMetadata(KEY_A, snapshot).text());

    // A factory given null has no default connection, so getServices throws; services from
    // getServices likewise refuse legacy read-only services.
    RtMetadataServicesFactory withoutDefault = Stores.factory(null);
    assertThrows(UnsupportedOperationException.class, withoutDefault::getServices);
    assertThrows(UnsupportedOperationException.class, () -> services.getLegacyReadOnlyServices(2));
  }

  @Test
  void servicesForAnotherDatabase() {
    // getServicesFor binds services to a second migrated database; a snapshot belongs to the
    // database it was made in, so services of info reject it with IllegalArgumentException.
    IRtMetadataServices other = Stores.factory(info).getServicesFor(newStore());
    RtMetadataSnapshot snapshot = importRecords(other, List.of(record("cat/a", "other")));

    assertEquals("other", other.getResolver().getRtMetadata(KEY_A, snapshot).text());
    assertThrows(IllegalArgumentException.class, () -> services.getResolver().findRtMetadata(KEY_A, snapshot));
  }

  @Test
  void importWritesOneSnapshotFromBatches() {
    // Two writeMetadata calls on one importer end in one snapshot with all three paths; importing
    // the same records again gives a snapshot that is not equal to it, though its content is the
    // same.
    IRtMetadataImporter importer = services.getImporterProvider().createImporter();
    importer.writeMetadata(List.of(record("cat/a", "a"), record("cat/b", "b")));
    importer.writeMetadata(List.of(record("doc", "d")));
    RtMetadataSnapshot snapshot = importer.completeImport();
    RtMetadataSnapshot again = importRecords(services,
        List.of(record("cat/a", "a"), record("cat/b", "b"), record("doc", "d")));

    Map<String, String> content = Map.of("cat/a", "a", "cat/b", "b", "doc", "d");
    assertEquals(content, Stores.export(services.getExporter(), snapshot));
    assertNotEquals(snapshot, again);
    assertEquals(content, Stores.export(services.getExporter(), again));
  }

  @Test
  void importClosedWithoutCompletingLeavesNothing() {
    // Closed without completeImport, so afterwards the snapshot, content and metadata tables must
    // all be empty: the records of both batches are discarded.
    try (IRtMetadataImporter importer = services.getImporterProvider().createImporter()) {
      importer.writeMetadata(List.of(record("cat/a", "a")));
      importer.writeMetadata(List.of(record("cat/b", "b")));
    }

    assertTrue(Stores.selectAll(info, "mdd_snapshots", field("snapshot_key")).isEmpty());
    assertTrue(Stores.selectAll(info, "mdd_snapshot_content", field("path")).isEmpty());
    assertTrue(Stores.selectAll(info, "mdd_metadata", field("metadata_hash")).isEmpty());
  }

  @Test
  void writeChangesAndRemovesPathsOnTopOfASnapshot() {
    RtMetadataSnapshot imported = importRecords(services,
        List.of(record("cat/a", "a"), record("cat/b", "b"), record("doc", "d")));

    // Paths and texts in turn: cat/a becomes a2, doc is removed by its null and new is added;
    // imported still exports its old content afterwards, and a write on EMPTY_SNAPSHOT holds only
    // what it writes.
    RtMetadataSnapshot written = write(services, imported, "cat/a", "a2", "doc", null, "new", "n");
    RtMetadataSnapshot fromEmpty = write(services, RtMetadataSnapshot.EMPTY_SNAPSHOT, "cat/a", "e");

    assertEquals(Map.of("cat/a", "a2", "cat/b", "b", "new", "n"), Stores.export(services.getExporter(), written));
    assertEquals(Map.of("cat/a", "a", "cat/b", "b", "doc", "d"), Stores.export(services.getExporter(), imported));
    assertEquals(Map.of("cat/a", "e"), Stores.export(services.getExporter(), fromEmpty));
  }

  @Test
  void resolveFindsByKey() {
    IRtMetadataResolver resolver = services.getResolver();
    RtMetadataSnapshot imported = importRecords(services, List.of(record("cat/a", "a"), record("cat/b", "b")));
    // removed differs from imported only by lacking cat/a, so findRtMetadata gives null and
    // getRtMetadata throws for it, as for a path never written.
    RtMetadataSnapshot removed = write(services, imported, "cat/a", null);
    MetadataTypeKey<PlainRtMetadata> missing = new MetadataTypeKey<>(RtMetadataPath.of("none"), PlainRtMetadata.class);

    assertEquals("a", resolver.getRtMetadata(KEY_A, imported).text());
    assertEquals("a", resolver.findRtMetadata(KEY_A, imported).text());
    assertNull(resolver.findRtMetadata(missing, imported));
    assertNull(resolver.findRtMetadata(KEY_A, removed));
    assertThrows(RtMetadataNotFoundException.class, () -> resolver.getRtMetadata(missing, imported));
    assertThrows(RtMetadataNotFoundException.class, () -> resolver.getRtMetadata(KEY_A, removed));
    // The key's class must match the stored object's class; a PlainRtMetadata read as
    // OtherMetadata throws ClassCastException.
    assertThrows(ClassCastException.class, () -> resolver.findRtMetadata(
        new MetadataTypeKey<>(KEY_A.getPath(), OtherMetadata.class), imported));
  }

  @Test
  void browseWalksTheTreeAcrossAChain() {
    IRtMetadataResolver resolver = services.getResolver();
    // first holds cat, cat/a, cat/a/x, cat/b and catalog; second adds cat/a/y and cat/c and
    // removes cat/b, so reading second merges what first stored with what second wrote.
    RtMetadataSnapshot first = importRecords(services, List.of(record("cat", "cat"), record("cat/a", "a"),
        record("cat/a/x", "ax"), record("cat/b", "b"), record("catalog", "other")));
    RtMetadataSnapshot second = write(services, first, "cat/a/y", "ay", "cat/b", null, "cat/c", "c");
    RtMetadataPath cat = RtMetadataPath.of("cat");

    // cat itself and everything below it by segment; catalog shares only the string prefix and is
    // left out.
    assertEquals(Map.of("cat", "cat", "cat/a", "a", "cat/a/x", "ax", "cat/a/y", "ay", "cat/c", "c"),
        texts(resolver.getObjectsTree(cat, PlainRtMetadata.class, second)));
    assertEquals(Set.of("a", "c"), resolver.getChildNames(cat, second));
    assertEquals(Map.of("cat/a", "a", "cat/c", "c"), texts(resolver.getChildObjects(cat, PlainRtMetadata.class, second)));
    assertEquals(Set.of("x", "y"), resolver.getChildNames(RtMetadataPath.of("cat", "a"), second));
    assertEquals(paths("cat", "cat/a", "cat/a/x", "cat/a/y", "cat/c", "catalog"), resolver.getAllPaths(second));
    // first keeps cat/b and lacks cat/c, since the write only made a new snapshot.
    assertEquals(Set.of("a", "b"), resolver.getChildNames(cat, first));
  }

  @Test
  void typesAreFoundAndResolvedPerSnapshot() {
    G5TypeSpec first = new G5TypeSpec("t1", new QName("app", Name.of("Thing")));
    G5TypeSpec second = new G5TypeSpec("t1", new QName("app", Name.of("Renamed")));
    G5TypeSpec other = new G5TypeSpec("t2", new QName("lib", Name.of("Other")));
    // cat/a refers to t1 as declared in before and to a global spec, which needs no types record.
    RtMetadataSnapshot before = importRecords(services, List.of(
        record("types/app", "t1 app Thing"), record("types/lib", "t2 lib Other"),
        record("cat/a", "uses", first, G5Types.GLOBAL_SPECS.get(0))));
    // Renaming t1 makes after resolve t1 to Renamed while before keeps Thing, so looking up the
    // old name in after finds nothing.
    RtMetadataSnapshot after = write(services, before, "types/app", "t1 app Renamed");
    ITypesStorage types = services.getTypesStorage();

    assertEquals(first, types.findTypeById(before, "t1"));
    assertEquals(second, types.findTypeById(after, "t1"));
    assertEquals(List.of(first), types.findTypesByName(before, Name.of("Thing"), null));
    assertEquals(List.of(), types.findTypesByName(after, Name.of("Thing"), null));
    assertEquals(Set.of(other), types.findTypesByIndex(before, TypeSet.NAMESPACE_INDEX, "lib", G5TypeSpec.class));
    // Only the types declared in the snapshot's types records are listed; the global spec that
    // cat/a uses is not among them.
    assertEquals(Set.of(first, other), Set.copyOf(types.getAllTypes(before, null)));
    // cat/a is stored once, at the first snapshot, and resolves with each snapshot's own type,
    // whichever snapshot a manager reads first.
    IRtMetadataResolver fresh = Stores.factory(info).getServices().getResolver();
    // The shared resolver reads before, then after; the fresh one below reads them in the reverse
    // order.
    assertEquals(List.of(first, G5Types.GLOBAL_SPECS.get(0)), services.getResolver().getRtMetadata(KEY_A, before).types());
    assertEquals(List.of(second, G5Types.GLOBAL_SPECS.get(0)), services.getResolver().getRtMetadata(KEY_A, after).types());
    assertEquals(List.of(second, G5Types.GLOBAL_SPECS.get(0)), fresh.getRtMetadata(KEY_A, after).types());
    assertEquals(List.of(first, G5Types.GLOBAL_SPECS.get(0)), fresh.getRtMetadata(KEY_A, before).types());
  }

  @Test
  void exportReadsEveryPathOnceAndImportsElsewhere() {
    // written keeps cat/a (now a2), cat/b and x and drops doc, so three records are exported.
    RtMetadataSnapshot imported = importRecords(services,
        List.of(record("cat/a", "a"), record("cat/b", "b"), record("doc", "d"), record("x", "x")));
    RtMetadataSnapshot written = write(services, imported, "doc", null, "cat/a", "a2");
    IRtMetadataServices elsewhere = Stores.factory(info).getServicesFor(newStore());
    IRtMetadataImporter importer = elsewhere.getImporterProvider().createImporter();
    List<String> paths = new ArrayList<>();

    MetadataReader reader = services.getExporter().getMetadataReader(written);
    // Each batch goes straight into an importer of another database, which builds the copy from
    // them.
    for (List<? extends MetadataRecord> batch; (batch = reader.readBatch(2)) != null; ) {
      batch.forEach(record -> paths.add(record.getPath()));
      // List.copyOf gives the wildcard-typed batch the element type MetadataRecord.
      importer.writeMetadata(List.copyOf(batch));
    }
    reader.close();
    // The second close must not throw.
    reader.close();
    RtMetadataSnapshot copy = importer.completeImport();

    // Sorted before comparing, so the check covers which paths came and that each came once, not
    // their order.
    assertEquals(List.of("cat/a", "cat/b", "x"), paths.stream().sorted().collect(Collectors.toList()));
    assertEquals(Map.of("cat/a", "a2", "cat/b", "b", "x", "x"), Stores.export(elsewhere.getExporter(), copy));
  }

  @Test
  void newestVersionOfAPathIsTheOneOfItsChain() {
    // The chain first, second, third changes cat/a to 2 and then cat/b to b4; branch splits off
    // first with only cat/b changed to b3.
    RtMetadataSnapshot first = importRecords(services, List.of(record("cat/a", "1"), record("cat/b", "b")));
    RtMetadataSnapshot second = write(services, first, "cat/a", "2");
    RtMetadataSnapshot branch = write(services, first, "cat/b", "b3");
    RtMetadataSnapshot third = write(services, second, "cat/b", "b4");

    IRtMetadataResolver resolver = services.getResolver();
    // Each snapshot is read after newer ones of other chains are cached.
    assertEquals("b4", resolver.getRtMetadata(new MetadataTypeKey<>(RtMetadataPath.of("cat", "b"), PlainRtMetadata.class), third).text());
    assertEquals("2", resolver.getRtMetadata(KEY_A, third).text());
    // branch stems from first, so it must see "1" for cat/a although "2" of the other chain was
    // already read through third.
    assertEquals("1", resolver.getRtMetadata(KEY_A, branch).text());
    assertEquals(Map.of("cat/a", "1", "cat/b", "b3"),
        texts(resolver.getObjectsTree(RtMetadataPath.of("cat"), PlainRtMetadata.class, branch)));
    // second and first are read last, after newer versions of their paths were read through third
    // and branch.
    assertEquals("2", resolver.getRtMetadata(KEY_A, second).text());
    assertEquals("1", resolver.getRtMetadata(KEY_A, first).text());
  }

  @Test
  void identicalContentReusesTheSnapshotKey() {
    RtMetadataSnapshot first = importRecords(services, List.of(record("cat/a", "a")));
    // Writing the same text yields a new snapshot object, yet both rows of mdd_snapshots carry the
    // same snapshot_key and the content row for cat/a is stored once.
    RtMetadataSnapshot same = write(services, first, "cat/a", "a");

    assertNotEquals(first, same);
    List<ITreeSqlRow> snapshots = Stores.selectAll(info, "mdd_snapshots", fields("snapshot_key"));
    assertEquals(2, snapshots.size());
    assertEquals(snapshots.get(0).getNumber("snapshot_key"), snapshots.get(1).getNumber("snapshot_key"));
    assertEquals(1, Stores.selectAll(info, "mdd_snapshot_content", field("path")).size());
  }

  @Test
  void writtenNullHidesAPathEverywhere() {
    RtMetadataSnapshot first = importRecords(services, List.of(record("cat/a", "a"), record("cat/b", "b")));
    // Removing cat/a must hide it from paths, children, tree and export alike; writing cat/a again
    // on top of removed brings it back with the new text.
    RtMetadataSnapshot removed = write(services, first, "cat/a", null);
    IRtMetadataResolver resolver = services.getResolver();

    assertEquals(paths("cat/b"), resolver.getAllPaths(removed));
    assertEquals(Set.of("b"), resolver.getChildNames(RtMetadataPath.of("cat"), removed));
    assertEquals(Map.of("cat/b", "b"), texts(resolver.getObjectsTree(RtMetadataPath.of("cat"), PlainRtMetadata.class, removed)));
    assertEquals(Map.of("cat/b", "b"), Stores.export(services.getExporter(), removed));
    assertEquals(Map.of("cat/a", "a2", "cat/b", "b"), Stores.export(services.getExporter(), write(services, removed, "cat/a", "a2")));
  }

  /** Another metadata class. */
  private static final class OtherMetadata implements IRtMetadata {
  }

  /**
   * Migrates a new database so the current tables exist before any services use it.
   */
  static IDatabaseConnectionInfo newStore() {
    IDatabaseConnectionInfo store = Stores.newDatabase();
    StorageMigrator.migrate(DATA_LAYER, store);
    return store;
  }

  /**
   * One batch, then completion inside the try, so the importer closes only after the snapshot is
   * made.
   */
  static RtMetadataSnapshot importRecords(IRtMetadataServices services, List<MetadataRecord> records) {
    try (IRtMetadataImporter importer = services.getImporterProvider().createImporter()) {
      importer.writeMetadata(records);
      return importer.completeImport();
    }
  }

  /** Paths and texts by turns; a null text removes its path. */
  static RtMetadataSnapshot write(IRtMetadataServices services, RtMetadataSnapshot snapshot, String... pathsAndTexts) {
    List<RtMetadataToWrite.Data> data = new ArrayList<>();
    // Takes two arguments per step, the path at i and the text at i + 1; an odd count throws
    // ArrayIndexOutOfBoundsException at the last path. For "cat/a", "a2", "doc", null it builds a
    // Data with a PlainRtMetadata for cat/a and a Data with null for doc.
    for (int i = 0; i < pathsAndTexts.length; i += 2) {
      data.add(new RtMetadataToWrite.Data(RtMetadataPath.deserializeFromString(pathsAndTexts[i]),
          pathsAndTexts[i + 1] == null ? null : new PlainRtMetadata(pathsAndTexts[i + 1])));
    }
    return services.getWriter().writeMetadata(snapshot, new RtMetadataToWrite(data));
  }

  static Map<String, String> texts(Collection<PathMetadataPair<PlainRtMetadata>> pairs) {
    Map<String, String> result = new TreeMap<>();
    pairs.forEach(pair -> result.put(pair.getPath().serializeToString(), pair.getMetadata().text()));
    // Equal sizes prove no path appears twice in pairs, which the map would otherwise hide.
    assertEquals(pairs.size(), result.size());
    return result;
  }

  /**
   * A set, so comparisons ignore order and duplicates.
   */
  static Set<RtMetadataPath> paths(String... paths) {
    return Arrays.stream(paths).map(RtMetadataPath::deserializeFromString).collect(Collectors.toSet());
  }
}
