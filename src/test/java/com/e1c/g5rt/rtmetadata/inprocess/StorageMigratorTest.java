/*
 * Checks StorageMigrator: migrate lays the current layout on an empty database, getStorageVersion
 * reads the version stored there, and upgrade turns stores of layouts 0 to 3 into the current one.
 * Migrated content is checked through a MetadataExporter over a MetadataRepository built directly,
 * without the factory. LEGACY_ROWS supplies old runtime metadata rows, and
 * assertLegacyRowsBecameSnapshots derives from them what each migrated snapshot must hold.
 * Failures are expected as DatabaseConnectionException when the database cannot be opened and as
 * RtMetadataStorageException when the store is in the wrong state.
 */
package com.e1c.g5rt.rtmetadata.inprocess;

import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fields;
import static com.e1c.g5rt.rtmetadata.inprocess.Stores.DATA_LAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshotImpl;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.rtmetadata.inprocess.internal.MetadataExporter;
import com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.RuntimeMetadataTable;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataRepository;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.SnapshotStorageSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class StorageMigratorTest {

  /** Two storages, two tags, revisions 1 to 3; b is written without data in st1:main:2. */
  private static final List<Object[]> LEGACY_ROWS = List.of(
      new Object[] {"st1", "main", 1, "a", "a1"},
      new Object[] {"st1", "main", 1, "b", "b1"},
      new Object[] {"st1", "main", 2, "a/x", "ax2"},
      new Object[] {"st1", "main", 2, "b", null},
      new Object[] {"st1", "main", 3, "a", "a3"},
      new Object[] {"st1", "dev", 2, "a", "dev-a2"},
      new Object[] {"st2", "main", 1, "a", "st2-a1"},
      new Object[] {"st2", "main", 3, "c", "st2-c3"});

  @Test
  void migrateCreatesCurrentStore() {
    IDatabaseConnectionInfo info = Stores.newDatabase();
    StorageMigrator.migrate(DATA_LAYER, info);

    for (String table : List.of("mdd_storage_version", "mdd_max_snapshot_number", "mdd_snapshots",
        "mdd_snapshot_chain", "mdd_snapshot_content", "mdd_metadata")) {
      assertTrue(DATA_LAYER.tableExists(info, table), table);
    }
    // A fresh store has a single counter row, starting at 0.
    List<ITreeSqlRow> counter = Stores.selectAll(info, "mdd_max_snapshot_number", field("max_snapshot_key"));
    assertEquals(1, counter.size());
    assertEquals(0, counter.get(0).getNumber("max_snapshot_key").intValue());
    // The current version is 4.
    assertEquals(4, StorageMigrator.getStorageVersion(DATA_LAYER, DATA_LAYER, info));
    assertEquals(StorageMigrator.getCurrentVersion(), StorageMigrator.getStorageVersion(DATA_LAYER, DATA_LAYER, info));
  }

  @Test
  void storageVersionIsZeroWithoutVersionTableAndFailsOnEmptyOne() {
    IDatabaseConnectionInfo info = Stores.newDatabase();
    // A database without the version table counts as version 0.
    assertEquals(0, StorageMigrator.getStorageVersion(DATA_LAYER, DATA_LAYER, info));

    // Creating the version view without a row makes the version unreadable, which must fail rather
    // than count as 0.
    DATA_LAYER.simpleMigrate(info, List.of(), List.of(SnapshotStorageSchema.STORAGE_VERSION_VIEW));
    assertThrows(RtMetadataStorageException.class,
        () -> StorageMigrator.getStorageVersion(DATA_LAYER, DATA_LAYER, info));
  }

  @Test
  void upgradeOfVersion0Or1MakesSnapshotsOfEveryRevision() {
    for (int version = 0; version <= 1; version++) {
      IDatabaseConnectionInfo info = Stores.newDatabase();
      Stores.layRuntimeMetadata(info, version, LEGACY_ROWS);

      StorageMigrator.upgrade(DATA_LAYER, DATA_LAYER, info);

      assertLegacyRowsBecameSnapshots(info);
    }
  }

  @Test
  void upgradeOfVersion2SeedsCounterAndFillsFirstSegment() {
    IDatabaseConnectionInfo info = Stores.newDatabase();
    // Snapshot key "old" with counter value 7 and three paths, one of them three segments deep.
    Stores.layVersion2(info, "old", 7, Map.of("cat/one", "1", "cat/two/deep", "2", "doc", "3"));

    StorageMigrator.upgrade(DATA_LAYER, DATA_LAYER, info);

    assertEquals(4, StorageMigrator.getStorageVersion(DATA_LAYER, DATA_LAYER, info));
    // The counter keeps the value laid in the old store.
    assertEquals(7, Stores.selectAll(info, "mdd_max_snapshot_number", field("max_snapshot_key")).get(0)
        .getNumber("max_snapshot_key").intValue());
    List<ITreeSqlRow> content = Stores.selectAll(info, "mdd_snapshot_content", fields("path", "first_segment"));
    assertEquals(3, content.size());
    for (ITreeSqlRow row : content) {
      // Each content row's first_segment must equal its path's first segment, such as cat for
      // cat/two/deep.
      assertEquals(RtMetadataPath.deserializeFromString(row.getString("path")).getSegment(0),
          row.getString("first_segment"));
    }
    // Built on the current version so the export reads the migrated tables directly.
    MetadataRepository repository = new MetadataRepository(DATA_LAYER, info, StorageMigrator.CURRENT_VERSION);
    assertEquals(Map.of("cat/one", "1", "cat/two/deep", "2", "doc", "3"),
        Stores.export(new MetadataExporter(repository), new RtMetadataSnapshotImpl("old")));
  }

  @Test
  void upgradeOfVersion2WithoutSnapshotsGoesTheLegacyWay() {
    IDatabaseConnectionInfo info = Stores.newDatabase();
    // Layout 2 laid as a runtime metadata table without snapshot tables must migrate just like
    // layouts 0 and 1.
    Stores.layRuntimeMetadata(info, 2, LEGACY_ROWS);

    StorageMigrator.upgrade(DATA_LAYER, DATA_LAYER, info);

    assertLegacyRowsBecameSnapshots(info);
  }

  @Test
  void upgradeOfVersion3OnlyRewritesTheVersion() {
    IDatabaseConnectionInfo info = Stores.newDatabase();
    StorageMigrator.migrate(DATA_LAYER, info);
    IRtMetadataServices services = Stores.factory(info).getServices();
    // One write from EMPTY_SNAPSHOT moves the counter to 1.
    RtMetadataSnapshot snapshot = RtMetadataServicesFactoryTest.write(services, RtMetadataSnapshot.EMPTY_SNAPSHOT, "a", "a");
    // Dropping the version view, creating it again empty and inserting 3 makes the current store
    // look like layout 3.
    DATA_LAYER.simpleMigrate(info, List.of(SnapshotStorageSchema.STORAGE_VERSION_VIEW), List.of());
    DATA_LAYER.simpleMigrate(info, List.of(), List.of(SnapshotStorageSchema.STORAGE_VERSION_VIEW));
    Stores.insertRows(info, "mdd_storage_version", List.of("version"), List.<Object[]>of(new Object[] {3}));

    // Only the version row may change: the counter stays at 1 and the snapshot written before
    // still exports its content.
    StorageMigrator.upgrade(DATA_LAYER, DATA_LAYER, info);

    assertEquals(4, StorageMigrator.getStorageVersion(DATA_LAYER, DATA_LAYER, info));
    assertEquals(1, Stores.selectAll(info, "mdd_max_snapshot_number", field("max_snapshot_key")).get(0)
        .getNumber("max_snapshot_key").intValue());
    assertEquals(Map.of("a", "a"), Stores.export(services.getExporter(), snapshot));
  }

  @Test
  void failuresSurfaceAsConnectionOrStorageErrors() {
    // IFEXISTS=TRUE makes H2 refuse to create the missing database, so opening fails.
    IDatabaseConnectionInfo missing = IDatabaseConnectionInfo.of("jdbc:h2:./target/no-such-dir/db;IFEXISTS=TRUE");
    assertThrows(DatabaseConnectionException.class, () -> StorageMigrator.migrate(DATA_LAYER, missing));
    assertThrows(DatabaseConnectionException.class,
        () -> StorageMigrator.getStorageVersion(DATA_LAYER, DATA_LAYER, missing));

    IDatabaseConnectionInfo info = Stores.newDatabase();
    StorageMigrator.migrate(DATA_LAYER, info);
    // Migrating a store that already has the current layout is refused.
    assertThrows(RtMetadataStorageException.class, () -> StorageMigrator.migrate(DATA_LAYER, info));
  }

  /**
   * Every storageID:tag:rev of LEGACY_ROWS is a snapshot whose content is the newest row of each
   * path at or below rev, of that storage and tag, a row without data hiding its path.
   */
  private static void assertLegacyRowsBecameSnapshots(IDatabaseConnectionInfo info) {
    assertEquals(4, StorageMigrator.getStorageVersion(DATA_LAYER, DATA_LAYER, info));
    // The old runtime metadata table is gone once its rows are migrated.
    assertFalse(DATA_LAYER.tableExists(info, RuntimeMetadataTable.table.getName()));
    MetadataExporter exporter = new MetadataExporter(
        new MetadataRepository(DATA_LAYER, info, StorageMigrator.CURRENT_VERSION));
    List<String> revisions = new ArrayList<>();
    for (Object[] row : LEGACY_ROWS) {
      // Keys storage:tag:revision, kept in first-seen order.
      String revision = row[0] + ":" + row[1] + ":" + row[2];
      if (!revisions.contains(revision)) {
        revisions.add(revision);
      }
    }
    // st1:main:1, 2 and 3, st1:dev:2, and st2:main:1 and 3.
    assertEquals(6, revisions.size());
    for (String revision : revisions) {
      String[] key = revision.split(":");
      Map<String, String> expected = new TreeMap<>();
      for (Object[] row : LEGACY_ROWS) {
        // Rows of each path come in LEGACY_ROWS by rising revision, so a later put keeps the
        // newest row at or below the revision; for st1:main:2 the map gets a=a1, b=b1, a/x=ax2,
        // then b=null.
        if (row[0].equals(key[0]) && row[1].equals(key[1]) && (int) row[2] <= Integer.parseInt(key[2])) {
          expected.put((String) row[3], (String) row[4]);
        }
      }
      // Rows without data are dropped only after the newest row is chosen, so st1:main:2 expects
      // a=a1 and a/x=ax2 and no b.
      expected.values().removeIf(Objects::isNull);
      assertEquals(expected, Stores.export(exporter,
          RtMetadataSnapshotImpl.fromLegacy(key[0], key[1], Integer.parseInt(key[2]))), revision);
    }
  }
}
