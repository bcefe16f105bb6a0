/*
 * Holds one resolved content entry as returned by MetadataRepository.findEntries: the key of the
 * chain snapshot that supplied the row, the deserialized path, and the entry hash with its
 * snapshot-key prefix stripped.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.repository;

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.bytes.ByteString;

/**
 * Immutable metadata entry with path and hash.
 */
public final class MetadataEntry {

	private final int snapshotKey;
	private final RtMetadataPath path;
	private final ByteString hash;

	public MetadataEntry(int snapshotKey, RtMetadataPath path, ByteString hash) {
		this.snapshotKey = snapshotKey;
		this.path = path;
		this.hash = hash;
	}

	public int getSnapshotKey() {
		return snapshotKey;
	}

	public RtMetadataPath getPath() {
		return path;
	}

	public ByteString getHash() {
		return hash;
	}
}
