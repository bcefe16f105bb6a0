// Stand-in for the platform module com.e1c.g5rt.appengine.core.mdd.model (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.mdd.model.id;

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;

/** Stands in for the platform's typed key: the path of a metadata object and its class. */
public record MetadataTypeKey<T extends IRtMetadata>(RtMetadataPath path, Class<T> metadataClass) {

  public RtMetadataPath getPath() {
    return path;
  }

  public Class<T> getMetadataClass() {
    return metadataClass;
  }
}
