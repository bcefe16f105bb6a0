/*
 * Declares the table layout of the metadata snapshot storage as data-layer views. There are six
 * tables: a storage version table, a max snapshot number table, a snapshot registry keyed by
 * unique id, a chain table pairing snapshot keys with source snapshot ids, a per-snapshot content
 * table mapping paths to metadata hashes, and a metadata table holding byte data keyed by digest.
 * ALL_VIEWS gathers the six views, and DERIVATIVE_DEPENDENCIES is built from that list during
 * static initialization. Java initializes static fields in textual order, so both aggregates must
 * stay below every view they reference, or they would see null entries.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.repository;

import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.construction.BytesFacetFieldConstructorParameter;
import com.e1c.g5.datalayer.views.construction.SystemViews;
import com.e1c.g5.datalayer.views.construction.Views;
import com.e1c.g5rt.rtmetadata.inprocess.internal.DigestUtils;
import com.e1c.g5rt.types.G5Types;
import com.e1c.g5rt.types.utils.QNames;
import com.google.common.collect.ImmutableList;

/**
 * Only static constants, so nothing here depends on an instance or on call order beyond class
 * initialization.
 */
public final class SnapshotStorageSchema {

    /**
     * METADATA_HASH_LENGTH adds these bytes in front of the digest, so content rows store values
     * that are longer than the digest keys of the metadata table.
     */
    public static final int PREFIX_LENGTH = 4;
    // metadata hash = prefix followed by the digest
    public static final int METADATA_HASH_LENGTH = PREFIX_LENGTH + DigestUtils.DIGEST_LENGTH;
    /**
     * Sizes both the snapshot_hash column of mdd_snapshots and the metadata_hash key of
     * mdd_metadata to a bare digest with no prefix, unlike the metadata_hash column of
     * mdd_snapshot_content.
     */
    public static final BytesFacetFieldConstructorParameter HASH_FACET = Views.bytes(DigestUtils.DIGEST_LENGTH);
    /**
     * Bounds the string key of mdd_snapshots, so any snapshot unique id longer than this cannot
     * fit in that key column.
     */
    public static final int UNIQUE_ID_LENGTH = 50;

    public static final String STORAGE_VERSION_TABLE = "mdd_storage_version";
    /**
     * Unlike the other columns, which are named from plain strings through Views.sysName, the
     * version column takes this ShortName directly through Views.name.
     */
    public static final ShortName VERSION_NAME = ShortNameUtil.sysEnName("version");

    /**
     * Each column-name string below is used both as a field name and, through
     * ShortNameUtil.sysEnName, inside index definitions, so a rename changes both places together.
     */
    public static final String KEY_COLUMN_NAME = "key_column";
    /**
     * Value column of mdd_max_snapshot_number, an integer id stored under a key column typed as
     * UNDEFINED.
     */
    public static final String MAX_SNAPSHOT_KEY_NAME = "max_snapshot_key";
    /**
     * Integer id that mdd_snapshots, mdd_snapshot_chain and mdd_snapshot_content all share as
     * their common join column.
     */
    public static final String SNAPSHOT_KEY_NAME = "snapshot_key";
    public static final String SNAPSHOT_UNIQUE_ID_NAME = "snapshot_unique_id";
    public static final String SOURCE_SNAPSHOT_ID_NAME = "source_snapshot_id";
    public static final String PATH_NAME = "path";
    /**
     * In mdd_snapshot_content this column defaults to an empty string and leads the
     * IDX_BY_FIRST_SEGMENT index after snapshot_key.
     */
    public static final String FIRST_SEGMENT_NAME = "first_segment";
    public static final String DATA_NAME = "data";
    public static final String SNAPSHOT_HASH_NAME = "snapshot_hash";
    /**
     * Named alike in two tables with different widths: METADATA_HASH_LENGTH bytes in content rows,
     * and a digest-length key in mdd_metadata.
     */
    public static final String METADATA_HASH_NAME = "metadata_hash";

    /**
     * Table names are passed to SystemViews.systemView, each view reusing the matching constant.
     */
    public static final String MAX_SNAPSHOT_NUMBER_TABLE = "mdd_max_snapshot_number";
    public static final String SNAPSHOTS_TABLE = "mdd_snapshots";
    public static final String SNAPSHOT_CHAIN_TABLE = "mdd_snapshot_chain";
    public static final String SNAPSHOT_CONTENT_TABLE = "mdd_snapshot_content";
    public static final String METADATA_TABLE = "mdd_metadata";

    //mdd_max_snapshot_number
    private static final ITableView MAX_SNAPSHOT_NUMBER_VIEW = SystemViews.systemView(
        MAX_SNAPSHOT_NUMBER_TABLE,
        Views.keyFields(SystemViews.systemField(
            Views.sysName(KEY_COLUMN_NAME), Views.type(G5Types.UNDEFINED))),
        Views.fields(SystemViews.systemField(
            Views.sysName(MAX_SNAPSHOT_KEY_NAME), SystemViews.integerId()))
    );

    //mdd_snapshots
    private static final ITableView SNAPSHOTS_VIEW = SystemViews.systemView(
        SNAPSHOTS_TABLE,
        Views.keyFields(SystemViews.systemField(
            Views.sysName(SNAPSHOT_UNIQUE_ID_NAME), Views.string(UNIQUE_ID_LENGTH))),
        Views.fields(
            SystemViews.systemField(Views.sysName(SNAPSHOT_KEY_NAME), SystemViews.integerId()),
            SystemViews.systemField(Views.sysName(SNAPSHOT_HASH_NAME), HASH_FACET)),
        Views.indices(
            Views.index(QNames.inSys("IDX_BY_SNAPSHOT_KEY"), ShortNameUtil.sysEnName(SNAPSHOT_KEY_NAME)),
            Views.index(QNames.inSys("IDX_BY_SNAPSHOT_HASH"), ShortNameUtil.sysEnName(SNAPSHOT_HASH_NAME)))
    );

    //mdd_snapshot_chain
    private static final ITableView SNAPSHOT_CHAIN_VIEW = SystemViews.systemView(
        SNAPSHOT_CHAIN_TABLE,
        Views.keyFields(
            SystemViews.systemField(Views.sysName(SNAPSHOT_KEY_NAME), SystemViews.integerId()),
            SystemViews.systemField(Views.sysName(SOURCE_SNAPSHOT_ID_NAME), SystemViews.integerId())),
        Views.fields()
    );

    //mdd_snapshot_content
    public static final ITableView SNAPSHOT_CONTENT_VIEW = SystemViews.systemView(
        SNAPSHOT_CONTENT_TABLE,
        Views.keyFields(
            SystemViews.systemField(Views.sysName(PATH_NAME), Views.string(
                200, true)),
            SystemViews.systemField(Views.sysName(SNAPSHOT_KEY_NAME), SystemViews.integerId())),
        Views.fields(
            SystemViews.systemField(Views.sysName(FIRST_SEGMENT_NAME), Views.string(
                200, true), Views.defaultValue("")),
            SystemViews.systemField(Views.sysName(METADATA_HASH_NAME), Views.bytes(
                METADATA_HASH_LENGTH))),
        Views.indices(
            Views.index(QNames.inSys("IDX_BY_FIRST_SEGMENT"),
                ShortNameUtil.sysEnName(SNAPSHOT_KEY_NAME),
                ShortNameUtil.sysEnName(FIRST_SEGMENT_NAME)),
            Views.uniqueIndex(QNames.inSys("IDX_BY_KEY_PATH_HASH"),
                ShortNameUtil.sysEnName(SNAPSHOT_KEY_NAME),
                ShortNameUtil.sysEnName(FIRST_SEGMENT_NAME),
                ShortNameUtil.sysEnName(PATH_NAME),
                ShortNameUtil.sysEnName(METADATA_HASH_NAME)))
    );

    //mdd_metadata
    public static final ITableView METADATA_VIEW = SystemViews.systemView(
        METADATA_TABLE,
        Views.keyFields(SystemViews.systemField(
            Views.sysName(METADATA_HASH_NAME), HASH_FACET)),
        Views.fields(SystemViews.systemField(
            Views.sysName(DATA_NAME), Views.bytes(0)))
    );

    /**
     * Has a key field only and no value fields, so a stored version exists purely as a row key.
     */
    public static final ITableView STORAGE_VERSION_VIEW = SystemViews.systemView(
        STORAGE_VERSION_TABLE,
        Views.keyFields(SystemViews.systemField(Views.name(VERSION_NAME), SystemViews.integerId())),
        Views.fields()
    );

    /**
     * Table views of the snapshot storage.
     */
    public static final ImmutableList<ITableView> ALL_VIEWS = ImmutableList.of(
        STORAGE_VERSION_VIEW,
        MAX_SNAPSHOT_NUMBER_VIEW,
        SNAPSHOTS_VIEW,
        SNAPSHOT_CHAIN_VIEW,
        SNAPSHOT_CONTENT_VIEW,
        METADATA_VIEW);

    /**
     * Derivative dependencies created for all storage views.
     */
    public static final TreeSqlConnectionDerivativeDependencies DERIVATIVE_DEPENDENCIES =
        StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(ALL_VIEWS);

}
