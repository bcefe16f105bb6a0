/*
 * Declares the runtime_metadata system table, which stores metadata rows keyed by storage id, tag,
 * revision and path, with the data bytes as its only non-key column. The column name constants are
 * shared with the queries in LegacyMetadataStore, which refer to columns by these names.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.legacy;

import static com.e1c.g5.datalayer.types.misc.ShortNameUtil.sysEnName;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemField;
import static com.e1c.g5.datalayer.views.construction.Views.bytes;
import static com.e1c.g5.datalayer.views.construction.Views.fields;
import static com.e1c.g5.datalayer.views.construction.Views.index;
import static com.e1c.g5.datalayer.views.construction.Views.indices;
import static com.e1c.g5.datalayer.views.construction.Views.keyFields;
import static com.e1c.g5.datalayer.views.construction.Views.nullable;
import static com.e1c.g5.datalayer.views.construction.Views.string;
import static com.e1c.g5.datalayer.views.construction.Views.sysName;
import static com.e1c.g5rt.types.utils.QNames.inSys;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.construction.SystemViews;

public final class RuntimeMetadataTable {

    /**
     * Used below as the string lengths of the tag and storage id key columns.
     */
    public final static int TAG_LENGTH = 20;
    public final static int STORAGE_ID_LENGTH = 10;

    public static final String TAG_COLUMN = "tag";
    public static final String REV_COLUMN = "rev";
    public static final String PATH_COLUMN = "path";
    public static final String DATA_COLUMN = "mdData";
    public static final String STORAGE_ID_COLUMN = "storageID";

    private static final String TABLE_NAME = "runtime_metadata";

    /**
     * Because revision is part of the key, each revision of a path is its own row. The data column
     * is nullable, and readers use a null value to tell rows without data apart. The index covers
     * storage id, tag and path, the columns the queries filter on besides revision.
     */
    public static final ITableView table = SystemViews.systemView(
            TABLE_NAME,
            keyFields(
                    systemField(sysName(STORAGE_ID_COLUMN), string(STORAGE_ID_LENGTH)),
                    systemField(sysName(TAG_COLUMN), string(TAG_LENGTH)),
                    systemField(sysName(REV_COLUMN), SystemViews.integerId()),
                    systemField(sysName(PATH_COLUMN), string(200, true))
            ),
            fields(
                    systemField(sysName(DATA_COLUMN), bytes(0), nullable())
            ),
            indices(
                    index(inSys("I_STORAGE_TAG_PATH"),
                            sysEnName(STORAGE_ID_COLUMN),
                            sysEnName(TAG_COLUMN),
                            sysEnName(PATH_COLUMN)
                    )
            )
    );

    /**
     * Never instantiated; the class only holds constants and the table definition.
     */
    private RuntimeMetadataTable() {
    }

}
