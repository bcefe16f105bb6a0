// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import com.e1c.g5rt.appengine.core.mdd.model.id.MetadataTypeKey;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PathMetadataPair;

import java.util.Collection;
import java.util.Set;

/** Stands in for the platform's read side of a snapshot. */
public interface IRtMetadataResolver {

  /** The metadata under the key's path, else RtMetadataNotFoundException. */
  default <T extends IRtMetadata> T getRtMetadata(MetadataTypeKey<T> typeKey, RtMetadataSnapshot snapshot) {
    T metadata = findRtMetadata(typeKey, snapshot);
    if (metadata == null) {
      throw new RtMetadataNotFoundException(typeKey.getPath());
    }
    return metadata;
  }

  <T extends IRtMetadata> T findRtMetadata(MetadataTypeKey<T> typeKey, RtMetadataSnapshot snapshot);

  <T extends IRtMetadata> Collection<PathMetadataPair<T>> getObjectsTree(
      RtMetadataPath path, Class<T> metadataClass, RtMetadataSnapshot snapshot);

  Set<String> getChildNames(RtMetadataPath path, RtMetadataSnapshot snapshot);

  <T extends IRtMetadata> Collection<PathMetadataPair<T>> getChildObjects(
      RtMetadataPath path, Class<T> metadataClass, RtMetadataSnapshot snapshot);

  Set<RtMetadataPath> getAllPaths(RtMetadataSnapshot snapshot);
}
