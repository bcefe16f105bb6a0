/*
 * Empty marker interface; parameters in its scope default to non-null.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.manager;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface MetadataMarker {
}
