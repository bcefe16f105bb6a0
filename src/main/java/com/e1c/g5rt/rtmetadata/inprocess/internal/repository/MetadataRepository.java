/*
 * Stores and reads metadata snapshots in a database reached through TreeSQL connections, opening a
 * new connection for each operation. Rows in mdd_snapshot_content hold a path, its first segment
 * and a stored hash that begins with the writing snapshot's key. A snapshot is resolved by
 * querying its whole chain of keys and, per path, keeping the maximum key and stored hash. Blobs
 * live in mdd_metadata keyed by entry hash and are added only when absent, through a temp table.
 * Writing needs format VERSION_4: a key is reserved in mdd_max_snapshot_number, blobs and content
 * are written, then insertSnapshot hashes the resolved content and either reuses an existing key
 * with an equal hash or records the new chain. Reading starts with findSnapshot, whose
 * SnapshotInfo chain drives findEntries, listPaths and the cursor.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.repository;

import com._1c.dmf.common.DatabaseType;
import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.TypeDomain;
import com.e1c.g5.datalayer.views.impl.TempTableRegularFieldData;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataRecord;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.IExpressionDslAdditions;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5.treesql.execution.TreeSqlUniquenessViolationException;
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheForStorageProvider;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataImporter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshotImpl;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.rtmetadata.inprocess.StorageMigrator;
import com.e1c.g5rt.rtmetadata.inprocess.internal.DigestUtils;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

import static com.e1c.g5.treesql.dsl.Expressions.constant;
import static com.e1c.g5.treesql.dsl.Expressions.maximum;
import static com.e1c.g5.treesql.dsl.Expressions.namedParameter;
import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.constants;
import static com.e1c.g5.treesql.dsl.QueryConstruct.delete;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fieldValue;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fields;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.groupBy;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.parameters;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.set;
import static com.e1c.g5.treesql.dsl.QueryConstruct.target;
import static com.e1c.g5.treesql.dsl.QueryConstruct.update;
import static com.e1c.g5.treesql.dsl.QueryConstruct.values;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;
import static com.e1c.g5.treesql.dsl.SelectList.select;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;

/**
 * Obtains snaphot metadata from the database dataLayer.
 */
public class MetadataRepository {

	/**
	 * Fixed names are used because each storeMetadataViaTempTable call creates the table and index
	 * inside its own temp-table scope.
	 */
	private static final LongName tempTableName = LongName.unqualified("temp_mdd_metadata");
	private static final LongName tempIndexName = LongName.unqualified("idx_temp_mdd_metadata");

	private final IG5DataLayer dataLayer;
	private final IDatabaseConnectionInfo connectionInfo;
	/**
	 * Static, so every repository instance shares one cache; openConnection takes the entry for
	 * the connection's database type.
	 */
	private static final TreeSqlCacheForStorageProvider storageCache = new TreeSqlCacheForStorageProvider(45);
	/**
	 * Checked in the constructor to lie between VERSION_2 and VERSION_4; writes need VERSION_4,
	 * and VERSION_2 changes how findEntries filters.
	 */
	private final int formatVersion;

	/**
	 * Creates new snapshot metadata repository
	 *
	 * @param dataLayer data layer to access metadata database
	 * @param connectionInfo metadata storage dataLayer connection info
	 * @param formatVersion current metadata format version
	 */
	public MetadataRepository(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo, int formatVersion) {
		G5Preconditions.checkArgumentNotNull(dataLayer);
		G5Preconditions.checkArgumentNotNull(connectionInfo);
		Preconditions.checkArgument(formatVersion >= StorageMigrator.VERSION_2 && formatVersion <= StorageMigrator.VERSION_4);
		this.dataLayer = dataLayer;
		this.connectionInfo = connectionInfo;
		this.formatVersion = formatVersion;
	}

	/**
	 * Finds the snapshot in the dataLayer.
	 *
	 * @param snapshot snapshot to find
	 * @return snapshot metadata or null if not found
	 */
	@Nullable
	public SnapshotInfo findSnapshot(RtMetadataSnapshotImpl snapshot) {
		// The empty snapshot is never looked up in the database: it maps to emptyKey with an empty
		// chain, which findEntries and listPaths treat as having no content.
		if (snapshot.equals(RtMetadataSnapshot.EMPTY_SNAPSHOT)) {
			return new SnapshotInfo(this, ByteString.EMPTY, SnapshotInfo.emptyKey, new int[0]);
		}
		try (ITreeSqlConnection connection = openConnection()) {
			int snapshotKey;
			ByteString hash;
			// No row means the snapshot id is unknown and yields null; a second row for the same
			// id is treated as an inconsistent store.
			try (ITreeSqlRowSet rows = connection.executeQuery(selectQuery(
					select(fields("snapshot_key", "snapshot_hash")),
					from("mdd_snapshots"),
					where(field("snapshot_unique_id").eq(snapshot.serializeToString()))),
					TreeSqlExecuteOptions.NO_CURSOR)) {
				Iterator<ITreeSqlRow> i = rows.iterator();
				if (!i.hasNext()) {
					return null;
				}
				ITreeSqlRow row = i.next();
				snapshotKey = row.getNumber("snapshot_key").intValue();
				hash = row.getBytes("snapshot_hash");
				if (i.hasNext()) {
					throw new IllegalStateException();
				}
			}

			int[] snapshotChain;
			try (ITreeSqlRowSet rows = connection.executeQuery(selectQuery(
					select(
							fields("source_snapshot_id")),
					from("mdd_snapshot_chain"),
					where(field("snapshot_key").eq(snapshotKey))),
					TreeSqlExecuteOptions.NO_CURSOR)) {
				// Chain rows list only source keys, so the snapshot's own key is appended and the
				// whole sorted; for key 7 with sources 5 and 3 this gives [3, 5, 7].
				snapshotChain = IntStream.concat(
						StreamSupport.stream(rows.spliterator(), false)
								.mapToInt(row -> row.getNumber("source_snapshot_id").intValue()),
						IntStream.of(snapshotKey)
				).sorted().toArray();
			}
			return new SnapshotInfo(this, hash, snapshotKey, snapshotChain);
		}
	}

	/**
	 * Finds all metadata entries for the given snapshot and first segment.
	 *
	 * @param snapshot snapshot to find in
	 * @param firstSegments first segment to match
	 * @return metadata entries
	 */
	public List<MetadataEntry> findEntries(SnapshotInfo snapshot, Collection<String> firstSegments) {
		// Returning here for an empty segment list also keeps the VERSION_2 reduce below from
		// finding no element and throwing from orElseThrow.
		if (snapshot.isEmpty() || firstSegments.isEmpty()) {
			return Collections.emptyList();
		}
		List<MetadataEntry> entries = new ArrayList<>();
		IExpression condition = QueryConstruct.field("first_segment").in(namedParameter("first_segment"));
		HostParameterContainer parameters = HostParameterContainer.of(
				"snapshot_key", snapshot.getChainKeys(),
				"first_segment", firstSegments);
		if (formatVersion == StorageMigrator.VERSION_2) {
			//Format version 2 filters by path prefix instead of first_segment.
			condition = firstSegments.stream().map(segment -> field("path").startsWith(segment)).reduce(IExpressionDslAdditions::or).orElseThrow();
			// The first_segment parameter is dropped because the prefix condition no longer refers
			// to it.
			parameters = HostParameterContainer.of("snapshot_key", snapshot.getChainKeys());
		}
		try (ITreeSqlConnection connection = openConnection();
			 ITreeSqlRowSet resultSet = connection.executeQuery(buildContentQuery(condition), parameters, TreeSqlExecuteOptions.NO_CURSOR)) {
			for (ITreeSqlRow row : resultSet) {
				// Stripping PREFIX_LENGTH bytes removes the snapshot-key prefix written by
				// insertContent, leaving the entry hash that keys mdd_metadata; unlike listPaths,
				// entries equal to EMPTY_HASH are returned too.
				entries.add(new MetadataEntry(
						row.getNumber("snapshot_key").intValue(),
						RtMetadataPath.deserializeFromString(row.getString("path")),
						row.getBytes("metadata_hash").substring(SnapshotStorageSchema.PREFIX_LENGTH)));
			}
		}
		return entries;
	}

	/**
	 * Reads metadata blobs by hashes.
	 *
	 * @param metadataHashes list of entry hashes
	 * @return a map of metadata hashes to metadata data
	 */
	public Map<ByteString, ByteString> readMetadataData(Collection<ByteString> metadataHashes) {
		// Each hash is inlined into the IN list as a constant, so the query grows with the number
		// of hashes; hashes not found in mdd_metadata are simply missing from the map, and build()
		// throws if the same hash were returned twice.
		ImmutableMap.Builder<ByteString, ByteString> result = ImmutableMap.builder();
		try (ITreeSqlConnection connection = openConnection(); ITreeSqlRowSet resultSet = connection.executeQuery(
				selectQuery(
						select(fields("metadata_hash", "data")),
						from("mdd_metadata"),
						where(
								field("metadata_hash").in(toConstantList(metadataHashes))
						)),
				TreeSqlExecuteOptions.NO_CURSOR)) {
			for (ITreeSqlRow row : resultSet) {
				result.put(
						row.getBytes("metadata_hash"),
						row.getBytes("data")
				);
			}
		}
		return result.build();
	}

	/**
	 * Lists metadata paths for the given snapshot.
	 *
	 * @param snapshot snapshot info
	 * @return set of paths
	 */
	public Set<RtMetadataPath> listPaths(SnapshotInfo snapshot) {
		if (snapshot.isEmpty()) {
			return Collections.emptySet();
		}
		try (ITreeSqlConnection connection = openConnection();
			 ITreeSqlRowSet rows = connection.executeQuery(
					 contentQuery(),
					 HostParameterContainer.of("snapshot_key", snapshot.getChainKeys()),
					 TreeSqlExecuteOptions.NO_CURSOR)) {
			// Entries whose stripped hash equals EMPTY_HASH are left out, and collecting to a Set
			// drops repeated paths.
			return StreamSupport.stream(rows.spliterator(), false)
					.filter(row -> !row.getBytes("metadata_hash").substring(SnapshotStorageSchema.PREFIX_LENGTH).equals(DigestUtils.EMPTY_HASH))
					.map(row -> RtMetadataPath.deserializeFromString(row.getString("path")))
					.collect(Collectors.toSet());
		}
	}

	/**
	 * Reads MDD metadata from DB dataLayer and exposes it as {@link MetadataReader}
	 */
	private final class MetadataCursor implements MetadataReader {

		/**
		 * Connection and row set stay open across readBatch calls until close, which the caller
		 * must invoke to release them.
		 */
		private final ITreeSqlConnection connection;
		private final ITreeSqlRowSet rowSet;
		/**
		 * Doubles as the open flag: null after close, which makes readBatch return null and a
		 * second close do nothing.
		 */
		private Iterator<ITreeSqlRow> rows;

		MetadataCursor(int[] snapshotChain) {
			this.connection = openConnection();
			// The row set is iterated across many readBatch calls, so it is kept in a field rather
			// than closed here.
			this.rowSet = connection.executeQuery(contentQuery(), HostParameterContainer.of("snapshot_key", Arrays.stream(snapshotChain).boxed().collect(Collectors.toList())));
			this.rows = rowSet.iterator();
		}

		@Override
		@Nullable
		public List<MetadataRecord> readBatch(int count) {
			// Null signals the end, both after close and once every row has been consumed.
			if (rows == null || !rows.hasNext()) {
				return null;
			}

			// A set, so a blob shared by several paths is requested only once per batch.
			Set<ByteString> hashes = new HashSet<>(count);
			List<MetadataRecord> batch = new ArrayList<>(count);
			// At most count rows are read, and rows with EMPTY_HASH are skipped yet still use up
			// the count, so a batch can be shorter than count or even empty; count 3 over rows
			// hashed h1, EMPTY_HASH, h2 returns two records.
			for (int i = 0; i < count && rows.hasNext(); i++) {
				ITreeSqlRow row = rows.next();
				MetadataRecord record = new MetadataRecord(row.getString("path"), row.getBytes("metadata_hash").substring(SnapshotStorageSchema.PREFIX_LENGTH));
				if (!record.getHash().equals(DigestUtils.EMPTY_HASH)) {
					hashes.add(record.getHash());
					batch.add(record);
				}
			}

			// One blob query per batch; the returned records carry the blob bytes in place of the
			// hash, looked up by the hash read from the row.
			Map<ByteString, ByteString> data = readMetadataData(hashes);
			return batch.stream()
					.map(r -> new MetadataRecord(r.getPath(), data.get(r.getHash())))
					.collect(Collectors.toList());
		}

		@Override
		public void close() {
			if (rows != null) {
				try {
					// The finally block closes the connection and clears the flag even when
					// closing the row set throws.
					rowSet.close();
				}
				finally {
					connection.close();
					rows = null;
				}
			}
		}
	}

	/**
	 * Creates {@link MetadataReader} to read from metadata snapshot.
	 *
	 * @param snapshot snapshot to read
	 * @return metadata reader
	 */
	public MetadataReader openCursor(RtMetadataSnapshot snapshot) {
		// A snapshot that is not an RtMetadataSnapshotImpl fails the cast with ClassCastException;
		// an unknown one fails the check below with IllegalArgumentException.
		SnapshotInfo snapshotInfo = findSnapshot((RtMetadataSnapshotImpl)snapshot);
		Preconditions.checkArgument(snapshotInfo != null, "Snapshot %s not found", snapshot.serializeToString());
		return new MetadataCursor(snapshotInfo.getSnapshotChain());
	}

	/**
	 * Creates {@link IRtMetadataImporter} to store metadata in the database dataLayer
	 *
	 * @return metadata importer
	 */
	public IRtMetadataImporter createImporter() {
		// Formats older than VERSION_4 throw UnsupportedOperationException here, before a key is
		// reserved.
		requireModernMode();
		return new MetadataImporter();
	}

	/**
	 * Do import metadata records into the metadata dataLayer.
	 */
	private final class MetadataImporter implements IRtMetadataImporter {

		/**
		 * Set to null by close, after which writeMetadata and completeImport fail with
		 * NullPointerException.
		 */
		private ITreeSqlConnection connection;
		private final int snapshotKey;

		MetadataImporter() {
			// The key is reserved through nextSnapshotKey's own connection, outside the
			// transaction begun here; all writes of this importer then share that one transaction.
			this.snapshotKey = nextSnapshotKey();
			this.connection = openConnection();
			this.connection.beginTransaction();
		}

		@Override
		public void writeMetadata(Collection<MetadataRecord> records) {
			// May be called many times; each call adds blobs and content rows under the same
			// snapshotKey.
			List<NamedHash> content = new ArrayList<>(records.size());
			HashMap<ByteString, ByteString> hashMap = new HashMap<>(records.size());

			// The bytes returned by each record's getHash are digested and stored as the blob;
			// digest() resets the MessageDigest, so each record gets its own digest, which becomes
			// both the content hash and the blob key, and records with equal bytes share one map
			// entry.
			MessageDigest hash = DigestUtils.newMessageDigest();
			for (MetadataRecord record : records) {
				hash.update(record.getHash().asReadOnlyByteBuffer());
				ByteString contentHash = ByteString.wrap(hash.digest());
				content.add(new NamedHash(record.getPath(), contentHash));
				hashMap.put(contentHash, record.getHash());
			}

			// Blobs are written before the content rows that point at them, both inside the
			// importer's transaction.
			storeMetadataViaTempTable(connection, hashMap);
			insertContent(snapshotKey, content, connection);
		}

		@Override
		public RtMetadataSnapshot completeImport() {
			// The importer has no source chain; insertSnapshot hashes the content written under
			// snapshotKey, possibly reuses an equal snapshot's key, and the commit makes content,
			// blobs and snapshot row persistent together.
			RtMetadataSnapshotImpl snapshot = insertSnapshot(null, snapshotKey, new int[0], connection);
			connection.commit();
			close();
			return snapshot;
		}

		@Override
		public void close() {
			// Repeated calls do nothing; closing without completeImport ends the connection
			// without a commit.
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}

	/**
	 * Stores snapshot content and metadata blobs into the database.
	 *
	 * @param snapshotChain  list of snapshots to build the given snapshot
	 * @param names          list of content entries
	 * @param hashToDataMap  map of metadata hashes to metadata data
	 * @return stored snapshot
	 */
	public RtMetadataSnapshot saveSnapshot(int[] snapshotChain, Collection<NamedHash> names, HashMap<ByteString, ByteString> hashToDataMap) {
		return saveSnapshotNamed(null, snapshotChain, names, hashToDataMap);
	}

	/**
	 * Blobs are stored first through storeMetadata on a separate connection, then content and
	 * snapshot row are written in one transaction; snapshotChain lists only source keys, never the
	 * new key, and a null name gives the snapshot a default-constructed id.
	 */
	public RtMetadataSnapshot saveSnapshotNamed(@Nullable String snapshotName, int[] snapshotChain, Collection<NamedHash> names, HashMap<ByteString, ByteString> hashToDataMap) {
		requireModernMode();
		int snapshotKey = nextSnapshotKey();
		storeMetadata(hashToDataMap);
		try (ITreeSqlConnection connection = openConnection()) {
			connection.beginTransaction();
			insertContent(snapshotKey, names, connection);
			RtMetadataSnapshotImpl snapshot = insertSnapshot(snapshotName, snapshotKey, snapshotChain, connection);
			connection.commit();

			return snapshot;
		}
	}

	private void requireModernMode() {
		if (formatVersion < StorageMigrator.VERSION_4) {
			throw new UnsupportedOperationException("RtMetadata Repository use in legacy mode with version " + formatVersion);
		}
	}

	@NotNull
	private RtMetadataSnapshotImpl insertSnapshot(@Nullable String snapshotName, int snapshotKey, int[] snapshotChain, ITreeSqlConnection connection) {
		// The chain used for hashing adds the new key last; chain [3, 5] with key 8 becomes [3, 5,
		// 8].
		int[] fullChain = Arrays.copyOf(snapshotChain, snapshotChain.length + 1);
		fullChain[fullChain.length - 1] = snapshotKey;
		ByteString hash = computeSnapshotHash(fullChain, connection);

		// If resolved content equal to an existing snapshot's is found, that key is reused so both
		// snapshots resolve to the same rows.
		Integer equalKey = findSnapshotKeyByHash(hash, connection);
		if (equalKey != null) {
			// The rows just written under the new key duplicate content the equal snapshot already
			// resolves, so they are deleted and the new key is left unused.
			connection.executeDml(
					delete(
							from("mdd_snapshot_content"),
							where(
									field("snapshot_key").eq(snapshotKey)
							)
					)
			);
			snapshotKey = equalKey;
		}
		else {
			// Chain rows are written only for a new key; a reused key keeps its existing chain.
			insertChain(snapshotKey, snapshotChain, connection);
		}

		RtMetadataSnapshotImpl snapshot;
		if (snapshotName == null) {
			snapshot = new RtMetadataSnapshotImpl();
		}
		else {
			snapshot = new RtMetadataSnapshotImpl(snapshotName);
		}
		// Every call adds a row with a fresh unique id, even when the key is reused, so several
		// snapshot ids can point at one key.
		connection.executeDml(
				insert(
						into("mdd_snapshots"),
						columns("snapshot_unique_id", "snapshot_key", "snapshot_hash"),
						constants(
								snapshot.serializeToString(),
								snapshotKey,
								hash
						)
				)
		);
		return snapshot;
	}

	/**
	 * Opens the connection to MDD metadata storage dataLayer.
	 *
	 * @return database connection
	 */
	private ITreeSqlConnection openConnection() {
		// The database type is looked up on each call to pick the matching cache entry.
		DatabaseType databaseType = dataLayer.getDatabaseType(connectionInfo);
		return dataLayer.createConnection(connectionInfo, SnapshotStorageSchema.DERIVATIVE_DEPENDENCIES, storageCache.get(databaseType));
	}

	/**
	 * Stores metadata snapshot content entries into the database.
	 *
	 * @param snapshotKey  key of the snapshot
	 * @param content      list of metadata entries
	 * @param connection   storage dataLayer connection
	 */
	private void insertContent(int snapshotKey, Collection<NamedHash> content, ITreeSqlConnection connection) {
		if (content.isEmpty()) {
			return;
		}
		connection.executeDmlBatch(
				insert(
						into("mdd_snapshot_content"),
						columns(
								"snapshot_key",
								"first_segment",
								"path",
								"metadata_hash"),
						values(
								constant(snapshotKey),
								namedParameter("first_segment"),
								namedParameter("path"),
								namedParameter("metadata_hash")
						)
				),
				content.stream().map(entry ->
						HostParameterContainer.of(
								"first_segment", firstSegment(entry.getName()),
								"path", entry.getName(),
								"metadata_hash", ByteString.wrap(
										ByteBuffer
												.allocate(SnapshotStorageSchema.METADATA_HASH_LENGTH)
												.putInt(snapshotKey)
												.put(entry.getHash().asReadOnlyByteBuffer())
												.array()
								)
						)
				).collect(Collectors.toList())
		);
	}

	/**
	 * Returns first segment of the metadata path.
	 *
	 * @param path metadata path
	 * @return first segment
	 */
	private String firstSegment(String path) {
		// Text before the first slash, or the whole path if there is none; "a/b/c" gives "a".
		int i = path.indexOf("/");
		return i >= 0 ? path.substring(0, i) : path;
	}

	/**
	 * Stores metadata blobs into the database dataLayer using a separate connection
	 */
	private void storeMetadata(HashMap<ByteString, ByteString> hashToDataMap) {
		// Uses a connection of its own, closed when the blobs are written, apart from the caller's
		// content transaction.
		try (ITreeSqlConnection connection = openConnection()) {
			storeMetadataViaTempTable(connection, hashToDataMap);
		}
	}

	/**
	 * Stores metadata into the database through a temp table, skipping blobs that are already stored
	 */
	private void storeMetadataViaTempTable(ITreeSqlConnection connection, Map<ByteString, ByteString> hashToDataMap) {
		// The temp table and its index belong to the scope, which is closed when this method ends.
		try (ITreeSqlTempTablesScope scope = connection.createTempTablesScope()) {
			connection.createTempTable(
					scope,
					tempTableName,
					ImmutableList.of(
							new TempTableRegularFieldData(
									ShortName.unqualified("metadata_hash"),
									TypeDomain.bytes(DigestUtils.DIGEST_LENGTH, true),
									null
							),
							new TempTableRegularFieldData(
									ShortName.unqualified("data"),
									TypeDomain.bytes(0, false),
									null
							)
					)
			);
			// Indexes metadata_hash, the column the deletion below matches against mdd_metadata.
			connection.createTempTableIndex(
					scope,
					tempIndexName,
					tempTableName,
					ImmutableList.of(
							ShortName.unqualified("metadata_hash")
					)
			);
			// Every pair is staged, including blobs already stored; those are removed before
			// copying.
			connection.executeDmlBatch(
					scope,
					insert(
							into(tempTableName),
							columns("metadata_hash", "data"),
							parameters("metadata_hash", "data")
					),
					hashToDataMap.entrySet().stream()
							.map(entry -> HostParameterContainer.of(
									"metadata_hash", entry.getKey(),
									"data", entry.getValue()
									)
							)
							.collect(Collectors.toList())
			);

			//Remove metadata blobs that are already stored in the metadata database
			boolean retry = true;
			// If another writer stores the same hash between the delete and the insert, the insert
			// fails on uniqueness; the staged rows remain, so the repeated delete removes the
			// now-stored hash and the insert retries with the rest, and the loop ends only on
			// success or another exception.
			while (retry) {
				try {
					connection.executeDml(
							scope,
							delete(
									from(tempTableName),
									where(
											field("metadata_hash").in(
													selectQuery(
															select(
																	RowsSourcePlaceHolder
																			.t1()
																			.field("metadata_hash")
															),
															from(
																	view("mdd_metadata").as(
																			RowsSourcePlaceHolder.t1()
																	)
															)
													)
											)
									)
							)
					);

					connection.executeDml(
							scope,
							insert(
									into("mdd_metadata"),
									columns("metadata_hash", "data"),
									selectQuery(
											select(
													fields("metadata_hash", "data")
											),
											from(tempTableName)
									)
							)
					);
					retry = false;
				}
				catch (TreeSqlUniquenessViolationException e) {
					// Uniqueness violated: repeat the check and the insert
				}
			}

		}
	}

	/**
	 * Stores source snapshots for restoring full snapshot.
	 *
	 * @param snapshotKey      key of the snapshot
	 * @param snapshotChain    list of source snapshots
	 * @param connection       storage dataLayer connection
	 */
	private void insertChain(int snapshotKey, int[] snapshotChain, ITreeSqlConnection connection) {
		// No sources means no rows; findSnapshot then builds a chain of just the snapshot's own
		// key.
		if (snapshotChain.length <= 0) {
			return;
		}
		connection.executeDmlBatch(
				insert(
						into("mdd_snapshot_chain"),
						columns(
								"snapshot_key",
								"source_snapshot_id"),
						values(
								constant(snapshotKey),
								namedParameter("source_snapshot_id")
						)
				),
				IntStream.of(snapshotChain)
						.mapToObj(sourceKey -> HostParameterContainer.of(
								"source_snapshot_id", sourceKey
						))
						.collect(Collectors.toList())
		);
	}

	/**
	 * Generates next snapshot key. Updates max snapshot key in the dataLayer
	 *
	 * @return new snapshot key
	 */
	private int nextSnapshotKey() {
		int newMaxSnapshotKey;
		// Optimistic reservation: read the maximum, then update it only if it still holds the
		// value read; reading 41 tries to set 42 where the column is 41.
		try (ITreeSqlConnection connection = openConnection()) {
			do {
				try (ITreeSqlRowSet resultSet = connection.executeQuery(
						selectQuery(
								select(fields("max_snapshot_key")),
								from("mdd_max_snapshot_number")),
						TreeSqlExecuteOptions.NO_CURSOR)) {
					Iterator<ITreeSqlRow> rows = resultSet.iterator();
					// The counter table must hold exactly one row; none or several is reported as
					// a damaged store.
					if (!rows.hasNext()) {
						throw new IllegalStateException("Metadata storage is damaged: no data in mdd_max_snapshot_number");
					}
					ITreeSqlRow row = rows.next();
					newMaxSnapshotKey = row.getNumber("max_snapshot_key").intValue() + 1;
					if (rows.hasNext()) {
						throw new IllegalStateException("Metadata storage is damaged: too many rows in mdd_max_snapshot_number");
					}
				}

				int updatedRows = connection.executeDml(
						update(
								target("mdd_max_snapshot_number"),
								set(
										fieldValue("max_snapshot_key", newMaxSnapshotKey)
								),
								where(
										field("max_snapshot_key").eq(newMaxSnapshotKey - 1)
								)
						)
				);
				// Zero updated rows means another writer advanced the counter first, so the loop
				// rereads and tries again with the newer value.
				if (updatedRows != 0) {
					break;
				}
			}
			while (true);
		}
		return newMaxSnapshotKey;
	}

	/**
	 * Turns each value into a constant expression, so the values are inlined into the query rather
	 * than bound as one parameter.
	 */
	private List<IExpression> toConstantList(Collection<?> values) {
		return streamToConstants(values.stream());
	}

	private List<IExpression> streamToConstants(Stream<?> values) {
		return values.map(Expressions::constant).collect(Collectors.toList());
	}

	/**
	 * Searches for snapshot metadata with the given hash.
	 *
	 * @param hash         hash of the snapshot
	 * @param connection   storage dataLayer connection
	 * @return snapshot key or null if not found
	 */
	@Nullable
	private Integer findSnapshotKeyByHash(ByteString hash, ITreeSqlConnection connection) {
		// fetch(1) limits the query to one row, so when several snapshots share the hash only the
		// first key returned is used.
		try (ITreeSqlRowSet resultSet = connection.executeQuery(
				selectQuery(
						select(fields("snapshot_key")),
						from("mdd_snapshots"),
						where(
								field("snapshot_hash").eq(hash)
						)
				).fetch(1)
		)) {
			Iterator<ITreeSqlRow> i = resultSet.iterator();
			if (!i.hasNext()) {
				return null;
			}
			return i.next().getNumber("snapshot_key").intValue();
		}
	}

	/**
	 * Computes metadata snapshot hash. Gets data from mdd_snapshot_content
	 *
	 * @param snapshotChain  snapshot chain
	 * @param connection     storage dataLayer connection
	 * @return new snapshot hash
	 */
	private ByteString computeSnapshotHash(int[] snapshotChain, ITreeSqlConnection connection) {
		// Ordering by path makes the digest independent of insertion order and of how content is
		// split across the chain.
		try (ITreeSqlRowSet resultSet = connection.executeQuery(
				contentQuery().orderBy(field("path")),
				HostParameterContainer.of(
						"snapshot_key",
						Arrays.stream(snapshotChain).boxed().collect(Collectors.toList())
				),
				TreeSqlExecuteOptions.NO_CURSOR)) {

			MessageDigest hash = DigestUtils.newMessageDigest();
			for (ITreeSqlRow row : resultSet) {
				String path = row.getString("path");
				// The key prefix is stripped so that equal resolved content stored under different
				// keys yields equal snapshot hashes.
				ByteString metadataHash = row.getBytes("metadata_hash").substring(SnapshotStorageSchema.PREFIX_LENGTH);
				// Path bytes and entry hash are fed in sequence for every row, including
				// EMPTY_HASH entries; content with no rows gives the digest of no input.
				hash.update(path.getBytes(StandardCharsets.UTF_8));
				hash.update(metadataHash.asReadOnlyByteBuffer());
			}
			return ByteString.wrap(hash.digest());
		}
	}

	/**
	 * Returns main query to select snapshot metadata.
	 *
	 * @return select statement for metadata content with the following columns: snapshot_key, path, metadata_hash
	 * @see #buildContentQuery(IExpression)
	 */
	private SelectStatement contentQuery() {
		return buildContentQuery(null);
	}

	/**
	 * Builds the main query to select metadata content with the given filter condition.
	 *
	 * @param filter condition to apply or null
	 * @return select statement for metadata content with the following columns: snapshot_key, path, metadata_hash
	 * @see #contentQuery()
	 */
	private SelectStatement buildContentQuery(@Nullable IExpression filter) {
		// Callers must bind snapshot_key to the list of chain keys.
		IExpression condition = field("snapshot_key").in(namedParameter("snapshot_key"));
		if (filter != null) {
			condition = condition.and(filter);
		}
		// Grouping by path merges the chain: for each path the maximum key and maximum stored hash
		// are kept, both decided by the key prefix described in insertContent.
		return selectQuery(
				select(
						maximum(field("snapshot_key")).as("snapshot_key"),
						field("path").as("path"),
						maximum(field("metadata_hash")).as("metadata_hash")
				),
				from("mdd_snapshot_content"),
				where(condition),
				groupBy(field("path"))
		);
	}
}
