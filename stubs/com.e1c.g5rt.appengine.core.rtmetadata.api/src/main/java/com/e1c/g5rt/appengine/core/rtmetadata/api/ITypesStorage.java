// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.Name;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Stands in for the platform's type lookups within a snapshot. */
public interface ITypesStorage {

  G5TypeSpec findTypeById(RtMetadataSnapshot snapshot, String typeId);

  List<G5TypeSpec> findTypesByName(RtMetadataSnapshot snapshot, Name name, IEnvironmentType environmentType);

  <T> Set<T> findTypesByIndex(RtMetadataSnapshot snapshot, String indexName, Object indexKey,
      Class<? extends T> constraintClass);

  Collection<G5TypeSpec> getAllTypes(RtMetadataSnapshot snapshot, IEnvironmentType environmentType);
}
