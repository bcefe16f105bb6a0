/*
 * Creates, versions and upgrades the database tables that hold runtime metadata snapshots, keeping
 * the layout number in mdd_storage_version. migrate builds a fresh storage, seeds the snapshot
 * counter and stamps CURRENT_VERSION. upgrade reads the stored number through getStorageVersion
 * and migrates the schema from the views that version had to the current ones. It then either
 * copies rows of the legacy runtime metadata table into snapshots or backfills the counter and the
 * first_segment column, and finally stamps CURRENT_VERSION. migrate, upgrade and getStorageVersion
 * run their work inside callGuarded, so other exceptions surface as RtMetadataStorageException.
 */
package com.e1c.g5rt.rtmetadata.inprocess;

import static com.e1c.g5.treesql.dsl.Expressions.maximum;
import static com.e1c.g5.treesql.dsl.Expressions.namedParameter;
import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.delete;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fieldValue;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fields;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.set;
import static com.e1c.g5.treesql.dsl.QueryConstruct.target;
import static com.e1c.g5.treesql.dsl.QueryConstruct.update;
import static com.e1c.g5.treesql.dsl.QueryConstruct.values;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;
import static com.e1c.g5.treesql.dsl.SelectList.select;

import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshotImpl;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.rtmetadata.inprocess.internal.DigestUtils;
import com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.RuntimeMetadataTable;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MddStorageSchema;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MetadataRepository;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.NamedHash;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.SnapshotStorageSchema;
import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.e1c.g5rt.utils.common.collections.Pair;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StorageMigrator {
  private static final Logger LOGGER = LoggerFactory.getLogger(StorageMigrator.class);

  public static final int VERSION_0 = 0;
  public static final int VERSION_1 = 1;
  public static final int VERSION_2 = 2;
  public static final int VERSION_3 = 3;
  public static final int VERSION_4 = 4;

  /**
   * Raising this changes the version written by writeStorageVersion and the repository layout that
   * RtMetadataServicesFactory and migrateLegacySnapshots build.
   */
  public static final int CURRENT_VERSION = VERSION_4;

  /**
   * Connection dependencies covering only the storage version view, enough for reading and
   * rewriting mdd_storage_version without the snapshot tables.
   */
  private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
      StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
          SnapshotStorageSchema.STORAGE_VERSION_VIEW);

  public static void migrate(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo) {
    runGuarded(
        () -> {
          // An empty source list migrates from nothing to every snapshot view; the tables must
          // exist before the counter row and the version are written below.
          dataLayer.simpleMigrate(
              connectionInfo, Collections.emptyList(), SnapshotStorageSchema.ALL_VIEWS);

          initMaxSnapshotNumber(dataLayer, connectionInfo);

          writeStorageVersion(dataLayer, connectionInfo);
        });
  }

  public static int getCurrentVersion() {
    return CURRENT_VERSION;
  }

  public static int getStorageVersion(
      IG5DataLayer dataLayer,
      IDatabaseConnectionsManager connectionsManager,
      IDatabaseConnectionInfo connectionInfo) {
    return callGuarded(
        () -> {
          var intro = connectionsManager.getDataSource(connectionInfo).getIntrospection();

          // A storage without the version table counts as version 0, the oldest layout that
          // upgrade handles.
          if (!intro.tableExists(SqlIdentifier.name("mdd_storage_version"))) {
            return VERSION_0;
          }

          try (ITreeSqlConnection connection =
                  dataLayer.createConnection(
                      connectionInfo, DEPENDENCIES, FakeTreeSqlCache.INSTANCE);
              ITreeSqlRowSet rowSet =
                  connection.executeQuery(
                      selectQuery(
                          select(field(SnapshotStorageSchema.VERSION_NAME)),
                          from("mdd_storage_version")))) {

            // Only the first row is read; an empty table makes next() throw
            // NoSuchElementException, which callGuarded wraps in RtMetadataStorageException.
            return rowSet
                .iterator()
                .next()
                .getNumber(SnapshotStorageSchema.VERSION_NAME.getNamePlain())
                .intValue();
          }
        });
  }

  /**
   * Inserts the snapshot counter row with max_snapshot_key 0 under the undefined key value;
   * upgrade inserts the same row with a computed maximum when snapshots already exist.
   */
  private static void initMaxSnapshotNumber(
      IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo) {
    try (ITreeSqlConnection connection =
        dataLayer.createConnection(
            connectionInfo, SnapshotStorageSchema.DERIVATIVE_DEPENDENCIES, FakeTreeSqlCache.INSTANCE)) {

      connection.executeDml(
          insert(
              into("mdd_max_snapshot_number"),
              columns("key_column", "max_snapshot_key"),
              values(UndefinedG5Type.VALUE_INSTANCE, 0)));
    }
  }

  private static void writeStorageVersion(
      IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo) {

    try (ITreeSqlConnection connection =
        dataLayer.createConnection(connectionInfo, DEPENDENCIES, FakeTreeSqlCache.INSTANCE)) {
      connection.beginTransaction();

      // Deleting every row (no condition) before inserting keeps a single version row, which
      // getStorageVersion reads back as the first row.
      connection.executeDml(delete("mdd_storage_version", null));

      connection.executeDml(
          insert(
              into("mdd_storage_version"),
              columns(SnapshotStorageSchema.VERSION_NAME),
              values(CURRENT_VERSION)));

      connection.commit();
    }
  }

  /**
   * The stored version is read before the guarded block, so a missing version table yields version
   * 0 and the branch below picks the matching old layout.
   */
  public static void upgrade(
      IG5DataLayer dataLayer,
      IDatabaseConnectionsManager connectionsManager,
      IDatabaseConnectionInfo connectionInfo) {
    int storageVersion = getStorageVersion(dataLayer, connectionsManager, connectionInfo);

    runGuarded(
        () -> {
          boolean needsLegacySnapshotsMigration = false;

          ImmutableList<ITableView> fromTables;

          // Version 0 had no snapshot views and version 1 only the version view, so both start
          // from that set and need the legacy rows copied.
          if (storageVersion == VERSION_0) {
            needsLegacySnapshotsMigration = true;

            fromTables = ImmutableList.of();
          } else if (storageVersion == VERSION_1) {
            needsLegacySnapshotsMigration = true;

            fromTables = ImmutableList.of(SnapshotStorageSchema.STORAGE_VERSION_VIEW);
          } else if (storageVersion == VERSION_2) {

            // Version 2 has two layouts told apart by mdd_snapshots: with it the old snapshot
            // views are migrated as they are, without it the legacy rows still have to be copied.
            if (snapshotTableExists(dataLayer, connectionInfo)) {
              fromTables = MddStorageSchema.ALL_VIEWS;
            } else {
              fromTables = ImmutableList.of(SnapshotStorageSchema.STORAGE_VERSION_VIEW);
              needsLegacySnapshotsMigration = true;
            }

          } else {
            // Version 3, 4 and any higher number are treated as already having every current view,
            // so no data step runs below.
            fromTables = SnapshotStorageSchema.ALL_VIEWS;
          }

          // Only version 0 storage is migrated with the conversion that keeps database integer
          // types for numeric values.
          dataLayer.simpleMigrate(
              connectionInfo,
              fromTables,
              SnapshotStorageSchema.ALL_VIEWS,
              storageVersion == VERSION_0
                  ? IDBMSSpecificConversionsProvider.Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES
                  : IDBMSSpecificConversionsProvider.Version.ACTUAL);

          if (needsLegacySnapshotsMigration) {
            migrateLegacySnapshots(dataLayer, connectionInfo);

          } else if (storageVersion < VERSION_3) {

            // Reached only for version 2 with mdd_snapshots present: the counter table and the
            // first_segment column are new there, so both are filled from existing rows.
            try (ITreeSqlConnection connection =
                dataLayer.createConnection(
                    connectionInfo,
                    SnapshotStorageSchema.DERIVATIVE_DEPENDENCIES,
                    FakeTreeSqlCache.INSTANCE)) {

              // Stays 0 when mdd_snapshots is empty, since MAX then yields null; with keys 1, 5
              // and 7 the counter row gets 7.
              int maxSnapshotNumber = 0;

              try (ITreeSqlRowSet rowSet =
                  connection.executeQuery(
                      selectQuery(
                          select(
                              maximum(field("snapshot_key")).as("max_snapshot_key")
                          ),
                          from("mdd_snapshots")))) {

                Iterator<ITreeSqlRow> iterator = rowSet.iterator();
                if (iterator.hasNext()) {
                  BigDecimal maxNumberDecimal =
                      iterator.next().getNumberOrNull("max_snapshot_key");

                  if (maxNumberDecimal != null) {
                    maxSnapshotNumber = maxNumberDecimal.intValue();
                  }
                }
              }

              connection.executeDml(
                  insert(
                      into("mdd_max_snapshot_number"),
                      columns("key_column", "max_snapshot_key"),
                      values(UndefinedG5Type.VALUE_INSTANCE, maxSnapshotNumber)));

              try (ITreeSqlRowSet rowSet =
                  connection.executeQuery(
                      selectQuery(select(fields("snapshot_key", "path")), from("mdd_snapshot_content")))) {

                // Each content row gets first_segment set to segment 0 of its deserialized path,
                // matched by snapshot_key and path; all parameter sets are collected into one list
                // before the single batch call.
                connection.executeDmlBatch(
                    update(
                        target("mdd_snapshot_content"),
                        set(
                            fieldValue("first_segment", namedParameter("first_segment"))),
                        where(
                            field("snapshot_key")
                                .eq(namedParameter("snapshot_key"))
                                .and(field("path").eq(namedParameter("path"))))),
                    StreamSupport.stream(rowSet.spliterator(), false)
                        .map(row -> new Pair<>(row.getNumber("snapshot_key"), row.getString("path")))
                        .map(
                            pair ->
                                HostParameterContainer.of(
                                    "first_segment",
                                    RtMetadataPath.deserializeFromString(pair.getSecond()).getSegment(0),
                                    "snapshot_key",
                                    pair.getFirst(),
                                    "path", pair.getSecond()))
                        .collect(Collectors.toList()));
              }
            }
          }

          // Runs on every branch, so after a successful upgrade getStorageVersion returns
          // CURRENT_VERSION.
          writeStorageVersion(dataLayer, connectionInfo);
        });
  }

  /**
   * Package-visible so RtMetadataServicesFactory decides the version 2 layout with the same table
   * check as upgrade.
   */
  static boolean snapshotTableExists(
      IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo) {
    return dataLayer.tableExists(connectionInfo, "mdd_snapshots");
  }

  /**
   * Copies the legacy runtime metadata table into snapshots, one per storageID, tag and rev group,
   * and afterwards migrates the schema from that table to an empty view set.
   */
  private static void migrateLegacySnapshots(
      IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo) {
    // init max snapshot number
    initMaxSnapshotNumber(dataLayer, connectionInfo);

    // save snapshots
    MetadataRepository repository =
        new MetadataRepository(dataLayer, connectionInfo, CURRENT_VERSION);
    // Sorting by storageID, tag and rev keeps each group's rows adjacent, which the change
    // detection in the loop depends on.
    try (ITreeSqlConnection connection =
            dataLayer.createConnection(
                connectionInfo,
                StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
                    RuntimeMetadataTable.table),
                FakeTreeSqlCache.INSTANCE);
        ITreeSqlRowSet runtimeMetadataRows =
            connection.executeQuery(
                selectQuery(
                        select(fields("storageID", "tag", "rev", "path", "mdData")),
                        from(RuntimeMetadataTable.table.getName()))
                    .orderBy(fields("storageID", "tag", "rev")))) {

      List<NamedHash> namedHashes = new ArrayList<>();
      HashMap<ByteString, ByteString> contents = new HashMap<>();
      String prevStorageId = null;
      String prevTag = null;
      int prevRev = 0;
      // Chain of the snapshot this group builds on; empty means the group starts its own chain.
      int[] mainSnapshotPath = new int[0];

      MessageDigest md = DigestUtils.newMessageDigest();

      for (ITreeSqlRow row : runtimeMetadataRows) {
        String storageId = row.getString("storageID");
        String tag = row.getString("tag");
        // intValueExact throws ArithmeticException for a fractional or out-of-range rev, which
        // callGuarded wraps.
        int rev = row.getNumber("rev").intValueExact();

        // A change of any key means the previous group is complete; the null check skips this on
        // the first row. Example: rows (A,t,1), (A,t,1), (A,t,2), (B,t,1) save (A,t,1) when rev
        // changes and chain (A,t,2) onto it, then save (A,t,2) when storageID changes and reset
        // the chain, leaving (B,t,1) for after the loop.
        if (prevStorageId != null
            && (!prevStorageId.equals(storageId)
                || !prevTag.equals(tag)
                || prevRev != rev)) {

          RtMetadataSnapshot resultSnapshot =
              repository.saveSnapshotNamed(
                  RtMetadataSnapshotImpl.fromLegacy(prevStorageId, prevTag, prevRev)
                      .serializeToString(),
                  mainSnapshotPath,
                  namedHashes,
                  contents);

          // Only a new rev of the same storageID and tag continues the chain, taken from the
          // snapshot just saved.
          if (prevStorageId.equals(storageId) && prevTag.equals(tag)) {
            var snapshotPath =
                repository.findSnapshot((RtMetadataSnapshotImpl) resultSnapshot);
            mainSnapshotPath = snapshotPath.getSnapshotChain();
          } else {
            mainSnapshotPath = new int[0];
          }

          // New collections rather than clear(), so the ones passed to saveSnapshotNamed are left
          // as they were.
          namedHashes = new ArrayList<>();
          contents = new HashMap<>();
        }
        prevStorageId = storageId;
        prevTag = tag;
        prevRev = rev;

        String path = row.getString("path");
        ByteString mdData = row.getBytesOrNull("mdData");
        if (mdData != null) {
          // digest() resets the digest, so each row's hash covers only its own mdData even though
          // md is reused; identical data in one group shares one contents entry.
          md.update(mdData.asUnsafeByteArray());
          ByteString mdHash = ByteString.wrap(md.digest());
          contents.put(mdHash, mdData);
          namedHashes.add(new NamedHash(path, mdHash));

        } else {
          // Rows without data still keep their path, recorded under EMPTY_HASH.
          namedHashes.add(new NamedHash(path, DigestUtils.EMPTY_HASH));
        }
      }
      // Saves the last group, which the loop never closes; an empty legacy table saves nothing.
      if (!namedHashes.isEmpty()) {
        repository.saveSnapshotNamed(
            RtMetadataSnapshotImpl.fromLegacy(prevStorageId, prevTag, prevRev).serializeToString(),
            mainSnapshotPath,
            namedHashes,
            contents);
      }
    }

    // Runs only after every group is saved, moving the schema from the legacy table to no views.
    dataLayer.simpleMigrate(
        connectionInfo, ImmutableList.of(RuntimeMetadataTable.table), Collections.emptyList());
  }

  /**
   * Adapts a Runnable to callGuarded by returning null.
   */
  private static void runGuarded(Runnable runnable) {
    callGuarded(
        () -> {
          runnable.run();
          return null;
        });
  }

  /**
   * DatabaseConnectionException passes through unlogged and unwrapped; any other Exception is
   * logged at warn level and rethrown as RtMetadataStorageException, while Errors are not caught.
   */
  private static <T> T callGuarded(Supplier<T> supplier) {
    try {
      return supplier.get();
    } catch (DatabaseConnectionException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.warn("RtMetadata storage error", e);
      throw new RtMetadataStorageException(e);
    }
  }
}
