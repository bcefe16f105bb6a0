/*
 * Builds a metadata services instance for a given metadata version number.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal;

import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;

public interface ServicesFactory {

    IRtMetadataServices create(int metadataVersion);
}
