/*
 * Reads runtime metadata entries for a snapshot from a database table in batches. The exporter
 * opens a new connection for each reader it hands out, and that reader then owns the connection.
 * On the first batch the reader starts a transaction if none is open, runs one ordered query and
 * keeps its row iterator. Later batches continue from that iterator, keeping only the newest
 * revision of each storage and path pair. Closing the reader releases the row set, rolls back any
 * transaction it began and closes the connection.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.legacy;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataEntry;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.dsl.ViewWithoutAlias;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataExporter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Implements {@link IRtMetadataExporter} to read the entries from a database.
 *
 */
public final class DbMetadataExporter implements IRtMetadataExporter {

  private final IG5DataLayer dataLayer;
  private final IDatabaseConnectionInfo connectionInfo;

  public DbMetadataExporter(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo) {
    this.dataLayer = dataLayer;
    this.connectionInfo = connectionInfo;
  }

  @Override
  public MetadataReader getMetadataReader(RtMetadataSnapshot snapshot) {
    // Each call opens a fresh connection that only the reader's close method releases, so every
    // reader obtained here must be closed.
    G5Preconditions.checkArgumentNotNull(snapshot);
    return new DbMetadataReader(snapshot, dataLayer.createConnection(
        connectionInfo,
        StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(RuntimeMetadataTable.table),
        FakeTreeSqlCache.INSTANCE
    ));
  }

  static final class DbMetadataReader implements MetadataReader {

    /** Revision to restrict query result. */
    private final long revision;
    /** Storage identifier to restrict query result. */
    private final List<String> storageIds;
    /** Tag to restrict query result. */
    private final String tag;

    /**
     * Database connection providing access to metadata entries.
     */
    private final ITreeSqlConnection connection;
    /** Entries result set. */
    private ITreeSqlRowSet rowSet;
    /** Entries result set iterator. */
    private Iterator<ITreeSqlRow> rowIterator;
    /** {@code true} if this reader started the transaction, {@code false}  otherwise. */
    private boolean transactionStarted = false;

    /**
     * These names must match both the named parameters in buildQuery and the keys passed to
     * HostParameterContainer in readBatch.
     */
    private static final String TAG_PARAM = "Tag";
    private static final String REVISION_PARAM = "Revision";
    private static final String STORAGE_IDS_PARAM = "StorageIds";

    /** Last key of the batch. */
    @Nullable
    private StorageKey lastKey;

    public DbMetadataReader(RtMetadataSnapshot snapshot, ITreeSqlConnection connection) {
      G5Preconditions.checkArgumentNotNull(snapshot);
      G5Preconditions.checkArgumentNotNull(connection);
      // The serialized snapshot is split into three colon-separated fields: storage id, tag and
      // revision. For example, "a:b:7" yields storage ids [a], tag b and revision 7. Fewer than
      // three fields throw ArrayIndexOutOfBoundsException, and a non-numeric third field throws
      // NumberFormatException.
      String[] snapshotData = snapshot.serializeToString().split(":");
      this.storageIds = List.of(snapshotData[0]);
      this.tag = snapshotData[1];
      this.revision = Long.parseLong(snapshotData[2]);
      this.connection = connection;
    }

    /**
     * Reads metadata entries from a database.
     *
     * @param maxBatchSize Maximum batch size to read at once (positive number).
     * @return List of metadata entries with non-null data
     *        or {@code null} if no data exist.
     */
    @Override
    @Nullable
    public List<MetadataEntry> readBatch(int maxBatchSize) {
      Preconditions.checkArgument(maxBatchSize > 0);

      final Map<StorageKey, MetadataEntry> batch = new HashMap<>(maxBatchSize);
      // The query runs on the first call only. A transaction is begun only when the connection has
      // none, and the flag records that close must end it.
      if (rowSet == null) {
        if (!connection.isTransactionStarted()) {
          connection.beginTransaction();
          this.transactionStarted = true;
        }
        rowSet = connection.executeQuery(buildQuery(), HostParameterContainer.of(
            TAG_PARAM, tag,
            REVISION_PARAM, revision,
            STORAGE_IDS_PARAM, storageIds
        ));
        rowIterator = rowSet.iterator();
      }
      while (rowIterator.hasNext()) {
        final ITreeSqlRow currentRow = rowIterator.next();
        final MetadataEntry entry = toEntry(currentRow);

        final StorageKey storageKey = new StorageKey(currentRow.getString("storageID"), entry.getPath());
        // Rows arrive sorted by storage id, path and descending revision, so the first row of a
        // key is its newest revision up to the snapshot, and later rows of that key are skipped.
        // lastKey handles the one key whose older revisions spill over into the next call after a
        // break.
        if (!batch.containsKey(storageKey) && !storageKey.equals(lastKey)) {
          batch.put(storageKey, entry);
        }
        // Take maxBatchSize 2 and rows (s,a,r3),(s,a,r1),(s,b,r2),(s,b,r1),(s,c,r1). The first
        // call keeps a and b and stops with lastKey (s,b). The second call skips (s,b,r1), keeps c
        // and runs out of rows. The third call finds nothing and returns null.
        if (batch.size() == maxBatchSize) {
          lastKey = storageKey;
          break;
        }
      }
      // Only exhausted rows give null. Because null-data entries are filtered out afterwards, a
      // non-null result can still be empty. A key whose newest revision has null data is dropped
      // rather than falling back to an older revision. The list follows HashMap order, not query
      // order.
      if (batch.isEmpty()) {
        return null;
      }
      return StreamSupport.stream(batch.values())
          .filter(e -> e.getData() != null)
          .collect(Collectors.toList());
    }

    @Override
    public void close() {
      // On an already closed connection this returns at once and leaves the row set untouched.
      // Otherwise the row set is closed before rollback and connection close.
      if (connection.isClosed()) {
        return;
      }
      if (rowSet != null) {
        rowSet.close();
      }
      // Only a transaction this reader began is rolled back. One the caller had already opened
      // stays with the caller.
      if (transactionStarted) {
        connection.rollback();
        this.transactionStarted = false;
      }
      connection.close();
    }

    private static MetadataEntry toEntry(ITreeSqlRow r) {
      final ByteString bytes = r.getBytesOrNull("mdData");
      // The path is parsed and serialized again, so the entry and its StorageKey carry
      // RtMetadataPath's serialized form rather than the raw column text.
      final RtMetadataPath path = RtMetadataPath.deserializeFromString(r.getString("path"));
      return new MetadataEntry(path.serializeToString(), bytes);
    }

    /**
     * Returns a query to obtain metadata entries of the given tag up to the given revision within the given storages,
     * ordered by storage identifier and path, and by descending revision.<br>
     * Parameters:<br>
     * {@link #TAG_PARAM} - edition tag;<br>
     * {@link #REVISION_PARAM} - maximum revision to search for entries in;<br>
     * {@link #STORAGE_IDS_PARAM} - storage identifiers.<br>
     *
     * @return Query AST.
     */
    private SelectStatement buildQuery() {
      // readBatch keeps the first row it sees for each key, so this ordering is what makes the
      // kept row the newest revision.
      return QueryConstruct.selectQuery(SelectList.select(
          RowsSourcePlaceHolder.t1().field("path").as("path"),
          RowsSourcePlaceHolder.t1().field("storageID").as("storageID"),
          RowsSourcePlaceHolder.t1().field("mdData").as("mdData")
          ),
          QueryConstruct.from(ViewWithoutAlias.view(RuntimeMetadataTable.table.getName()).as(RowsSourcePlaceHolder.t1())),
          QueryConstruct.where(RowsSourcePlaceHolder.t1().field("tag").eq(Expressions.namedParameter(TAG_PARAM))
              .and(RowsSourcePlaceHolder.t1().field("rev").ltOrEq(Expressions.namedParameter(REVISION_PARAM)))
              .and(RowsSourcePlaceHolder.t1().field("storageID").in(Expressions.namedParameter(STORAGE_IDS_PARAM)))
              )
          )
          .orderBy(RowsSourcePlaceHolder.t1().field("storageID").asc(),
              RowsSourcePlaceHolder.t1().field("path").asc(),
              RowsSourcePlaceHolder.t1().field("rev").desc()
              );
    }

    /**
     * Two rows with the same storage id and path compare equal, with null parts allowed; the batch
     * map and the lastKey check both rely on this equality.
     */
    private static final class StorageKey {
      private final String storageId;
      private final String path;

      private StorageKey(String storageId, String path) {
        this.storageId = storageId;
        this.path = path;
      }

      public String getStorageId() {
        return storageId;
      }

      public String getPath() {
        return path;
      }

      @Override
      public boolean equals(Object obj) {
        if (this == obj) {
          return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
          return false;
        }
        final StorageKey key = (StorageKey) obj;
        return Objects.equals(storageId, key.storageId)
            && Objects.equals(path, key.path);
      }

      @Override
      public int hashCode() {
        return Objects.hash(storageId, path);
      }
    }
  }
}
