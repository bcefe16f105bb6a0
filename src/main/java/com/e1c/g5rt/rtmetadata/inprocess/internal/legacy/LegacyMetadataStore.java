/*
 * Reads runtime metadata from the revisioned runtime_metadata table through TreeSQL queries, for a
 * snapshot identified by storage id, tag and revision. Each row holds one path at one revision,
 * possibly with null data. Reads select the rows for the snapshot's storage id and tag at or below
 * its revision, newest revision first, and keep only the first row seen per path, so the newest
 * version at or before the snapshot wins. Each public call opens its own connection from the
 * supplier and closes it before returning. Path listings also drop paths whose newest row has no
 * data.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.legacy;

import static com.e1c.g5.treesql.dsl.Expressions.caseExpr;
import static com.e1c.g5.treesql.dsl.Expressions.constant;
import static com.e1c.g5.treesql.dsl.Expressions.elseExpr;
import static com.e1c.g5.treesql.dsl.Expressions.namedParameter;
import static com.e1c.g5.treesql.dsl.Expressions.when;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t1;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;
import static com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.RuntimeMetadataTable.DATA_COLUMN;
import static com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.RuntimeMetadataTable.PATH_COLUMN;
import static com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.RuntimeMetadataTable.REV_COLUMN;
import static com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.RuntimeMetadataTable.STORAGE_ID_COLUMN;
import static com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.RuntimeMetadataTable.TAG_COLUMN;
import static com.e1c.g5rt.rtmetadata.inprocess.internal.legacy.RuntimeMetadataTable.table;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class LegacyMetadataStore {

    /**
     * Results of the CASE expression in the listing queries: false when the data column is null,
     * true otherwise.
     */
    private static final ConstantExpression TRUE_CONSTANT = constant(Boolean.TRUE);
    private static final ConstantExpression FALSE_CONSTANT = constant(Boolean.FALSE);

    /**
     * Gives a fresh connection per call; no connection is held open between calls.
     */
    private final Supplier<ITreeSqlConnection> connectionSupplier;

    /**
     * Alias of the computed boolean column telling whether a row carries data; both listing
     * queries read the column by this name.
     */
    private static final String IS_DATA_ALIAS = "IsData";

    /**
     * Host parameter names; each must match the namedParameter used in the queries and the keys
     * bound in getHostParameterContainer.
     */
    private static final String PATHS_PARAM = "Paths";
    private static final String PATH_PREFIX_PARAM = "PathPrefix";
    private static final String TAG_PARAM = "Tag";
    private static final String REVISION_PARAM = "Revision";
    private static final String STORAGE_ID_PARAM = "StorageId";

    /**
     * Fetches path and data for an explicit list of paths, considering only rows whose revision
     * does not exceed the snapshot's. The descending revision order is what lets queryData keep
     * just the first row seen per path.
     */
    private static final SelectStatement PATHS_QUERY = QueryConstruct.selectQuery(
            SelectList.select(
                    RowsSourcePlaceHolder.t1().fields(PATH_COLUMN, DATA_COLUMN)
            ),
            from(
                    view(table.getName()).as(t1())
            ),
            where(
                    t1().field(TAG_COLUMN).eq(namedParameter(TAG_PARAM))
                            .and(t1().field(REV_COLUMN).ltOrEq(namedParameter(REVISION_PARAM)))
                            .and(t1().field(PATH_COLUMN).in(namedParameter(PATHS_PARAM)))
                            .and(t1().field(STORAGE_ID_COLUMN).eq(namedParameter(STORAGE_ID_PARAM)))
            )
    ).orderBy(t1().field(REV_COLUMN).desc());

    /**
     * Lists paths below a prefix without fetching data bytes, only a flag for non-null data. The
     * prefix gets "/" appended, so for prefix a/b it matches a/b/c and a/b/c/d but not a/b itself
     * or a/bc.
     */
    private static final SelectStatement PREFIX_QUERY = QueryConstruct.selectQuery(
            SelectList.select(
                    t1().field(PATH_COLUMN).as(PATH_COLUMN),
                    caseExpr(elseExpr(TRUE_CONSTANT), when(t1().field(DATA_COLUMN).isNull())
                            .then(FALSE_CONSTANT)).as(IS_DATA_ALIAS)
            ),
            from(
                    view(table.getName()).as(t1())
            ),
            where(
                    t1().field(TAG_COLUMN).eq(namedParameter(TAG_PARAM))
                            .and(t1().field(REV_COLUMN).ltOrEq(namedParameter(REVISION_PARAM)))
                            .and(t1().field(PATH_COLUMN).startsWith(namedParameter(PATH_PREFIX_PARAM).concat(constant("/"))))
                            .and(t1().field(STORAGE_ID_COLUMN).eq(namedParameter(STORAGE_ID_PARAM)))
            )
    ).orderBy(t1().field(REV_COLUMN).desc());

    /**
     * Computed once for the table view and shared by every connection the supplier creates.
     */
    private static final TreeSqlConnectionDerivativeDependencies DERIVATIVE_DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(table);

    public LegacyMetadataStore(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo) {
        // Each get() calls createConnection with the captured data layer and connection info;
        // callers close the result with try-with-resources.
        connectionSupplier = () -> dataLayer.createConnection(connectionInfo, DERIVATIVE_DEPENDENCIES,
                FakeTreeSqlCache.INSTANCE);
    }

    /**
     * Returns, for each requested path that has any row, the newest data at or before the
     * snapshot. Paths with no rows are missing from the map, and a path whose newest row has null
     * data maps to null. The snapshot is parsed before any query, so a malformed snapshot fails
     * without opening a connection.
     */
    public Map<RtMetadataPath, ByteString> readDataByPaths(
            Collection<RtMetadataPath> paths,
            RtMetadataSnapshot metadataSnapshot
    ) {
        SnapshotKey snapshotKey = readSnapshotKey(metadataSnapshot);
        // Sized for one entry per requested path.
        Map<RtMetadataPath, ByteString> result = Maps.newHashMapWithExpectedSize(paths.size());

        List<String> serializePaths = paths.stream()
                .map(RtMetadataPath::serializeToString)
                .collect(Collectors.toList());

        // Copies the entries from queryData; if a key is already in the result, the value stored
        // first is kept.
        for (Map.Entry<RtMetadataPath, ByteString> pathProperties : queryData(snapshotKey, serializePaths).entrySet()) {
            if (!result.containsKey(pathProperties.getKey())) {
                result.put(pathProperties.getKey(), pathProperties.getValue());
            }
        }

        return result;
    }

    /**
     * Lists paths strictly below the given root that exist in the snapshot. Example: path P has a
     * row at rev 5 with null data and one at rev 3 with data. At snapshot revision 6 the rev 5 row
     * comes first, marks P and is skipped, then the rev 3 row is skipped as already processed, so
     * P is absent. At revision 4 only the rev 3 row is read, so P is listed.
     */
    public Collection<RtMetadataPath> listPathsUnder(
            RtMetadataPath metadataSubtreeRoot,
            RtMetadataSnapshot metadataSnapshot
    ) {
        ImmutableSet.Builder<RtMetadataPath> result = new ImmutableSet.Builder<>();
        Set<String> processedPaths = new HashSet<>();

        try (var connection = connectionSupplier.get()) {
            SnapshotKey snapshotKey = readSnapshotKey(metadataSnapshot);
            // Parsing happens inside the connection's try block, so a malformed snapshot still
            // closes the connection.
            try (var rowSet = executeSelect(connection, PREFIX_QUERY, snapshotKey, metadataSubtreeRoot.serializeToString())) {
                for (ITreeSqlRow row : rowSet) {
                    boolean isData = row.getBoolean(IS_DATA_ALIAS);
                    String path = row.getString(PATH_COLUMN);
                    // add runs first on every row, so a newest row with null data still marks its
                    // path. If isData were checked first, an older row with data would be listed
                    // instead.
                    if (!processedPaths.add(path) || !isData) {
                        continue;
                    }

                    result.add(RtMetadataPath.deserializeFromString(path));
                }
            }
        }
        // ImmutableSet keeps insertion order, which is the order of each path's newest row.
        return result.build();
    }

    /**
     * Same filtering as listPathsUnder, but over the whole storage id and tag with no path
     * condition. The statement is built fresh on each call, so it is executed directly without the
     * deep copy used for the shared queries.
     */
    public Set<RtMetadataPath> getAllPaths(RtMetadataSnapshot metadataSnapshot) {
        ImmutableSet.Builder<RtMetadataPath> result = new ImmutableSet.Builder<>();
        Set<String> processedPaths = new HashSet<>();

        try (var connection = connectionSupplier.get()) {
            SnapshotKey snapshotKey = readSnapshotKey(metadataSnapshot);

            SelectStatement statement = QueryConstruct.selectQuery(
                    SelectList.select(
                            t1().field(PATH_COLUMN).as(PATH_COLUMN),
                            caseExpr(elseExpr(TRUE_CONSTANT), when(t1().field(DATA_COLUMN).isNull())
                                    .then(FALSE_CONSTANT)).as(IS_DATA_ALIAS)
                    ),
                    from(
                            view(table.getName()).as(t1())
                    ),
                    where(
                            t1().field(TAG_COLUMN).eq(namedParameter(TAG_PARAM))
                                    .and(t1().field(REV_COLUMN).ltOrEq(namedParameter(REVISION_PARAM)))
                                    .and(t1().field(STORAGE_ID_COLUMN).eq(namedParameter(STORAGE_ID_PARAM)))
                    )
            ).orderBy(t1().field(REV_COLUMN).desc());

            // Only three parameters are bound, because this statement has no path condition.
            HostParameterContainer parameters = HostParameterContainer.of(
                    TAG_PARAM, snapshotKey.tag,
                    REVISION_PARAM, snapshotKey.revision,
                    STORAGE_ID_PARAM, snapshotKey.storageId
            );

            try (var rowSet = connection.executeQuery(statement, parameters, TreeSqlExecuteOptions.NO_CURSOR)) {
                for (ITreeSqlRow row : rowSet) {
                    boolean isData = row.getBoolean(IS_DATA_ALIAS);
                    String path = row.getString(PATH_COLUMN);
                    if (!processedPaths.add(path) || !isData) {
                        continue;
                    }

                    result.add(RtMetadataPath.deserializeFromString(path));
                }
            }
        }
        return result.build();
    }

    /**
     * Returns each path's newest row data, possibly null, from a connection opened and closed
     * within this call; paths without rows are absent.
     */
    private Map<RtMetadataPath, ByteString> queryData(SnapshotKey snapshotKey, List<String> paths) {
        try (var connection = connectionSupplier.get()) {
            try (var rowSet = executeSelect(connection, PATHS_QUERY, snapshotKey, paths)) {
                Map<RtMetadataPath, ByteString> result = new HashMap<>(paths.size());

                // Rows come newest revision first, so the first row per path wins
                for (ITreeSqlRow row : rowSet) {
                    RtMetadataPath path = RtMetadataPath.deserializeFromString(row.getString(PATH_COLUMN));
                    if (result.containsKey(path)) {
                        continue;
                    }

                    // getBytesOrNull keeps null for rows without data, so such a path stays in the
                    // map with a null value and its older rows are skipped by the check above.
                    result.put(path, row.getBytesOrNull(DATA_COLUMN));
                }

                return result;
            }
        }
    }

    /**
     * The shared static statement is deep-copied before each execution, so the connection never
     * receives the static instance itself.
     */
    private static ITreeSqlRowSet executeSelect(ITreeSqlConnection connection, SelectStatement statement,
            SnapshotKey snapshotKey, String path) {
        HostParameterContainer parameters = getHostParameterContainer(snapshotKey, path);
        return connection.executeQuery(statement.deepCopyRaw(true), parameters, TreeSqlExecuteOptions.NO_CURSOR);
    }

    private static ITreeSqlRowSet executeSelect(ITreeSqlConnection connection, SelectStatement statement,
            SnapshotKey snapshotKey, List<String> paths) {
        HostParameterContainer parameters = getHostParameterContainer(snapshotKey, paths);
        return connection.executeQuery(statement.deepCopyRaw(true), parameters, TreeSqlExecuteOptions.NO_CURSOR);
    }

    /**
     * The prefix is bound without a trailing slash, because the prefix query appends "/" itself.
     */
    private static HostParameterContainer getHostParameterContainer(SnapshotKey snapshotKey, String path) {
        return HostParameterContainer.of(
                TAG_PARAM, snapshotKey.tag,
                REVISION_PARAM, snapshotKey.revision,
                PATH_PREFIX_PARAM, path,
                STORAGE_ID_PARAM, snapshotKey.storageId
        );
    }

    /**
     * The paths are bound as a list, which the IN condition of the paths query consumes.
     */
    private static HostParameterContainer getHostParameterContainer(SnapshotKey snapshotKey,
            List<String> paths) {
        return HostParameterContainer.of(
                PATHS_PARAM, paths,
                TAG_PARAM, snapshotKey.tag,
                REVISION_PARAM, snapshotKey.revision,
                STORAGE_ID_PARAM, snapshotKey.storageId
        );
    }

    /**
     * Example: s1:main:42 gives storage id s1, tag main and revision 42. Fewer than three parts
     * throws ArrayIndexOutOfBoundsException, and a non-numeric revision throws
     * NumberFormatException. A colon inside the storage id or tag would shift the fields.
     */
    private SnapshotKey readSnapshotKey(RtMetadataSnapshot metadataSnapshot) {
        // "storageId:tag:revision"
        String[] snapshotData = metadataSnapshot.serializeToString().split(":");
        return new SnapshotKey(snapshotData[0], snapshotData[1], Long.parseLong(snapshotData[2]));
    }

    /**
     * Immutable holder of the three values bound as the storage id, tag and revision parameters in
     * every query.
     */
    private static class SnapshotKey {

        private final String storageId;
        private final String tag;
        private final long revision;

        private SnapshotKey(final String storageId, final String tag, final long revision) {
            this.storageId = storageId;
            this.tag = tag;
            this.revision = revision;
        }
    }
}
