package com.e1c.g5rt.rtmetadata.inprocess.internal.repository;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Marker interface for having {@link ParametersAreNonnullByDefault} annotation in repository package.
 */
@ParametersAreNonnullByDefault
interface RepositoryMarker {

}
