/*
 * Pairs a hash with the runtime metadata it belongs to and a cache of type bundles keyed by
 * metadata path. All three fields are package-visible and final, so only the map's contents change
 * after construction.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.manager;

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.types.spi.TypeBundle;
import com.e1c.g5rt.bytes.ByteString;
import com.google.common.collect.ImmutableCollection;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class MetadataForTypes implements IRtMetadata {

	final ByteString hash;

	final IRtMetadata metadata;

	/**
	 * A concurrent map, so bundles can be stored and read from several threads without outside
	 * locking; each path maps to an immutable collection.
	 */
	final ConcurrentMap<RtMetadataPath, ImmutableCollection<TypeBundle>> typeBundleMap =
			new ConcurrentHashMap<RtMetadataPath, ImmutableCollection<TypeBundle>>();

	MetadataForTypes(ByteString hash, IRtMetadata metadata) {
		this.hash = hash;
		this.metadata = metadata;
	}

	@Override
	public String toString() {
		// Shows only the wrapped metadata's class, not the hash or the cached bundles.
		return "MetadataForTypes{" + "metadataClass=" + metadata.getClass().toString() + "}";
	}
}
