// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.types (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.types;

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.types.spi.TypeBundle;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.QName;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Stands in for the platform's resolver of the types a snapshot stores under its type paths. */
public interface TypeBundleResolver {

  /** Paths under which a snapshot keeps its type definitions. */
  Set<RtMetadataPath> requiredPaths();

  /** One bundle for each given path with data. */
  Collection<ResolvedBundle> resolve(Map<RtMetadataPath, ByteString> data, Function<String, G5TypeSpec> specById,
      Function<QName, G5TypeSpec> specByQName, TypeSet alreadyFound);

  /** Paths under which a runtime_metadata store keeps its type definitions. */
  Collection<RtMetadataPath> getRootTypeSetPaths();

  /** The type set of the given definitions; a path without data defines nothing. */
  TypeSet createTypeSet(Map<RtMetadataPath, ByteString> data, Function<String, G5TypeSpec> specById,
      Function<QName, G5TypeSpec> specByQName);

  /**
   * The definitions at one path: the object read there, the snapshot types it depends on and the
   * types it defines.
   */
  record ResolvedBundle(RtMetadataPath path, IRtMetadata bundles, TypeBundleId typeBundleId,
      Collection<TypeBundle> specs) {
  }
}
