/*
 * Builds H2 in-memory databases in the table layouts the runtime metadata module reads, and
 * converts between text and plain metadata bytes so tests can state content as strings. Each
 * newDatabase call gives a fresh database. layRuntimeMetadata and layVersion2 first create the
 * tables through DATA_LAYER.simpleMigrate and then fill them through insertRows, which opens and
 * closes its own connection on every call. factory passes the same data layer and FORMAT to the
 * module. export reads a snapshot back and strips each record's types line, giving a path-to-text
 * map.
 */
package com.e1c.g5rt.rtmetadata.inprocess;

import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.parameters;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.SelectList.select;

import com.e1c.g5.datalayer.H2DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataRecord;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PlainRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataExporter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.PlainMetadataFormat;
import com.e1c.g5rt.appengine.core.rtmetadata.types.StoredTypesResolver;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.rtmetadata.inprocess.internal.DigestUtils;
import com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.RuntimeMetadataTable;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.MddStorageSchema;
import com.e1c.g5rt.rtmetadata.inprocess.internal.repository.SnapshotStorageSchema;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.G5Types;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Test databases laid out as the platform lays them, and the stand-ins it hands the module. */
final class Stores {

  /**
   * The one data layer behind the schema setup, connect and factory, so tables laid here are what
   * the module's services see.
   */
  static final H2DataLayer DATA_LAYER = new H2DataLayer();
  static final PlainMetadataFormat FORMAT = new PlainMetadataFormat();

  /**
   * Numbers database names so each test gets its own store: the first call names "store1", the
   * next "store2"; being atomic, concurrent calls never get the same name.
   */
  private static final AtomicInteger DATABASES = new AtomicInteger();

  private Stores() {
  }

  static IDatabaseConnectionInfo newDatabase() {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes; without it
    // the tables laid by one insertRows connection would be gone before the next connects.
    return IDatabaseConnectionInfo.of("jdbc:h2:mem:store" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
  }

  static RtMetadataServicesFactory factory(IDatabaseConnectionInfo defaultConnection) {
    // The same FORMAT instance fills both format arguments, so bytes written through the factory's
    // services use the format that bytes() and text() assume.
    return new RtMetadataServicesFactory(DATA_LAYER, defaultConnection, FORMAT, FORMAT, G5Types.GLOBAL_SPECS,
        new StoredTypesResolver());
  }

  static ByteString bytes(String text, G5TypeSpec... types) {
    // The header line lists each type's unique id, so bytes("x") with no types is "@types" then a
    // newline then "x".
    return FORMAT.serialize(new PlainRtMetadata(text, types));
  }

  /** The text of plain metadata bytes, without their types line. */
  static String text(ByteString bytes) {
    String serialized = new String(bytes.asUnsafeByteArray(), StandardCharsets.UTF_8);
    // Keeps what follows the first newline: "@types a\nhello" gives "hello"; with no newline
    // indexOf gives -1 and the whole string comes back.
    return serialized.substring(serialized.indexOf('\n') + 1);
  }

  static MetadataRecord record(String path, String text, G5TypeSpec... types) {
    return new MetadataRecord(path, bytes(text, types));
  }

  /** Runs the statement once for each row of values, on the given columns. */
  static void insertRows(IDatabaseConnectionInfo info, String table, List<String> columns, List<Object[]> rows) {
    List<HostParameterContainer> parameters = new ArrayList<>();
    for (Object[] row : rows) {
      // Interleaves names and values as the container expects: columns [id, name] and row {1, "x"}
      // give [id, 1, name, "x"].
      Object[] namesAndValues = new Object[row.length * 2];
      for (int i = 0; i < row.length; i++) {
        namesAndValues[2 * i] = columns.get(i);
        namesAndValues[2 * i + 1] = row[i];
      }
      parameters.add(HostParameterContainer.of(namesAndValues));
    }
    try (ITreeSqlConnection connection = connect(info)) {
      // One insert with a named parameter per column, run as a batch with one parameter container
      // per row.
      connection.executeDmlBatch(
          insert(into(table), columns(columns.toArray()), parameters(columns.toArray(String[]::new))), parameters);
    }
  }

  static List<ITreeSqlRow> selectAll(IDatabaseConnectionInfo info, String table, IExpression... fields) {
    // Rows are copied into a list inside the try, before the row set and connection close.
    try (ITreeSqlConnection connection = connect(info);
        ITreeSqlRowSet rows = connection.executeQuery(selectQuery(select(fields), from(table)),
            TreeSqlExecuteOptions.NO_CURSOR)) {
      List<ITreeSqlRow> result = new ArrayList<>();
      rows.forEach(result::add);
      return result;
    }
  }

  /**
   * A runtime_metadata store: rows of storageID, tag, rev, path and mdData text (null: no data);
   * from version 1 on, mdd_storage_version holds the version.
   */
  static void layRuntimeMetadata(IDatabaseConnectionInfo info, int version, List<Object[]> rows) {
    // The runtime_metadata table is always created; version 0 lays no version view and no version
    // row.
    DATA_LAYER.simpleMigrate(info, List.of(), List.of(RuntimeMetadataTable.table));
    if (version > 0) {
      DATA_LAYER.simpleMigrate(info, List.of(), List.of(SnapshotStorageSchema.STORAGE_VERSION_VIEW));
      insertRows(info, "mdd_storage_version", List.of("version"), List.<Object[]>of(new Object[] {version}));
    }
    List<Object[]> converted = new ArrayList<>();
    for (Object[] row : rows) {
      // The first four values go in as given, while mdData text becomes plain bytes with no types;
      // null stays null and stores no data.
      converted.add(new Object[] {row[0], row[1], row[2], row[3], row[4] == null ? null : bytes((String) row[4])});
    }
    insertRows(info, "runtime_metadata", List.of("storageID", "tag", "rev", "path", "mdData"), converted);
  }

  /** A version 2 store with one snapshot of the given path -> text content, its key given. */
  static void layVersion2(IDatabaseConnectionInfo info, String snapshotId, int key, Map<String, String> content) {
    DATA_LAYER.simpleMigrate(info, List.of(), MddStorageSchema.ALL_VIEWS);
    insertRows(info, "mdd_storage_version", List.of("version"), List.<Object[]>of(new Object[] {2}));
    // snapshot_hash is a fixed 32-byte value, not derived from the content laid below.
    insertRows(info, "mdd_snapshots", List.of("snapshot_unique_id", "snapshot_key", "snapshot_hash"),
        List.<Object[]>of(new Object[] {snapshotId, key, ByteString.wrap(new byte[32])}));
    List<Object[]> rows = new ArrayList<>();
    List<Object[]> blobs = new ArrayList<>();
    content.forEach((path, text) -> {
      ByteString data = bytes(text);
      byte[] hash = DigestUtils.newMessageDigest().digest(data.asUnsafeByteArray());
      // The content row's hash is the key as a 4-byte big-endian int followed by the digest, in a
      // buffer of CONTENT_HASH_SIZE bytes; key 7 starts 00 00 00 07. A digest longer than the
      // remaining space throws BufferOverflowException, and a shorter one leaves trailing zero
      // bytes.
      byte[] prefixed = ByteBuffer.allocate(MddStorageSchema.CONTENT_HASH_SIZE).putInt(key).put(hash).array();
      rows.add(new Object[] {path, key, ByteString.wrap(prefixed)});
      // mdd_metadata is keyed by the bare digest, so two paths with the same text give two blob
      // rows with the same metadata_hash.
      blobs.add(new Object[] {ByteString.wrap(hash), data});
    });
    insertRows(info, "mdd_snapshot_content", List.of("path", "snapshot_key", "metadata_hash"), rows);
    insertRows(info, "mdd_metadata", List.of("metadata_hash", "data"), blobs);
  }

  /** Every path of a snapshot with its data as text, read through an exporter. */
  static Map<String, String> export(IRtMetadataExporter exporter, RtMetadataSnapshot snapshot) {
    // Sorted by path string; a later record with a path already seen replaces the earlier text.
    Map<String, String> content = new TreeMap<>();
    try (MetadataReader reader = exporter.getMetadataReader(snapshot)) {
      // Asks the reader for batches of two until it returns null; the reader is closed by the try
      // even if a read throws.
      for (Collection<? extends MetadataRecord> batch; (batch = reader.readBatch(2)) != null; ) {
        // Each record's getHash bytes are read as plain metadata text, minus their types line.
        batch.forEach(record -> content.put(record.getPath(), text(record.getHash())));
      }
    }
    return content;
  }

  private static ITreeSqlConnection connect(IDatabaseConnectionInfo info) {
    // Every helper connection uses empty derivative dependencies and the fake cache.
    return DATA_LAYER.createConnection(info,
        StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(List.of()), FakeTreeSqlCache.INSTANCE);
  }
}
