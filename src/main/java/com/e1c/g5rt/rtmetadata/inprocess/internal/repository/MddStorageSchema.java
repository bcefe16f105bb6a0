/*
 * Describes the tables that store metadata snapshots as five system views, together with the table
 * names, column names and byte widths that queries against them use. Snapshots have a string
 * unique ID and an integer key, link to source snapshots through a chain table, and map each path
 * to a metadata hash. Metadata rows hold data bytes keyed by a bare digest. ALL_VIEWS gathers the
 * five views, and derivative dependencies are built from that list once, when the class is
 * initialised.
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
import com.e1c.g5rt.types.utils.QNames;
import com.google.common.collect.ImmutableList;

public final class MddStorageSchema {

	/**
	 * Number of bytes that a content hash carries beyond the bare digest.
	 */
	public static final int PREFIX_LENGTH = 4;
	/**
	 * Width of metadata_hash in mdd_snapshot_content: a digest of D bytes is stored in D + 4
	 * bytes.
	 */
	public static final int CONTENT_HASH_SIZE = DigestUtils.DIGEST_LENGTH + PREFIX_LENGTH;

	/**
	 * Shared digest-wide type for snapshot_hash in mdd_snapshots and for the metadata_hash key of
	 * mdd_metadata.
	 */
	private static final BytesFacetFieldConstructorParameter HASH_FACET_FIELD = Views.bytes(DigestUtils.DIGEST_LENGTH);

	/**
	 * Maximum length of the snapshot_unique_id string key in mdd_snapshots.
	 */
	public static final int UNIQUE_ID_LENGTH = 50;

	// mdd_storage_version columns
	public static final String STORAGE_VERSION_TABLE_NAME = "mdd_storage_version";
	/**
	 * Kept as a ShortName because the version view builds its key with Views.name rather than
	 * Views.sysName.
	 */
	public static final ShortName VERSION_NAME = ShortNameUtil.sysEnName("version");

	// mdd_snapshots columns
	public static final String SNAPSHOT_KEY_COLUMN = "snapshot_key";
	/**
	 * Sole key of mdd_snapshots; snapshot_key and snapshot_hash are non-key fields, each with its
	 * own index.
	 */
	public static final String SNAPSHOT_UNIQUE_ID_COLUMN = "snapshot_unique_id";

	// mdd_snapshot_chain columns
	public static final String SOURCE_SNAPSHOT_ID_COLUMN = "source_snapshot_id";

	// mdd_snapshot_content columns
	public static final String PATH_COLUMN = "path";

	// mdd_metadata columns
	public static final String DATA_COLUMN = "data";

	// mdd_snapshot_content/mdd_snapshots columns
	public static final String SNAPSHOT_HASH_COLUMN = "snapshot_hash";
	/**
	 * metadata_hash is CONTENT_HASH_SIZE bytes in mdd_snapshot_content but DIGEST_LENGTH bytes as the
	 * key of mdd_metadata; the two widths differ by PREFIX_LENGTH.
	 */
	public static final String METADATA_HASH_COLUMN = "metadata_hash";

	// Table names
	public static final String SNAPSHOTS_TABLE_NAME = "mdd_snapshots";
	/**
	 * Both columns form the key and there are no other fields, so a link from a snapshot to a
	 * given source is stored at most once.
	 */
	public static final String SNAPSHOT_CHAIN_TABLE_NAME = "mdd_snapshot_chain";
	/**
	 * Keyed by path plus snapshot_key, so each snapshot holds at most one hash per path.
	 */
	public static final String SNAPSHOT_CONTENT_TABLE_NAME = "mdd_snapshot_content";
	public static final String METADATA_TABLE_NAME = "mdd_metadata";

	// mdd_snapshots
	private static final ITableView SNAPSHOTS_VIEW = SystemViews.systemView(SNAPSHOTS_TABLE_NAME,
			Views.keyFields(
					SystemViews.systemField(Views.sysName(SNAPSHOT_UNIQUE_ID_COLUMN), Views.string(UNIQUE_ID_LENGTH))),
			Views.fields(SystemViews.systemField(Views.sysName(SNAPSHOT_KEY_COLUMN), SystemViews.integerId()),
					SystemViews.systemField(Views.sysName(SNAPSHOT_HASH_COLUMN), HASH_FACET_FIELD)),
			Views.indices(Views.index(QNames.inSys("IDX_BY_SNAPSHOT_KEY"), ShortNameUtil.sysEnName(SNAPSHOT_KEY_COLUMN)),
					Views.index(QNames.inSys("IDX_BY_SNAPSHOT_HASH"), ShortNameUtil.sysEnName(SNAPSHOT_HASH_COLUMN))));

	// mdd_snapshot_chain
	private static final ITableView SNAPSHOT_CHAIN_VIEW = SystemViews.systemView(SNAPSHOT_CHAIN_TABLE_NAME,
			Views.keyFields(
					SystemViews.systemField(Views.sysName(SNAPSHOT_KEY_COLUMN), SystemViews.integerId()),
					SystemViews.systemField(Views.sysName(SOURCE_SNAPSHOT_ID_COLUMN), SystemViews.integerId())),
			Views.fields());
	// mdd_snapshot_content
	public static final ITableView SNAPSHOT_CONTENT_VIEW = SystemViews.systemView(SNAPSHOT_CONTENT_TABLE_NAME,
			Views.keyFields(
					SystemViews.systemField(Views.sysName(PATH_COLUMN), Views.string(200, true)),
					SystemViews.systemField(Views.sysName(SNAPSHOT_KEY_COLUMN), SystemViews.integerId())),
			Views.fields(SystemViews.systemField(Views.sysName(METADATA_HASH_COLUMN), Views.bytes(CONTENT_HASH_SIZE))));

	// mdd_metadata
	public static final ITableView METADATA_VIEW = SystemViews.systemView(METADATA_TABLE_NAME,
			Views.keyFields(SystemViews.systemField(Views.sysName(METADATA_HASH_COLUMN), HASH_FACET_FIELD)),
			Views.fields(SystemViews.systemField(Views.sysName(DATA_COLUMN), Views.bytes(0))));

	// mdd_storage_version
	public static final ITableView STORAGE_VERSION_VIEW = SystemViews.systemView(STORAGE_VERSION_TABLE_NAME,
			Views.keyFields(SystemViews.systemField(Views.name(VERSION_NAME), SystemViews.integerId())), Views.fields());

	/**
	 * Static fields initialise in textual order, so this list must stay below the views; placed
	 * earlier, it would receive null entries, which ImmutableList.of rejects.
	 */
	public static final ImmutableList<ITableView> ALL_VIEWS = ImmutableList.of(
			STORAGE_VERSION_VIEW,
			SNAPSHOTS_VIEW,
			SNAPSHOT_CHAIN_VIEW,
			SNAPSHOT_CONTENT_VIEW,
			METADATA_VIEW);

	/**
	 * Computed from ALL_VIEWS during class initialisation, so it must stay declared after that
	 * list.
	 */
	public static final TreeSqlConnectionDerivativeDependencies DERIVATIVE_DEPENDENCIES = StandaloneDerivativeDependenciesCreator
			.createDerivativeDependencies(ALL_VIEWS);

}
